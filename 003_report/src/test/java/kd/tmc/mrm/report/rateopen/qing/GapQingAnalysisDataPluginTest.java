/*
 * Checks the interest-rate gap chart provider against a gap analysis bill that setUp calculates
 * from rategap.json. The tests cover the column meta, the rows per section and subject with a
 * running total, paging and the linkage key. They also cover drill-through to
 * mrm_gap_analysis_detail with the page open and after it is closed, leaf subjects without a
 * mapping, and the balance-subject option iscalcbalance_ext. setUp and every test share one chart
 * instance, so a test that replaces the bill view must call setView again.
 */
package kd.tmc.mrm.report.rateopen.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;

class GapQingAnalysisDataPluginTest {

    private FormView bill;
    /**
     * Bound to a view in setUp; getData reads from whatever view it was last given.
     */
    private final GapQingAnalysisDataPlugin chart = new GapQingAnalysisDataPlugin();

    /** The chart embedded in a calculated gap analysis bill (example/data/rategap.json). */
    @BeforeEach
    void setUp() throws IOException {
        DataStore.get().clear();
        SessionManager.getCurrent().clear();
        DataStore.get().loadFile(Path.of("../example/data/rategap.json"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mrm_gap_analysis");
        bill = SessionManager.getCurrent().open(parameter, null);
        // futureanalysisobj is a multi-select field, so its value is an array of ids.
        Object[][] inputs = {{"billno", "GAP-Q"}, {"reportcurrency", 1L}, {"forexquote", 1L}, {"subjectsystem", 1L},
                {"sectioncfg", 1L}, {"currentanalysisobj", 1L}, {"futureanalysisobj", new Object[]{2L}}};
        for (Object[] input : inputs) {
            bill.input((String) input[0], input[1], -1);
        }
        bill.invokeOperation("bar_repricegap");
        // The chart must be bound to the bill after the calculation has run.
        chart.setView(bill);
    }

    /** Rows as "section subject type in out gap running-total". */
    private List<String> rows() {
        QingData data = chart.getData(bill.getPageId(), 1, 1000);
        List<String> rows = new ArrayList<>();
        for (Object[] r : data.getRows()) {
            // The indexes follow the meta order: 0 section, 1 subject, 8 subjecttype, 2 positive,
            // 3 negative, 4 gapamount, 7 accumulategapamount.
            rows.add(r[0] + " " + r[1] + " " + r[8] + " " + text(r[2]) + " " + text(r[3]) + " " + text(r[4]) + " " + text(r[7]));
        }
        return rows;
    }

    private static String text(Object amount) {
        // Every printed cell must be a BigDecimal; any other type fails the cast.
        return ((BigDecimal) amount).stripTrailingZeros().toPlainString();
    }

    @Test
    void chartDataPerSectionAndSubjectWithRunningTotalAndDrillThroughToTheDetails() {
        assertEquals("[section, subject, subjecttype, positive, negative, gapamount, params, no, accumulategapamount]",
                chart.getMeta(bill.getPageId()).getColumns().stream().map(c -> c.getKey()).toList().toString());
        // The running total sits on each section's first row, with 0 on the others: 1000000 −
        // 300000 = 700000, then 700000 + 700000 − 500000 = 900000, then 900000 + 350000 − 200000 =
        // 1050000.
        assertEquals(List.of("3个月内 定期存款 流入 1000000 0 1000000 700000", "3个月内 借款 流出 0 -300000 -300000 0",
                "3到6个月 定期存款 流入 700000 0 700000 900000", "3到6个月 借款 流出 0 -500000 -500000 0",
                "6个月以上 银行存款 流入 350000 0 350000 1050000", "6个月以上 借款 流出 0 -200000 -200000 0"), rows());
        // All six rows fit on page 1, so page 2 returns null.
        assertNull(chart.getData(bill.getPageId(), 2, 1000));
        QingLinkageInfo linkage = chart.getLinkageInfo(bill.getPageId(), "chart").get(0);
        // Drill-through uses the params column as the key of the clicked point.
        assertEquals("params", linkage.getFormPrimaryKey());

        Object id = bill.getModel().getValue("id");
        // The params value is the bill id, section and subject joined by "_,_,_".
        bill.sendCustomEvent("iframeap", "linkageJump", "{\"provider\": \"" + GapQingAnalysisDataPlugin.class.getName()
                + "\", \"params\": [\"" + id + "_,_,_3个月内_,_,_借款\"], \"formId\": \"mrm_gap_analysis_detail\", \"appId\": \"mrm\"}");
        List<FormView> views = SessionManager.getCurrent().getViews();
        // Only the loan bill lies in the first section under 借款.
        assertEquals(List.of("LOAN-001"), ((ListView) views.get(views.size() - 1)).getRows().stream()
                .map(r -> r.getString("entryentity.draftdata.bizbillno")).toList());
    }

    @Test
    void drillThroughAfterTheGapPageIsClosedReadsTheClickedBill() {
        // Saving first keeps the bill readable by id after its page closes.
        bill.invokeOperation("save");
        Object id = bill.getModel().getValue("id");
        bill.close();
        FormView host = SessionManager.getCurrent().open(ShowFormHelper.createShowListForm("mrm_gap_analysis", false, 0, true), null);
        chart.setView(host);
        // With only a list as host, the plugin loads the clicked bill from the id in params.
        chart.fireLinkageInfo(List.of(id + "_,_,_3个月内_,_,_借款"), host.getPageId(), "mrm_gap_analysis_detail", "mrm");
        List<FormView> views = SessionManager.getCurrent().getViews();
        assertEquals(List.of("LOAN-001"), ((ListView) views.get(views.size() - 1)).getRows().stream()
                .map(r -> r.getString("entryentity.draftdata.bizbillno")).toList());
    }

    @Test
    void aLeafSubjectWithoutAMappingIsLeftOutOfTheChart() {
        // Subject system 2 has a parent row 21 with two leaves: subject 6 without a mapping_tag,
        // and subject 2 mapped to cim_deposit bills.
        DataStore.get().loadJson("""
                {"mrm_subject": [{"id": 6, "number": "A3", "name": "其他资产"}],
                 "mrm_subject_system": [{"id": 2, "number": "SS02", "name": "未映射", "subjecttreeentry": [{"id": 21, "subject": 1},
                   {"id": 22, "pid": 21, "subject": 6, "isleaf": true, "direct": "in"},
                   {"id": 23, "pid": 21, "subject": 2, "isleaf": true, "direct": "in", "mapping_tag":
                     "{\\"filterRow\\":[{\\"fieldName\\":\\"billtype\\",\\"compareType\\":\\"in\\",\\"baseDataIds\\":[{\\"value\\":\\"cim_deposit\\"}]}]}"}]}]}""");
        bill.input("subjectsystem", 2L, -1);
        // The change of subject system takes effect only after recalculating.
        bill.invokeOperation("bar_repricegap");
        // Only the mapped leaf yields rows. With no outflows, the running total is 1000000, then
        // 1000000 + 700000 = 1700000.
        assertEquals(List.of("3个月内 定期存款 流入 1000000 0 1000000 1000000", "3到6个月 定期存款 流入 700000 0 700000 1700000"), rows());
    }

    @Test
    void balanceAfterTheSectionConfigurationGainsASectionWalksTheCalculatedSections() {
        bill.input("iscalcbalance_ext", true, -1);
        // Saving stores the sections as calculated, before the section configuration gains a
        // fourth section.
        bill.invokeOperation("save");
        DataStore.get().loadJson("""
                {"mrm_section_cfg": [{"id": 1, "number": "SC01", "name": "季度", "modifytime": "2026-12-10 09:00:00", "sectionentry": [
                  {"left": 0, "unit": "m"}, {"left": 3, "unit": "m"}, {"left": 6, "unit": "m"}, {"left": 12, "unit": "m"}]}]}""");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mrm_gap_analysis");
        parameter.setPkId(bill.getModel().getValue("id"));
        parameter.setStatus(OperationStatus.EDIT);
        // Reopening the saved bill in EDIT status replaces the view, so the chart is rebound on
        // the next line.
        bill = SessionManager.getCurrent().open(parameter, null);
        chart.setView(bill);
        // 只平衡计算时的三个区间：第2区间银行存款有数据，只补第1区间
        List<String> rows = rows();
        assertEquals("3到6个月 银行存款 流入 700000 0 700000 0", rows.get(rows.size() - 1));
        // The seven rows are the six calculated rows plus one balance-subject row; the added
        // fourth section yields none.
        assertEquals(7, rows.size());
    }

    @Test
    void balanceFlagAddsTheBalanceSubjectGapOfEachLaterSection() {
        bill.input("iscalcbalance_ext", true, -1);
        // Amount unit 10000 divides every amount, so 700000 shows as 70.
        bill.input("amtunit", "10000", -1);
        // 银行存款第2区间：上一区间其他科目缺口 100-30
        assertEquals("3到6个月 银行存款 流入 70 0 70 0", rows().get(6));
        // The running total 160 is the first section's 70 plus the second section's 70 − 50 + 70,
        // where the last 70 is the balance row.
        assertEquals("3到6个月 定期存款 流入 70 0 70 160", rows().get(2));
    }
}
