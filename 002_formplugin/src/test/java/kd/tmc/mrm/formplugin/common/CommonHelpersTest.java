/*
 * Tests two form-side helpers. OperationResultHelper.getErrorMsg turns an operation result into
 * message text. Validator.validateMustInput checks a required field, either by showing a tip on a
 * view or by throwing.
 */
package kd.tmc.mrm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class CommonHelpersTest {

    @Test
    void errorMessageJoinsValidationErrorsOrFallsBackToTheResultMessage() {
        // With no validation errors, the result's own message comes back unchanged.
        OperationResult result = new OperationResult();
        result.setMessage("保存失败");
        assertEquals("保存失败", OperationResultHelper.getErrorMsg(result).toString());
        ValidateResult validate = new ValidateResult();
        validate.getAllErrorInfo().add(new OperateErrorInfo("编码重复"));
        validate.getAllErrorInfo().add(new OperateErrorInfo("名称为空"));
        result.getValidateResult().getValidateErrors().add(validate);
        // Once validation errors exist they replace the result message, one per line, each ending
        // in a newline, in the order they were added.
        assertEquals("编码重复\n名称为空\n", OperationResultHelper.getErrorMsg(result).toString());
    }

    @Test
    void mustInputShowsATipOrThrowsWithTheFieldName() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mrm_rate_draft_log");
        // Opens a form view for the draft-log entity through the current session, so the message
        // can name the field by its caption.
        FormView view = SessionManager.getCurrent().open(parameter, null);
        // With billno empty, the view overload returns false and records a tip, and the model-only
        // overload throws with the same text.
        assertFalse(Validator.validateMustInput(view, view.getModel(), "billno"));
        assertEquals(List.of("tip: 请先填写“单据编号”。"), view.getMessages());
        KDBizException e = assertThrows(KDBizException.class, () -> Validator.validateMustInput(view.getModel(), "billno"));
        assertEquals("请先填写“单据编号”。", e.getMessage());
        view.getModel().setValue("billno", "LOG-1");
        assertTrue(Validator.validateMustInput(view, view.getModel(), "billno"));
        // Once the field is filled, the throwing overload returns normally; the test passes as
        // long as nothing is thrown.
        Validator.validateMustInput(view.getModel(), "billno");
    }
}
