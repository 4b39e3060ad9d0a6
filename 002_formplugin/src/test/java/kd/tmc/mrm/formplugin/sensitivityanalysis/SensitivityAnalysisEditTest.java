/*
 * Tests the interest rate sensitivity bill, built over calculated gap analysis 50 from the
 * sensitivity fixture. newBill enters a number, the gap analysis, a 6-month period and scenarios.
 * Choosing the gap analysis copies its inputs and rebuilds the term sections. The calc operation
 * checks inputs and whether the gap analysis is still current, saves one detail per gap detail and
 * scenario, and fills the yield-curve entry or the interest-change entry according to the scenario
 * type. Further tests reopen saved bills to check the change tips, filter the report, and use the
 * detail list and its hyperlinks.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.IFrame;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The sensitivity bill over the calculated gap analysis 50 of example/data/sensitivity.json: scenarios 1, 2 shift the
 * yield curve (parallel up 100 bp; +50 bp before 3 months, -25 bp after), 3, 4 are interest-change scenarios
 * (by reference rate +50 / -30 bp; parallel -25 bp).
 */
class SensitivityAnalysisEditTest {

    @BeforeEach
    void setUp() throws IOException {
        DataStore.get().clear();
        SessionManager.getCurrent().clear();
        DataStore.get().loadFile(Path.of("../example/data/sensitivity.json"));
    }

    private static FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mrm_sensitivity");
        // Without a pk the parameter keeps its default status, and a new bill opens.
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        return SessionManager.getCurrent().open(parameter, null);
    }

    /** A new bill over gap analysis 50 with a 6-month period and the given scenarios. */
    private static FormView newBill(Object... scenarioIds) {
        FormView bill = open(null);
        bill.input("billno", "SENS-T", -1);
        bill.input("gapanalysis", 50L, -1);
        bill.input("period", "6", -1);
        bill.input("scenariosimulation", scenarioIds, -1);
        return bill;
    }

    private static List<String> rows(FormView view, String entry, String... keys) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getModel().getEntryRowCount(entry); i++) {
            List<String> cells = new ArrayList<>();
            for (String key : keys) {
                Object v = view.getModel().getValue(key, i);
                // Amounts print without trailing zeros. Other values go through String.valueOf, so
                // an empty description prints "null", as one assertion relies on.
                cells.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
            }
            rows.add(String.join(" ", cells));
        }
        return rows;
    }

    private static FormView top() {
        // The newest session view is the form or list that the latest operation opened.
        List<FormView> views = SessionManager.getCurrent().getViews();
        return views.get(views.size() - 1);
    }

    private static int savedDetails() {
        // Counts every saved sensitivity detail in the store, not only those of one bill.
        return QueryServiceHelper.query("mrm_sens_analysis_detail", "id", null).size();
    }

    @Test
    void choosingTheGapAnalysisCopiesItsInputsAndThePeriodRebuildsTheSections() {
        FormView bill = open(null);
        bill.input("gapanalysis", 50L, -1);
        // Currency, quote and amount unit are copied from gap analysis 50. The default period of
        // 12 months uses the items 3, 6 and 12, in the unit m.
        assertEquals("CNY FQ01 1 12 3,6,12 m", String.join(" ", ((DynamicObject) bill.getModel().getValue("reportcurrency")).getString("number"),
                ((DynamicObject) bill.getModel().getValue("forexquote")).getString("number"), (String) bill.getModel().getValue("amtunit"),
                (String) bill.getModel().getValue("period"), (String) bill.getModel().getValue("perioditems"), (String) bill.getModel().getValue("periodunit")));
        assertEquals(List.of("3个月内", "3到6个月", "6到12个月"), rows(bill, "entryentity", "sectiondesc"));
        // A 6-month period drops the 6-to-12-month section.
        bill.input("period", "6", -1);
        assertEquals(List.of("3个月内", "3到6个月"), rows(bill, "entryentity", "sectiondesc"));
    }

    @Test
    void scenariosMustShareOneTypeAndAtMostFiveMayBeChosen() {
        FormView bill = newBill(3L, 4L);
        // Scenarios 3 and 4 share type "1", which the bill copies into scenariotype.
        assertEquals("1", bill.getModel().getValue("scenariotype"));
        // Six scenarios are over the limit of five. Scenarios 1 and 3 have different types. Both
        // inputs throw.
        assertEquals("最多选择5个。", assertThrows(KDBizException.class,
                () -> bill.input("scenariosimulation", new Object[]{3L, 4L, 5L, 6L, 7L, 8L}, -1)).getMessage());
        assertEquals("多选情景时请选择同一类型的情景。", assertThrows(KDBizException.class,
                () -> bill.input("scenariosimulation", new Object[]{1L, 3L}, -1)).getMessage());
        // both refused changes are undone: calc runs on the previous choice
        assertEquals("1", bill.getModel().getValue("scenariotype"));
        bill.invokeOperation("calc");
        // Eight details are saved: the four gap details in the period, times the two scenarios.
        assertEquals(8, savedDetails());
    }

    @Test
    void calculatingSavesTheDetailsOfEachScenarioAndFillsTheReport() {
        FormView bill = newBill(1L, 2L);
        bill.invokeOperation("calc");
        // Change = after − before; for example 13491.13 − 9033.59 = 4457.54. Net = inflow +
        // outflow: 9033.59 − 4032.88 = 5000.71. A less negative outflow, −3528.77 against
        // −4032.88, is described as an expense decrease of 504.11.
        assertEquals(List.of(
                "流入 9033.59 13491.13 4457.54 利息收入增加¥4,457.54 9033.59 10384.97 1351.38 利息收入增加¥1,351.38",
                "流出 -4032.88 -6049.32 -2016.44 利息支出增加¥2,016.44 -4032.88 -3528.77 504.11 利息支出减少¥504.11",
                "净值 5000.71 7441.81 2441.1 净利息收入增加¥2,441.1 5000.71 6856.2 1855.49 净利息收入增加¥1,855.49"),
                rows(bill, "entryentity1", "subjecttype", "beforeamount1", "afteramount1", "changeamount1", "changedesc1",
                        "beforeamount2", "afteramount2", "changeamount2", "changedesc2"));
        assertEquals("YC-UP100_,123qazYC-SECTION", bill.getModel().getValue("reporttitiles"));
        assertTrue(((IFrame) bill.getControl("iframeap")).getSrc().contains("QingAnalysis-9b87f8f9"));
        // Yield-curve scenarios fill the first report entry, so the interest-change entry stays
        // hidden.
        assertFalse(bill.isVisible("entryentity2"));
        // one detail per gap detail and scenario, stored with the saved bill
        assertEquals(8, savedDetails());
        assertEquals("SENS-T", DataStore.get().find("mrm_sensitivity", bill.getModel().getValue("id")).getString("billno"));
    }

    @Test
    void calcRequiresItsInputsAndRefusesAGapAnalysisWhoseInputsChanged() {
        FormView bill = newBill(1L);
        // An empty bill number stops calc with an exception before any check on the gap analysis.
        bill.input("billno", "", -1);
        assertEquals("请先录入“单据编号”。", assertThrows(KDBizException.class, () -> bill.invokeOperation("calc")).getMessage());
        bill.input("billno", "SENS-T", -1);
        // the forex quote is edited after the gap analysis was calculated
        DataStore.get().save(DataStore.get().find("md_forexquote", 1L));
        // A changed gap analysis input is reported as an error message rather than thrown, and
        // nothing is saved.
        bill.invokeOperation("calc");
        assertEquals("error: 重定价缺口分析““外汇报价””已发生变动，请先计算关联的重定价缺口再进行敏感性分析计算。", bill.getMessages().get(bill.getMessages().size() - 1));
        assertEquals(0, savedDetails());
    }

    @Test
    void aGapAnalysisWithNothingRepricingInsideThePeriodGivesTheEmptyResultTip() {
        // Removing the gap details of sections 0 and 1 leaves nothing that reprices inside the
        // 6-month period. Calc then gives the empty-result tip and hides the report.
        DeleteServiceHelper.delete("mrm_gap_analysis_detail", new QFilter("sectionindex", "<", 2).toArray());
        FormView bill = newBill(3L);
        bill.invokeOperation("calc");
        assertTrue(bill.getMessages().contains("tip: 敏感性计算为空，请重新选择重定价缺口分析报告。"));
        assertFalse(bill.isVisible("iframeap"));
    }

    @Test
    void reopeningRebuildsTheReportTipsAChangedScenarioAndFiltersNarrowIt() {
        FormView bill = newBill(3L);
        bill.invokeOperation("calc");
        // Re-saving scenario 3 after the calculation marks it as changed. The reopened bill
        // rebuilds its report from the saved details and shows a tip naming the scenario.
        DataStore.get().save(DataStore.get().find("mrm_scenario_simulation", 3L));
        FormView reopened = open(bill.getModel().getValue("id"));
        assertEquals(List.of("tip: “情景“已发生变动，请重新计算获取最新结果。"), reopened.getMessages());
        // Net = 1292.88 − 1008.22 = 284.66.
        assertEquals(List.of("流入 1292.88 利息收入增加¥1,292.88", "流出 -1008.22 利息支出增加¥1,008.22", "净值 284.66 净利息收入增加¥284.66"),
                rows(reopened, "entryentity2", "subjecttype2", "amount1", "desc1"));
        // Currency 2 leaves only an inflow change of −350.96. The outflow is 0 and gets no
        // description.
        reopened.input("currency", new Object[]{2L}, -1);
        assertEquals(List.of("流入 -350.96 利息收入减少¥350.96", "流出 0 null", "净值 -350.96 净利息收入减少¥350.96"),
                rows(reopened, "entryentity2", "subjecttype2", "amount1", "desc1"));
        // The gap analysis link opens bill 50 as the first form this view showed.
        reopened.viewF7Detail("gapanalysis");
        FormShowParameter shown = reopened.getShownForms().get(0);
        assertEquals("mrm_gap_analysis 50", shown.getFormId() + " " + ((BillShowParameter) shown).getPkId());
        reopened.input("orgview", 1L, -1);
        // Org view 1 limits the orgs picker to ids 2 and 1.
        assertEquals("[id in [2, 1]]", reopened.openF7("orgs", -1).getListFilterParameter().getQFilters().toString());
        // The detail list keeps the bill's currency filter and shows only DEP-002.
        reopened.invokeOperation("querydetail");
        assertEquals(List.of("DEP-002"), ((ListView) top()).getRows().stream().map(r -> r.getString("entryentity.draftdata.bizbillno")).toList());
    }

    @Test
    void aBillSavedBeforeItsFirstCalculationReopensAndAsksForOne() {
        FormView bill = newBill(3L);
        bill.invokeOperation("save");
        // A bill saved without calc has no calculation to compare against, so reopening names all
        // three sources as changed.
        assertEquals(List.of("tip: “重定价缺口分析“、“外汇报价“、“情景“已发生变动，请重新计算获取最新结果。"), open(bill.getModel().getValue("id")).getMessages());
    }

    @Test
    void theDetailListOfAnInterestChangeBillShowsOnlyTheChangeAndOpensTheBillAndTheDraftData() {
        FormView bill = newBill(3L);
        bill.invokeOperation("calc");
        bill.invokeOperation("querydetail");
        ListView list = (ListView) top();
        assertEquals("mrm_sens_analysis_detail", list.getBillFormId());
        // Opened from an interest-change bill, the list hides the before and after columns and
        // shows only the change.
        assertFalse(list.getColumnKeys().contains("beforeamount") || list.getColumnKeys().contains("afteramount"));
        DynamicObject dep1 = list.getRows().stream().filter(r -> "DEP-001".equals(r.getString("entryentity.draftdata.bizbillno"))).findFirst().get();
        assertEquals(new BigDecimal("1643.84"), dep1.getBigDecimal("changeamt"));
        // the report reads the change of this type from afteramount
        DynamicObject stored = QueryServiceHelper.queryOne("mrm_sens_analysis_detail", "entryentity.beforeamount,entryentity.afteramount",
                new QFilter("id", "=", dep1.get("id")).toArray());
        assertEquals("0 1643.84", stored.getBigDecimal("entryentity.beforeamount").stripTrailingZeros().toPlainString() + " " + stored.get("entryentity.afteramount"));
        // The business bill link opens deposit 9001, and the draft data link opens draft record
        // 101.
        list.clickHyperlink("draftdata_bizbillno", dep1.get("id"), dep1.get("entryentity.id"));
        list.clickHyperlink("viewdraftdata", dep1.get("id"), dep1.get("entryentity.id"));
        assertEquals(List.of("cim_deposit 9001", "mrm_rate_draft_data 101"), list.getShownForms().stream()
                .map(p -> p.getFormId() + " " + ((BillShowParameter) p).getPkId()).toList());
        // opened from the menu, the list keeps every column
        ListView menuList = (ListView) SessionManager.getCurrent().open(ShowFormHelper.createShowListForm("mrm_sens_analysis_detail", false, 0, true), null);
        assertTrue(menuList.getColumnKeys().contains("beforeamount"));
    }
}
