/*
 * Opens mrm_homepane. Checks that its label names the currency and unit of the mrm_gap_analysis
 * record with the latest modifytime, and that the label keeps no text when no such record exists.
 */
package kd.tmc.mrm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;

class HomePanePluginTest {

    @BeforeEach
    void setUp() {
        DataStore.get().clear();
        // bd_currency supplies the names the label shows for currency ids 1 and 2.
        DataStore.get().loadJson("""
                {"bd_currency": [{"id": 1, "number": "CNY", "name": "人民币"}, {"id": 2, "number": "USD", "name": "美元"}]}""");
    }

    private static FormView openHomePane() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mrm_homepane");
        return SessionManager.getCurrent().open(parameter, null);
    }

    @Test
    void labelNamesTheLatestGapAnalysisCurrencyAndUnit() {
        DataStore.get().loadJson("""
                {"mrm_gap_analysis": [
                  {"id": 11, "reportcurrency": 2, "amtunit": "10000", "modifytime": "2026-12-15 10:00:00"},
                  {"id": 12, "reportcurrency": 1, "amtunit": "1", "modifytime": "2026-12-01 10:00:00"}]}""");
        FormView view = openHomePane();
        // Record 11 has the later modifytime, so its currency 2 and unit 10000 are shown; the
        // iframe src also carries a randomStr parameter.
        assertEquals("币种：美元　|　货币单位：万元", ((Label) view.getControl("currencyunitlabel")).getText());
        assertTrue(((IFrame) view.getControl("iframeap")).getSrc().contains("&randomStr="));
    }

    @Test
    void withoutAnyGapAnalysisTheLabelKeepsItsDesignText() {
        // No mrm_gap_analysis records are loaded, so the label's text stays null.
        assertNull(((Label) openHomePane().getControl("currencyunitlabel")).getText());
    }
}
