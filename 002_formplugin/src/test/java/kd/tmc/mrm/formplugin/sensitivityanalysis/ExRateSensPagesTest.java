/*
 * Tests two pages opened under saved exchange-rate sensitivity bill 1. The first is a currency
 * exposure page with its own currency picker. The second is a per-section popup whose source bill,
 * currency, amount unit and scenario column come in as custom parameters. Each test merges two
 * fixture resources into an emptied store and opens the bill in EDIT. Children open with the bill
 * as their parent view, so an org filter set on the bill narrows what the popup computes.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;

/**
 * 汇率敏感性分析单的两个页面：币种敞口（美元敞口：存款 1010 / 10，贷款 −605 落在第三个区间）与区间损益（美元模拟汇率 7.2、6.8，今日汇率 7）。
 */
class ExRateSensPagesTest {

    private FormView bill;

    @BeforeEach
    void openBill() throws IOException {
        DataStore.get().clear();
        // Both fixtures load into the same store, and the sensitivity bill refers to gap data from
        // the first one.
        for (String file : new String[]{"/exrategap-fixture.json", "/exsens-fixture.json"}) {
            DataStore.get().loadJson(new String(getClass().getResourceAsStream(file).readAllBytes(), StandardCharsets.UTF_8));
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mrm_exrate_sensitivity");
        parameter.setPkId(1L);
        parameter.setStatus(OperationStatus.EDIT);
        bill = SessionManager.getCurrent().open(parameter, null);
    }

    private FormView openChild(String formId, String... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Parameters come in key/value pairs, so the varargs must have an even length.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam(params[i], params[i + 1]);
        }
        return SessionManager.getCurrent().open(parameter, bill);
    }

    private static void assertAmount(String expected, FormView view, String key, int row) {
        BigDecimal actual = (BigDecimal) view.getModel().getValue(key, row);
        // compareTo ignores scale, so "1010" matches 1010.00. The message shows the actual value
        // when the check fails.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), key + " row " + row + ": " + actual);
    }

    @Test
    void currencyPageShowsTheExposureOfTheChosenForeignCurrency() {
        FormView page = openChild("mrm_exrate_sens_gap");
        page.openF7("currency", -1);
        ListView picker = (ListView) SessionManager.getCurrent().getViews().get(SessionManager.getCurrent().getViews().size() - 1);
        // Currency 1 is not offered in the picker; only foreign currencies have an exposure to
        // pick.
        assertFalse(picker.getRows().stream().anyMatch(r -> r.getLong("id") == 1L));
        picker.close();

        page.input("currency", 2L, -1);
        List<String> subjects = page.getModel().getEntryEntity("gapanalysisentity").stream().map(r -> r.getString("subjectname")).toList();
        // The exposure grid lists subjects under assets and liabilities, with the net exposure as
        // its last row (row 4).
        assertEquals(List.of("资产", "存款", "负债", "贷款", "净敞口"), subjects);
        assertAmount("1010", page, "amount1", 4);
        assertAmount("-605", page, "amount3", 4);
        // The total is the sum over sections: 1010 − 605 = 415.
        assertAmount("415", page, "totalamt", 4);
        assertEquals("3到6个月", ((AmountEdit) page.getControl("amount2")).getCaption().getLocaleValue());
        assertTrue(page.isVisible("subjectname"));
        assertFalse(page.isVisible("amount4"));

        page.invokeOperation("exportentry");
        assertArrayEquals(new int[]{0, 1, 2, 3, 4}, ((TreeEntryGrid) page.getControl("gapanalysisentity")).getSelectRows());

        // Clearing the currency empties the grid and hides the amount columns.
        page.input("currency", null, -1);
        assertEquals(0, page.getModel().getEntryRowCount("gapanalysisentity"));
        assertFalse(page.isVisible("amount1"));
    }

    @Test
    void currencyWithoutExposureLeavesThePageEmpty() {
        FormView page = openChild("mrm_exrate_sens_gap");
        // Currency 4 has no exposure, so no rows are built and the columns stay hidden.
        page.input("currency", 4L, -1);
        assertEquals(0, page.getModel().getEntryRowCount("gapanalysisentity"));
        assertFalse(page.isVisible("subjectname"));
        assertFalse(page.isVisible("totalamt"));
    }

    @Test
    void sectionPopupShowsTheScenarioColumnPerSection() {
        // fieldName pl1 selects the first scenario column, at a rate of 7.2, and amtunit 1 leaves
        // amounts unscaled.
        FormView popup = openChild("mrm_exrate_sens_section", "srcBillId", "1", "currencyId", "2", "amtunit", "1", "fieldName", "pl1");
        // 流入按 7.2 重估：1010 → 余额 7272、损益 202；流出为负：−605 → 余额 −4356、损益 −121
        assertEquals(List.of("in", "out", "netValue"), popup.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("direct")).toList());
        // Worked example: 1010 × 7.2 = 7272, and 7272 − 1010 × 7 = 202. For the outflow, −605 ×
        // 7.2 = −4356, and −4356 + 4235 = −121. The net total is 204 − 121 = 83.
        assertAmount("202", popup, "pl1", 0);
        assertAmount("7272", popup, "balance1", 0);
        assertAmount("-121", popup, "pl3", 1);
        assertAmount("-4356", popup, "balance3", 1);
        assertAmount("204", popup, "totalpl", 0);
        assertAmount("83", popup, "totalpl", 2);
        // The net value row carries the chosen currency, id 2.
        assertEquals(1L, ((DynamicObject) popup.getModel().getValue("currency", 2)).getLong("id"));
        EntryGrid grid = popup.getControl("entryentity");
        // Three sections give three column groups, so the fourth group is hidden.
        assertEquals("6个月以上", grid.getColumnProperties().get("group3.header").toString());
        assertFalse(popup.isVisible("group4"));

        popup.invokeOperation("exportentry");
        assertArrayEquals(new int[]{0, 1, 2}, grid.getSelectRows());
    }

    @Test
    void eachScenarioColumnRevaluesAtItsOwnRateWithinTheParentsOrgs() {
        // Org 1 is set on the parent bill, and the popup reads it from there. The loan belongs to
        // org 2, so the outflow total drops to 0.
        bill.getModel().setValue("orgs", new Object[]{1L});
        FormView popup = openChild("mrm_exrate_sens_section", "srcBillId", "1", "currencyId", "2", "amtunit", "10", "fieldName", "pl2");
        // 6.8：1010 → 6868、损益 −202（金额单位 10）；组织 2 的贷款不在范围内
        assertAmount("-20.2", popup, "pl1", 0);
        assertAmount("686.8", popup, "balance1", 0);
        assertAmount("0", popup, "totalpl", 1);
        assertAmount("-20.4", popup, "totalpl", 2);
    }
}
