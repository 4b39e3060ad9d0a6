/*
 * Turns an operation result into one message text, putting per-row validation error messages
 * before the result's general message.
 */
package kd.tmc.mrm.formplugin.common;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;

public class OperationResultHelper {
    /**
     * Each validation error message is added with a newline after it. Rows are read only when both
     * the validate result and its error list are non-null.
     */
    public static StringBuilder getErrorMsg(OperationResult result) {
        StringBuilder strBuilder = new StringBuilder();
        if (result.getValidateResult() != null && result.getValidateResult().getValidateErrors() != null) {
            for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
                for (OperateErrorInfo operateErrorInfo : validateError.getAllErrorInfo()) {
                    strBuilder.append(operateErrorInfo.getMessage());
                    strBuilder.append("\n");
                }
            }
        }
        // The general message is used only when nothing was gathered, for example when no
        // validation errors exist.
        if (strBuilder.length() == 0) {
            strBuilder.append(result.getMessage());
        }

        return strBuilder;
    }
}
