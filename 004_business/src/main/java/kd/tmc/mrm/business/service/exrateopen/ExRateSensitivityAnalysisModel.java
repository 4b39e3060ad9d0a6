/*
 * Revalues the chosen foreign currency's exposure under each simulated rate in the bill's
 * scenario. The constructor loads the bill and the currency. It keeps that currency's simulated
 * rates in entry order. analysis runs the exchange-rate gap model on the bill's settings and sums
 * its details per section and direction. It then turns each sum into one profit/loss column and
 * one balance column per simulated rate.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mrm.business.service.ForexConvertService;

/**
 * 汇率敏感性分析模型
 * 敏感性分析单所选外币的敞口（与敞口分析同一算法，按区间、流入/流出汇总，流出为负），
 * 按情景中该币种的各个模拟汇率（1 单位外币折合本位币）重估：余额 = 敞口 × 模拟汇率，损益 = 敞口 ×（模拟汇率 − 今日汇率）。
 */
public class ExRateSensitivityAnalysisModel {

    private static final String APP_ID = "mrm";

    /**
     * Loaded by id. Its scenario, base currency, quote, analysis object, subject system and
     * section configuration feed both the constructor and analysis.
     */
    private final DynamicObject bill;

    private final DynamicObject currency;

    // 该币种的模拟汇率，依次对应 pl1/balance1、pl2/balance2 ...
    private final List<BigDecimal> simulateExRates = new ArrayList<>();

    private String[] titles;

    public ExRateSensitivityAnalysisModel(Object srcBillId, Object currencyId) {
        bill = BusinessDataServiceHelper.loadSingle(srcBillId, "mrm_exrate_sensitivity");
        currency = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
        // Only scenario rows whose simulated currency matches the selected currency by primary key
        // count. If none match, the dataset has no pl or balance columns.
        for (DynamicObject row : bill.getDynamicObject("scenariosimulation").getDynamicObjectCollection("simulateentry")) {
            if (currency.getPkValue().equals(row.getDynamicObject("simulatecurrency").getPkValue())) {
                simulateExRates.add(row.getBigDecimal("simulateexrate"));
            }
        }
    }

    /**
     * 每个区间、方向一行：sectionIndex、inOrOut（in/out）、pl1..plN、balance1..balanceN（本位币）；orgIds 为 null 时不限组织。
     */
    public DataSet analysis(Object currencyId, List<Long> orgIds) {
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(bill.getDynamicObject("subjectsystem").getPkValue(), "mrm_subject_system");
        ExRateGapAnalysisModel gapAnalysisModel = new ExRateGapAnalysisModel(bill.getDynamicObject("forexquote"),
                bill.getDynamicObject("currentanalysisobj"), subjectSystem, bill.getDynamicObject("sectioncfg"), baseCurrency);
        gapAnalysisModel.analysis(APP_ID, currencyId);
        // Titles are taken only after the gap model has run, so getTitles returns null until
        // analysis is called.
        titles = gapAnalysisModel.getTitles();
        ForexConvertService convertService = new ForexConvertService(bill.getDynamicObject("forexquote"), baseCurrency);
        // Today's rate is the base-currency value of one unit of the selected currency. Every pl
        // column uses it as its reference.
        BigDecimal currentExRate = convertService.convert(BigDecimal.ONE, currency, new Date());
        convertService.checkTipPairs();
        // 区间序号_方向 -> 敞口（外币）
        Map<String, BigDecimal> gapAmounts = new TreeMap<>();
        for (DynamicObject detail : gapAnalysisModel.getGapAnalysisDetails().values()) {
            // A null orgIds keeps every detail. Otherwise only details whose org id is in the list
            // are summed.
            if (orgIds == null || orgIds.contains(detail.getDynamicObject("org").getLong("id"))) {
                // The key joins section index and direction, so a section's inflows and outflows
                // stay separate sums. The direction must contain no underscore, because the key is
                // split on it below.
                gapAmounts.merge(detail.getInt("sectionindex") + "_" + detail.getString("inorout"), detail.getBigDecimal("gapamount"), BigDecimal::add);
            }
        }
        int count = simulateExRates.size();
        // With two rates the columns are sectionIndex, inOrOut, pl1, pl2, balance1, balance2, so
        // pl k is at 1+k and balance k is at 1+count+k.
        String[] fields = new String[2 + 2 * count];
        fields[0] = "sectionIndex";
        fields[1] = "inOrOut";
        for (int k = 1; k <= count; k++) {
            fields[1 + k] = "pl" + k;
            fields[1 + count + k] = "balance" + k;
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> entry : gapAmounts.entrySet()) {
            String[] key = entry.getKey().split("_");
            Object[] row = new Object[fields.length];
            row[0] = Integer.valueOf(key[0]);
            row[1] = key[1];
            for (int k = 1; k <= count; k++) {
                BigDecimal simulateExRate = simulateExRates.get(k - 1);
                // Example: an exposure of -100, a simulated rate of 7.2 and today's rate of 7.0
                // give pl -20 and balance -720.
                row[1 + k] = entry.getValue().multiply(simulateExRate.subtract(currentExRate));
                row[1 + count + k] = entry.getValue().multiply(simulateExRate);
            }
            rows.add(row);
        }
        return Algo.create(getClass().getName()).createDataSet(fields, rows);
    }

    public String[] getTitles() {
        return titles;
    }
}
