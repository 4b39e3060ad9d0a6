/*
 * Tests the repricing gap analysis bill against the rategap fixture. open, fill and calculated
 * build bills step by step, and calculated() is also used by the detail list test. The
 * bar_repricegap operation buckets each cash flow by subject and term section, saves the bill and
 * one detail per cash flow, and fills a tree grid. The tests read that grid through grid(), which
 * prints each row as its parent and subject name, three section amounts and a total. The tests
 * cover guards that stop before anything is saved, how flows are dated, signed and converted, the
 * filters that rebuild the grid from saved details, field rules, pickers, and the export and
 * drill-down operations.
 */
package kd.tmc.mrm.formplugin.rateopen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 利率重定价缺口分析单（example/data/rategap.json）：底稿日 2026-12-01，区间 3个月内 / 3到6个月 / 6个月以上，CNY/USD 间接报价 7；
 * 定期存款也匹配其后的“银行存款”映射，只计入第一个匹配的末级科目。
 */
class GapAnalysisEditTest {

    @BeforeEach
    void setUp() throws IOException {
        DataStore.get().clear();
        SessionManager.getCurrent().clear();
        DataStore.get().loadFile(Path.of("../example/data/rategap.json"));
    }

    /**
     * A null pk opens an empty bill in ADDNEW. Any other pk opens that saved bill in EDIT, which
     * is how the reopening tests reload a calculated bill.
     */
    static FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mrm_gap_analysis");
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return SessionManager.getCurrent().open(parameter, null);
    }

    /** A new bill with every input entered; the forex quote is the caller's. */
    static FormView fill(long forexQuote) {
        // Quote 1 has a quote method for the currency pair. Quote 2 does not, and
        // aCurrencyPairWithoutQuoteMethodIsRefused uses it to make the calculation fail.
        FormView view = open(null);
        view.input("billno", "GAP-T", -1);
        view.input("reportcurrency", 1L, -1);
        view.input("forexquote", forexQuote, -1);
        view.input("subjectsystem", 1L, -1);
        view.input("sectioncfg", 1L, -1);
        view.input("currentanalysisobj", 1L, -1);
        // The future analysis object is a multi-select field, so it takes an array even when only
        // one object is chosen.
        view.input("futureanalysisobj", new Object[]{2L}, -1);
        return view;
    }

    static FormView calculated() {
        FormView view = fill(1L);
        view.invokeOperation("bar_repricegap");
        return view;
    }

    /** Grid rows as "parent/subject amount1 amount2 amount3 = total". */
    private static List<String> grid(FormView view) {
        // Grid rows form a tree: a child's pid holds its parent's id, and top-level rows match no
        // parent.
        DynamicObjectCollection rows = view.getModel().getDataEntity().getDynamicObjectCollection("gapanalysisentity");
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : rows) {
            // This is a linear scan per row, which is enough for a handful of rows. Rows without a
            // parent get no prefix.
            String parent = rows.stream().filter(r -> r.getLong("id") == row.getLong("pid")).map(r -> r.getString("subjectname") + "/").findFirst().orElse("");
            lines.add(parent + row.getString("subjectname") + " " + text(row.get("amount1")) + " " + text(row.get("amount2")) + " "
                    + text(row.get("amount3")) + " = " + text(row.get("totalamt")));
        }
        return lines;
    }

    private static String text(Object amount) {
        // A null amount prints "-". stripTrailingZeros with toPlainString turns 1000000.00 into
        // 1000000 rather than 1E+6.
        return amount == null ? "-" : ((BigDecimal) amount).stripTrailingZeros().toPlainString();
    }

    private static List<Object> offered(FormView view, String key) {
        // The F7 pushes a picker list onto the session views. It is closed after reading, so later
        // view lookups do not find it.
        view.openF7(key, -1);
        List<FormView> views = SessionManager.getCurrent().getViews();
        ListView picker = (ListView) views.get(views.size() - 1);
        List<Object> ids = picker.getRows().stream().map(r -> r.get("id")).toList();
        picker.close();
        return ids;
    }

    @Test
    void calculateBucketsCashFlowsBySubjectAndSectionSavesAndShowsTheTree() {
        FormView view = calculated();
        // Net gap rows add the signed subjects: in the first section 1000000 in deposits minus
        // 300000 in loans gives 700000, and over all sections 2050000 − 1000000 = 1050000.
        assertEquals(List.of(
                "资产 1000000 700000 350000 = 2050000",
                "资产/定期存款 1000000 700000 0 = 1700000",
                "资产/银行存款 0 0 350000 = 350000",
                "负债 -300000 -500000 -200000 = -1000000",
                "负债/借款 -300000 -500000 -200000 = -1000000",
                "净缺口 700000 200000 150000 = 1050000"), grid(view));
        // Only three sections are configured, so the third amount column takes the last section's
        // caption and the fourth column is hidden.
        assertEquals("6个月以上", ((AmountEdit) view.getControl("amount3")).getCaption().getLocaleValue());
        assertFalse(view.isVisible("amount4"));
        assertTrue(view.isVisible("gapanalysisentity"));
        Object id = view.getModel().getValue("id");
        assertEquals("GAP-T", BusinessDataServiceHelper.loadSingle(id, "mrm_gap_analysis").getString("billno"));
        // Six details are saved for the bill, one per cash flow listed in
        // cashFlowsAreDatedByRepricingSignedByDirectionAndConverted.
        assertEquals(6, QueryServiceHelper.query("mrm_gap_analysis_detail", "id", new QFilter("srcbillid", "=", id).toArray()).size());
    }

    @Test
    void calculateGuardsStopBeforeAnythingIsSaved() {
        // Adds analysis object 3 of the current type and objects 4 to 9 of the future type, enough
        // to go past the limit on future objects.
        DataStore.get().loadJson("""
                {"mrm_analysisobj": [{"id": 3, "objtype": "current"}, {"id": 4, "objtype": "future"}, {"id": 5, "objtype": "future"},
                  {"id": 6, "objtype": "future"}, {"id": 7, "objtype": "future"}, {"id": 8, "objtype": "future"}, {"id": 9, "objtype": "future"}]}""");
        FormView view = fill(1L);
        // Seven future objects are over the limit of six. Like the two type mismatches that
        // follow, this only adds a tip message and ends the operation without throwing.
        view.input("futureanalysisobj", new Object[]{2L, 4L, 5L, 6L, 7L, 8L, 9L}, -1);
        view.invokeOperation("bar_repricegap");
        // Object 1 is the bill's current object, so choosing it as a future object gives the
        // type-changed tip.
        view.input("futureanalysisobj", new Object[]{1L}, -1);
        view.invokeOperation("bar_repricegap");
        view.input("futureanalysisobj", null, -1);
        // Object 2, which is of the future type, is refused as the current object in the same way.
        view.input("currentanalysisobj", 2L, -1);
        view.invokeOperation("bar_repricegap");
        assertEquals(List.of("tip: 预测业务分析对象最多可选择6个。",
                "tip: 所选的“预测业务分析对象”的“对象类型”已发生变化，请重新选择。",
                "tip: 所选的“当前业务分析对象”的“对象类型”已发生变化，请重新选择。"), view.getMessages());
        // Object 3 has the current type but no draft data behind it, so this check throws a
        // business exception instead of giving a tip.
        view.input("currentanalysisobj", 3L, -1);
        assertEquals("选择的分析对象里的底稿为空。", assertThrows(KDBizException.class, () -> view.invokeOperation("bar_repricegap")).getMessage());
        view.input("sectioncfg", null, -1);
        assertEquals("请先录入“期限区间”。", assertThrows(KDBizException.class, () -> view.invokeOperation("bar_repricegap")).getMessage());
        // None of the refused runs saved any detail.
        assertFalse(QueryServiceHelper.exists("mrm_gap_analysis_detail", null));
    }

    @Test
    void cashFlowsAreDatedByRepricingSignedByDirectionAndConverted() {
        calculated();
        List<String> entries = new ArrayList<>();
        // The bill number is aliased as "no" so the row can read it by a short key.
        for (DynamicObject row : QueryServiceHelper.query("mrm_gap_analysis_detail", "sectionindex,entryentity.draftdata.bizbillno no,"
                + "entryentity.capcashflowno,entryentity.gapdate,entryentity.gapamount,entryentity.datatype", null)) {
            // Each entry prints bill#flow, section index, repricing date or "-", signed amount and
            // data type.
            entries.add(row.getString("no") + "#" + row.getInt("entryentity.capcashflowno") + " " + row.getInt("sectionindex") + " "
                    + (row.getDate("entryentity.gapdate") == null ? "-" : DateUtils.formatString(row.getDate("entryentity.gapdate"), "yyyy-MM-dd"))
                    + " " + text(row.getBigDecimal("entryentity.gapamount")) + " " + row.getString("entryentity.datatype"));
        }
        // 3个月边界日（不含终点）归入下一区间；底稿日前的现金流不计；浮动利率按下一利率确定日；余额无日期归入最后区间
        assertEquals(List.of("DEP-001#1 0 2027-01-15 1000000 current", "DEP-002#1 1 2027-03-01 700000 current",
                "BAL-001#1 2 - 350000 current", "LOAN-001#2 0 2027-02-10 -300000 current",
                "LOAN-001#3 1 2027-03-15 -500000 current", "PRE-001#1 2 2027-08-01 -200000 future"), entries);
    }

    @Test
    void calculateAnalysesOnlyTheChosenCounterparties() {
        FormView view = fill(1L);
        // Counterparty org 2 keeps only LOAN-001's flows, so all assets drop out and the third
        // section's −200000 forecast row is gone.
        view.input("counterpartytype", "org", -1);
        view.input("counterpartyorgs", new Object[]{2L}, -1);
        view.invokeOperation("bar_repricegap");
        assertEquals(List.of("负债 -300000 -500000 0 = -800000", "负债/借款 -300000 -500000 0 = -800000", "净缺口 -300000 -500000 0 = -800000"), grid(view));
        // 其他交易对手按名称，预测数据同样限定
        view.input("counterpartytype", "other", -1);
        // With type "other" the filter matches by name, and only the PRE-001 forecast row of
        // −200000 is left.
        view.input("counterpartyother", "某信托", -1);
        view.invokeOperation("bar_repricegap");
        assertEquals(List.of("负债 0 0 -200000 = -200000", "负债/借款 0 0 -200000 = -200000", "净缺口 0 0 -200000 = -200000"), grid(view));
    }

    @Test
    void aCurrencyPairWithoutQuoteMethodIsRefused() {
        FormView view = fill(2L);
        assertEquals("货币对“USD/CNY”在外汇报价“FQ02”中未设置报价方式，请先设置。",
                assertThrows(KDBizException.class, () -> view.invokeOperation("bar_repricegap")).getMessage());
        // The quote check fails before any detail is saved.
        assertFalse(QueryServiceHelper.exists("mrm_gap_analysis_detail", null));
    }

    @Test
    void reopeningAndChangingUnitOrCurrencyRebuildTheGridFromSavedDetails() {
        FormView view = calculated();
        Object id = view.getModel().getValue("id");
        // The amount unit divides the displayed amounts: 700000 / 10000 = 70 in the net gap row.
        view.input("amtunit", "10000", -1);
        assertEquals("净缺口 70 20 15 = 105", grid(view).get(5));
        // Currency 2 keeps DEP-002 (700000) and BAL-001 (350000): all assets and no liabilities,
        // shown in units of 10000.
        view.input("currency", new Object[]{2L}, -1);
        assertEquals(List.of("资产 0 70 35 = 105", "资产/定期存款 0 70 0 = 70", "资产/银行存款 0 0 35 = 35", "净缺口 0 70 35 = 105"), grid(view));

        // Saving the quote unchanged is enough to mark it as modified after the calculation. The
        // reopened bill still shows the saved results, together with a recalculation tip.
        DynamicObject quote = BusinessDataServiceHelper.loadSingle(1L, "md_forexquote");
        SaveServiceHelper.save(new DynamicObject[]{quote});
        FormView reopened = open(id);
        assertEquals("净缺口 700000 200000 150000 = 1050000", grid(reopened).get(5));
        assertEquals(List.of("tip: “外汇报价”已发生变动，请重新计算获取最新结果。"), reopened.getMessages());
    }

    @Test
    void orgAndBalanceFiltersAndTheFieldRules() {
        FormView view = calculated();
        view.input("iscalcbalance_ext", true, -1);
        // 结构平衡：银行存款第2区间 = 上一区间其他科目缺口 1000000-300000
        assertEquals(List.of("资产/银行存款 0 700000 350000 = 1050000", "净缺口 700000 900000 150000 = 1750000"),
                List.of(grid(view).get(2), grid(view).get(5)));
        view.input("iscalcbalance_ext", false, -1);
        // Org 2 keeps the deposits only. Loans and the bank balance belong to other orgs.
        view.input("orgs", new Object[]{2L}, -1);
        assertEquals(List.of("资产 1000000 700000 0 = 1700000", "资产/定期存款 1000000 700000 0 = 1700000", "净缺口 1000000 700000 0 = 1700000"), grid(view));
        // Reference rate 1 also leaves only DEP-001's 1000000 in the first section, which is why
        // the net row moves up to the third grid row.
        view.input("referencerate", new Object[]{1L}, -1);
        assertEquals("净缺口 1000000 0 0 = 1000000", grid(view).get(2));

        // Draft 1 is filled in by default on a new bill.
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("draft")).getPkValue());
        view.input("counterpartyorgs", new Object[]{1L}, -1);
        view.input("counterpartyother", "X", -1);
        // Switching the counterparty type to org clears both earlier selections, the org list and
        // the free-text name.
        view.input("counterpartytype", "org", -1);
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("counterpartyorgs")).isEmpty());
        assertEquals("", view.getModel().getValue("counterpartyother"));
        view.input("subjects", new Object[]{2L}, -1);
        // Clearing the subject system empties the subjects chosen under it.
        view.input("subjectsystem", null, -1);
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("subjects")).isEmpty());
    }

    @Test
    void pickersOfferPermittedViewsOrgsAndLeafSubjectsAndTheQuoteLinkOpensTheQuote() {
        FormView view = fill(1L);
        // Only org view 1 is offered. Choosing it fills the orgs field with org 1 as its first
        // entry.
        assertEquals(List.of(1L), offered(view, "orgview"));
        view.input("orgview", 1L, -1);
        assertEquals(1L, ((DynamicObjectCollection) view.getModel().getValue("orgs")).get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals(List.of(1L, 2L), offered(view, "orgs"));
        // Only leaf subjects 2, 3 and 5 are offered, since amounts are booked to leaf subjects.
        assertEquals(List.of(2L, 3L, 5L), offered(view, "subjects"));
        // The counterparty org picker receives an org view scheme number as a custom parameter.
        assertEquals("15", view.openF7("counterpartyorgs", -1).getCustomParam("orgViewSchemeNumber"));
        view.viewF7Detail("forexquote");
        assertEquals("BillShowParameter(md_forexquote) pk=1 VIEW", view.getShownForms().get(view.getShownForms().size() - 1).toString());
    }

    @Test
    void viewReportDetailOpensTheFilteredDetailListAndExportSelectsEveryRow() {
        FormView view = calculated();
        // Currency 2 and subject 2 narrow the grid and the drill-down. The detail list opens
        // already filtered, showing only DEP-002.
        view.input("currency", new Object[]{2L}, -1);
        view.input("subjects", new Object[]{2L}, -1);
        view.invokeOperation("viewreportdetail");
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("mrm_gap_analysis_detail", shown.getBillFormId());
        List<FormView> views = SessionManager.getCurrent().getViews();
        assertEquals(List.of("DEP-002"), ((ListView) views.get(views.size() - 1)).getRows().stream()
                .map(r -> r.getString("entryentity.draftdata.bizbillno")).toList());
        view.invokeOperation("exportentry");
        // Export selects every row of the narrowed grid, which here means rows 0 to 2.
        assertArrayEquals(new int[]{0, 1, 2}, ((TreeEntryGrid) view.getControl("gapanalysisentity")).getSelectRows());
    }
}
