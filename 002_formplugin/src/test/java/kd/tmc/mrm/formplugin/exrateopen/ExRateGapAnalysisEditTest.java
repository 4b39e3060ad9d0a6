/*
 * Checks bar_repricegap and what happens after it. The calculation saves a detail row per
 * currency, org, subject and section, then draws a subject tree grid; reopening the bill or
 * changing its filters rebuilds that grid from the saved details. loadFixture resets the DataStore
 * and session from a resource file, and calculate fills a new bill and runs the calculation;
 * ExRateGapAnalysisDetailListTest calls both. grid and amount turn grid rows into strings so whole
 * tables can be asserted as lists.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 外汇敞口分析（C1 计算、C2 打开与切换）：fixture 底稿日期 2024-06-30，区间 3个月内/3到6个月/6个月以上；
 * 美元存款（组织1，流入）本金1000+利息10、利息10，美元贷款（组织2，流出）本金600、空日期利息5，欧元存款200（CNY/EUR 直接报价 0.125）；
 * 分析对象的过滤条件排除底稿数据 OUT。
 */
public class ExRateGapAnalysisEditTest {

    /**
     * Section titles in order: amtcolumntitles joins them, and amount3 takes the third one as its
     * caption.
     */
    static final String[] TITLES = {"3个月内", "3到6个月", "6个月以上"};

    @BeforeEach
    void setUp() throws Exception {
        loadFixture();
    }

    static void loadFixture() throws Exception {
        DataStore.get().clear();
        SessionManager.getCurrent().clear();
        DataStore.get().loadJson(new String(ExRateGapAnalysisEditTest.class.getResourceAsStream("/exrategap-fixture.json").readAllBytes(), "UTF-8"));
    }

    /** 新单据（报告币种取组织本位币），录入分析条件后计算。 */
    static FormView calculate(long forexQuoteId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("mrm_exrate_gap_analysis");
        // Opens a new unsaved bill. currency 2 chooses which cash flow currency the grid shows.
        FormView view = SessionManager.getCurrent().open(p, null);
        view.input("billno", "FX-001", -1);
        view.input("forexquote", forexQuoteId, -1);
        view.input("subjectsystem", 1L, -1);
        view.input("sectioncfg", 1L, -1);
        view.input("currentanalysisobj", 1L, -1);
        view.input("currency", 2L, -1);
        view.invokeOperation("bar_repricegap");
        return view;
    }

    /** 表格各行：科目名称及各区间金额、合计。 */
    static List<String> grid(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("gapanalysisentity")) {
            // One string per row: subject name, then amount1 to amount3 and totalamt, each
            // preceded by a space.
            rows.add(row.getString("subjectname") + amount(row, "amount1") + amount(row, "amount2") + amount(row, "amount3") + amount(row, "totalamt"));
        }
        return rows;
    }

    private static String amount(DynamicObject row, String key) {
        // Strips trailing zeros without exponent notation, so 1.0100 gives " 1.01" and 1000.00
        // gives " 1000".
        return " " + row.getBigDecimal(key).stripTrailingZeros().toPlainString();
    }

    @Test
    void aThreeLevelSubjectTreeKeepsEachSubjectUnderItsOwnParent() {
        FormView view = calculate(1L);
        view.input("subjectsystem", 2L, -1);
        view.invokeOperation("bar_repricegap");
        List<DynamicObject> rows = view.getModel().getEntryEntity("gapanalysisentity");
        Map<String, String> parents = new TreeMap<>();
        // Maps each subject to the name of the row whose id equals its pid, or to "" for a root;
        // the TreeMap fixes the order of the string.
        rows.forEach(r -> parents.put(r.getString("subjectname"), rows.stream().filter(p -> p.getLong("id") == r.getLong("pid"))
                .map(p -> p.getString("subjectname")).findFirst().orElse("")));
        assertEquals("{净敞口=, 外币=资产, 存款=外币, 本币=资产, 贷款=本币, 资产=}", parents.toString());
        // Rows 0 and 5 are the two roots.
        assertArrayEquals(new int[]{0, 5}, ((TreeEntryGrid) view.getControl("gapanalysisentity")).getExpanded());
    }

    @Test
    void calculateSavesDetailsAndDrawsGrid() {
        FormView view = calculate(1L);
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("reportcurrency")).getPkValue());
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("draft")).getPkValue());
        Object id = view.getModel().getValue("id");
        assertTrue(QueryServiceHelper.exists("mrm_exrate_gap_analysis", id));
        assertEquals(String.join(",", TITLES), view.getModel().getValue("amtcolumntitles"));
        // 美元、欧元各科目区间的明细；本位币现金流与底稿日期前的现金流不计入
        Map<String, String> details = new TreeMap<>();
        for (DynamicObject d : QueryServiceHelper.query("mrm_exrate_gap_detail", "org,cashflowcurrency.number,subject,inorout,sectionindex,section,capcashflow,lncashflow,gapamount,reportgapamount",
                new QFilter("srcbill", "=", id).toArray())) {
            details.put(d.getString("cashflowcurrency.number") + " " + d.getLong("org") + " " + d.getString("subject") + " " + d.getInt("sectionindex"),
                    d.getString("inorout") + " " + d.getString("section") + " " + d.getBigDecimal("capcashflow").stripTrailingZeros().toPlainString()
                            + " " + d.getBigDecimal("lncashflow").stripTrailingZeros().toPlainString() + " " + d.getBigDecimal("gapamount").stripTrailingZeros().toPlainString()
                            + " " + d.getBigDecimal("reportgapamount").stripTrailingZeros().toPlainString());
        }
        // Report amounts follow the quotes: the USD rows imply a factor of 7 (1010 × 7 = 7070,
        // −605 × 7 = −4235), and EUR 200 / 0.125 = 1600.
        assertEquals("{EUR 1 存款 1=in 3到6个月 200 0 200 1600, USD 1 存款 0=in 3个月内 1000 10 1010 7070, USD 1 存款 1=in 3到6个月 0 10 10 70, "
                + "USD 2 贷款 2=out 6个月以上 -600 -5 -605 -4235}", details.toString());
        // 所选币种（美元）的科目树与净敞口
        assertEquals(List.of("资产 1010 10 0 1020", "存款 1010 10 0 1020", "负债 0 0 -605 -605", "贷款 0 0 -605 -605", "净敞口 1010 10 -605 415"), grid(view));
        TreeEntryGrid treeGrid = view.getControl("gapanalysisentity");
        // Rows 0, 2 and 4 are the top-level rows.
        assertArrayEquals(new int[]{0, 2, 4}, treeGrid.getExpanded());
        assertEquals(TITLES[2], ((AmountEdit) view.getControl("amount3")).getCaption().getLocaleValue());
        // There are only three sections, so the fourth amount column is hidden.
        assertFalse(view.isVisible("amount4"));
        assertTrue(view.isVisible("gapanalysisentity"));
        assertFalse(view.isVisible("noreportdatapanel"));
        assertTrue(((IFrame) view.getControl("iframeap")).getSrc().contains("randomStr="));
    }

    @Test
    void calculateRefusesMissingInputAndUnquotedPair() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("mrm_exrate_gap_analysis");
        FormView view = SessionManager.getCurrent().open(p, null);
        view.input("billno", "FX-002", -1);
        KDBizException e = assertThrows(KDBizException.class, () -> view.invokeOperation("bar_repricegap"));
        assertEquals("请先录入“外汇报价”。", e.getMessage());

        // 欧元/人民币在外汇报价 FQ2 中未设置报价方式：拒绝计算，不保存任何数据
        e = assertThrows(KDBizException.class, () -> calculate(2L));
        assertEquals("货币对“EUR/CNY”在外汇报价“FQ2”中未设置报价方式，请先设置。", e.getMessage());
        assertTrue(QueryServiceHelper.query("mrm_exrate_gap_analysis", "id", new QFilter("billno", "=", "FX-001").toArray()).isEmpty());
        // No bill was saved, and the detail table still has the five rows loaded by loadFixture.
        assertEquals(5, QueryServiceHelper.query("mrm_exrate_gap_detail", "id", null).size());
    }

    @Test
    void openAndSwitchFiltersRebuildGridFromSavedDetails() {
        FormView view = calculate(1L);
        Object id = view.getModel().getValue("id");
        view.input("currency", 3L, -1);
        // Currency 3 leaves only the 200 in the second section.
        assertEquals(List.of("资产 0 200 0 200", "存款 0 200 0 200", "负债 0 0 0 0", "贷款 0 0 0 0", "净敞口 0 200 0 200"), grid(view));
        view.input("currency", 2L, -1);
        view.input("orgs", new Object[]{1L}, -1);
        // Limiting orgs to 1 drops the org 2 loan, so the third column is 0 and the total is 1020.
        assertEquals("净敞口 1010 10 0 1020", grid(view).get(4));
        view.input("amtunit", "1000", -1);
        // Unit 1000 divides every amount: 1010 → 1.01, 10 → 0.01, 1020 → 1.02.
        assertEquals("净敞口 1.01 0.01 0 1.02", grid(view).get(4));
        // 组织视图变化时清空组织范围
        view.input("orgview", 1L, -1);
        assertTrue(((List<?>) view.getModel().getValue("orgs")).isEmpty());
        view.invokeOperation("save");

        // 分段配置在计算后被修改：重新打开时按已保存明细出表，并提示重新计算
        DynamicObject sectionCfg = BusinessDataServiceHelper.loadSingle(1L, "mrm_section_cfg");
        // Re-saving the section config without edits is enough for the reopened bill to report it
        // as changed.
        SaveServiceHelper.save(new DynamicObject[]{sectionCfg});
        BillShowParameter p = new BillShowParameter();
        p.setFormId("mrm_exrate_gap_analysis");
        p.setPkId(id);
        p.setStatus(OperationStatus.EDIT);
        FormView reopened = SessionManager.getCurrent().open(p, null);
        // With both orgs again and unit 1000: −605 → −0.61 and 415 → 0.42, halves rounding away
        // from zero.
        assertEquals("净敞口 1.01 0.01 -0.61 0.42", grid(reopened).get(4));
        assertEquals(List.of("tip: “分段配置”已发生变动，请重新计算获取最新结果。"), reopened.getMessages());

        // F7：币种不含报告币种；组织视图仅限有权的资金视图；组织限组织视图下的组织
        assertEquals("[id != 1]", reopened.openF7("currency", -1).getListFilterParameter().getQFilters().toString());
        // Trees of type 15 are limited to id 1; trees of every other type pass.
        assertEquals("[(treetype != 15 or (treetype = 15 and id in [1]))]", reopened.openF7("orgview", -1).getListFilterParameter().getQFilters().toString());
        assertEquals("[id in [1, 2]]", reopened.openF7("orgs", -1).getListFilterParameter().getQFilters().toString());
        // 外汇报价联查、明细列表、导出全选
        reopened.viewF7Detail("forexquote");
        reopened.invokeOperation("viewreportdetail");
        reopened.invokeOperation("exportentry");
        List<?> shown = reopened.getShownForms();
        // The three openF7 calls took indexes 0 to 2, so the forexquote view opened by
        // viewF7Detail is at index 3.
        assertEquals("BillShowParameter(md_forexquote) pk=1 VIEW", shown.get(3).toString());
        ListView detailList = (ListView) SessionManager.getCurrent().getViews().get(SessionManager.getCurrent().getViews().size() - 1);
        // The detail list is filtered by this bill, currency 2 and orgs 1 and 2, which matches the
        // three USD details.
        assertEquals("[((srcbill = " + id + " and cashflowcurrency = 2) and org in [1, 2])]", detailList.getFilters().toString());
        assertEquals(3, detailList.getRows().size());
        // exportentry selects all five grid rows.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4}, ((TreeEntryGrid) reopened.getControl("gapanalysisentity")).getSelectRows());
    }
}
