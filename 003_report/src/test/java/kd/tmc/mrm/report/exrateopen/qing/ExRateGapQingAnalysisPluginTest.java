/*
 * Checks the three chart data providers of the exchange-rate gap analysis: the section-and-subject
 * chart, the multi-currency histogram and the multi-currency list. Each test starts from a cleared
 * DataStore and session loaded with JSON data. It then gets a bill, either by calculating a new
 * one or by opening a saved one, reads chart rows through getData, and follows a drill-through
 * into the mrm_exrate_gap_detail list. Drill-through params join the bill id with a section and
 * subject, or with a currency code, using "_,_,_". Two tests call fireLinkageInfo from a list host
 * after the analysis page is closed.
 */
package kd.tmc.mrm.report.exrateopen.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DataStore;

/**
 * 外汇敞口分析的三个图表（C4）：数据取自打开的敞口分析页面（无页面时取最近修改的单据），联查敞口明细。
 */
public class ExRateGapQingAnalysisPluginTest {

    /**
     * Set by calculate(); linkage() sends its event through this view, so calculate() must run
     * first.
     */
    private FormView bill;

    @BeforeEach
    void setUp() throws Exception {
        // Clearing both stores first keeps the data and open views of an earlier test out of the
        // next one.
        DataStore.get().clear();
        SessionManager.getCurrent().clear();
        // Read as UTF-8 because the fixture holds the Chinese section and subject names that the
        // assertions compare.
        DataStore.get().loadJson(new String(getClass().getResourceAsStream("/exrategap-fixture.json").readAllBytes(), "UTF-8"));
    }

    /** 打开新的敞口分析，按美元计算（数据见 fixture：美元存款、贷款，欧元存款）。 */
    private void calculate() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("mrm_exrate_gap_analysis");
        bill = SessionManager.getCurrent().open(p, null);
        bill.input("billno", "FX-001", -1);
        bill.input("forexquote", 1L, -1);
        bill.input("subjectsystem", 1L, -1);
        bill.input("sectioncfg", 1L, -1);
        bill.input("currentanalysisobj", 1L, -1);
        // Currency 2 is the analysed cash-flow currency; it comes back in the drill-through filter
        // as cashflowcurrency in [2].
        bill.input("currency", 2L, -1);
        // Runs the calculation that fills the gap details the charts read.
        bill.invokeOperation("bar_repricegap");
    }

    /** 图表插件嵌在页面中取数，每行按 dataindex 列出各列的值。 */
    private List<String> data(IQingDataProvider plugin, FormView view) {
        ((AbstractFormPlugin) plugin).setView(view);
        QingData data = plugin.getData("qing", 1, 100);
        // dataindex maps each column key to its position in the row arrays. Sorting by that
        // position lists the keys in row order, so each joined line follows the column order given
        // in the test comments.
        List<String> keys = data.getDataindex().entrySet().stream().sorted(Map.Entry.comparingByValue()).map(Map.Entry::getKey).toList();
        List<String> rows = new ArrayList<>();
        for (Object[] row : data.getRows()) {
            rows.add(keys.stream().map(k -> {
                Object v = row[data.getDataindex().get(k)];
                // Trailing zeros are stripped and plain notation is used, so 1010.00 prints as
                // 1010 and 1E+3 as 1000.
                return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
            }).collect(Collectors.joining(" ")));
        }
        return rows;
    }

    private ListView linkage(IQingDataProvider plugin, String params) {
        // Builds the JSON an embedded chart sends; provider names the plugin class that resolves
        // the params.
        bill.sendCustomEvent("iframeap", "linkageJump", "{\"provider\": \"" + plugin.getClass().getName() + "\", \"params\": [\"" + params
                + "\"], \"formId\": \"mrm_exrate_gap_detail\", \"appId\": \"mrm\"}");
        List<FormView> views = SessionManager.getCurrent().getViews();
        // The jump opens the detail list as the newest view in the session.
        return (ListView) views.get(views.size() - 1);
    }

    @Test
    void singleCurrencyChartAndLinkage() {
        calculate();
        // accumulategapamount is the running sum of gapamount: 1010, then 1010 + 10 = 1020, then
        // 1020 − 605 = 415. The no column numbers the rows from 0.
        Object id = bill.getModel().getValue("id");
        // section subject positive negative gapamount params no accumulategapamount subjecttype
        assertEquals(List.of("3个月内 存款 1010 0 1010 " + id + "_,_,_3个月内_,_,_存款 0 1010 流入",
                "3到6个月 存款 10 0 10 " + id + "_,_,_3到6个月_,_,_存款 1 1020 流入",
                "6个月以上 贷款 0 -605 -605 " + id + "_,_,_6个月以上_,_,_贷款 2 415 流出"), data(new ExRateGapQingAnalysisPlugin(), bill));
        ListView details = linkage(new ExRateGapQingAnalysisPlugin(), id + "_,_,_6个月以上_,_,_贷款");
        // srcbill, section and subject come from the clicked params; the currency condition comes
        // from the bill's currency field.
        assertEquals("[(((srcbill = " + id + " and section in [6个月以上]) and subject = 贷款) and cashflowcurrency in [2])]", details.getFilters().toString());
        assertEquals(1, details.getRows().size());
    }

    @Test
    void multiCurrencyChartsInReportCurrency() {
        calculate();
        // The list converts each currency's net gap: USD 415 × 7 = 2905 and EUR 200 × 8 = 1600.
        // The histogram shows USD inflow 1020 × 7 = 7140 and outflow −605 × 7 = −4235; their sum,
        // 2905, appears as absgapamount on the inflow row only.
        Object id = bill.getModel().getValue("id");
        // positive negative gapamount params absgapamount subjecttype currency（折本位币：美元 7，欧元 8）
        assertEquals(List.of("1600 0 1600 " + id + "_,_,_EUR 1600 流入 EUR", "7140 0 7140 " + id + "_,_,_USD 2905 流入 USD",
                "0 -4235 -4235 " + id + "_,_,_USD 0 流出 USD"), data(new ExRateGapMultiCurHistogramQingAnalysisPlugin(), bill));
        // gapamount currency reportgapamount no
        assertEquals(List.of("415 USD 2905 0", "200 EUR 1600 1"), data(new ExRateGapMultiCurListQingAnalysisPlugin(), bill));
        // Histogram params carry only the bill id and a currency code.
        ListView details = linkage(new ExRateGapMultiCurHistogramQingAnalysisPlugin(), id + "_,_,_EUR");
        assertEquals(1, details.getRows().size());
    }

    @Test
    void drillThroughWithoutTheAnalysisPageReadsTheClickedBill() {
        calculate();
        // Saving puts the bill in the DataStore, so it can still be found by id once its page is
        // closed.
        bill.invokeOperation("save");
        Object id = bill.getModel().getValue("id");
        bill.close();
        // The host is a list of gap analysis bills, not the analysis page, so the plugin has to
        // load the clicked bill from its id.
        FormView host = SessionManager.getCurrent().open(ShowFormHelper.createShowListForm("mrm_exrate_gap_analysis", false, 0, true), null);
        ExRateGapQingAnalysisPlugin single = new ExRateGapQingAnalysisPlugin();
        single.setView(host);
        single.fireLinkageInfo(List.of(id + "_,_,_6个月以上_,_,_贷款"), host.getPageId(), "mrm_exrate_gap_detail", "mrm");
        List<FormView> views = SessionManager.getCurrent().getViews();
        // The filter equals the one built while the page was open.
        assertEquals("[(((srcbill = " + id + " and section in [6个月以上]) and subject = 贷款) and cashflowcurrency in [2])]",
                ((ListView) views.get(views.size() - 1)).getFilters().toString());
        ExRateGapMultiCurHistogramQingAnalysisPlugin histogram = new ExRateGapMultiCurHistogramQingAnalysisPlugin();
        histogram.setView(host);
        histogram.fireLinkageInfo(List.of(id + "_,_,_EUR"), host.getPageId(), "mrm_exrate_gap_detail", "mrm");
        views = SessionManager.getCurrent().getViews();
        assertEquals(1, ((ListView) views.get(views.size() - 1)).getRows().size());
    }

    @Test
    void multiCurrencyListKeepsTheNineLargestInReportCurrency() throws Exception {
        // Adds bill 901 with ten foreign currencies on top of the setUp data.
        DataStore.get().loadFile(Path.of("../example/data/exrategap-more.json"));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("mrm_exrate_gap_analysis");
        p.setPkId(901L);
        // Opening a saved bill in VIEW status makes the chart read its stored details without
        // recalculating. get(9) is the tenth row, after the nine kept currencies, and shows no 9
        // with a null original amount.
        p.setStatus(OperationStatus.VIEW);
        // 单据 901 的十个外币中，日元原币 1,800,000 最大，折本位币 90,000 最小，归入“其他”
        assertEquals("null 其他 90000 9", data(new ExRateGapMultiCurListQingAnalysisPlugin(), SessionManager.getCurrent().open(p, null)).get(9));
    }

    @Test
    void histogramGroupsCurrenciesBeyondTopFourIntoOthers() {
        // 没有打开的敞口分析页面时取最近修改的单据（fixture 中的单据 900：五个币种的已保存明细）
        BillShowParameter p = new BillShowParameter();
        p.setFormId("mrm_exrate_gap_analysis");
        p.setPkId(900L);
        p.setStatus(OperationStatus.VIEW);
        // By absolute gap, EUR 300, USD 100, GBP 50 and HKD 20 are the top four, so JPY at 10 is
        // labelled 其他. The rows come out in currency-code order.
        FormView closed = SessionManager.getCurrent().open(p, null);
        // Closing leaves no open analysis page, yet the closed view is still handed to the plugin
        // as its view.
        closed.close();
        assertEquals(List.of("0 -300 -300 900_,_,_EUR 300 流出 EUR", "50 0 50 900_,_,_GBP 50 流入 GBP", "20 0 20 900_,_,_HKD 20 流入 HKD",
                "10 0 10 900_,_,_JPY -999999999999999 流入 其他", "100 0 100 900_,_,_USD 100 流入 USD"),
                data(new ExRateGapMultiCurHistogramQingAnalysisPlugin(), closed));
    }
}
