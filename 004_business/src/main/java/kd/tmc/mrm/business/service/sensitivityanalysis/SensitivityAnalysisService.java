/*
 * Computes, for one scenario, the interest effect of each gap detail entry whose gap date falls in
 * the evaluation window. Gap details and sensitivity details are walked in parallel by index. Each
 * kept entry's amount is converted, and its base rate and rate change come from the scenario
 * service. A sensitivity entry is then appended with copied gap fields plus before, after and
 * change amounts. Currency pairs reported by the converter are added to the caller's tipPairs.
 */
package kd.tmc.mrm.business.service.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.mrm.business.service.ForexConvertService;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;

/**
 * 利率敏感性分析服务
 */
public class SensitivityAnalysisService {

    // 从缺口明细分录照抄的字段
    private static final String[] COPIED_KEYS = {"draftdata", "datatype", "entrycurrency", "capcashflowno", "date", "nextdate", "amount", "ruledesc", "gapdate"};

    private static final BigDecimal DAYS_OF_YEAR = BigDecimal.valueOf(365);

    /**
     * 按一个情景填写敏感性明细：每条明细记下情景，缺口日期在 [底稿日, 评估截止日)（isContains 时含截止日）内的缺口明细分录生成一行，
     * 缺口金额折算为报告币种（货币对未设报价方式时记入 tipPairs），利息收支 = 缺口金额 × 利率% × 缺口日期至评估截止日的天数 / 365：
     * 变动前取基准利率，变动后加上情景的利率变动。利息变动类情景没有基准利率，变动前为 0，变动后即利息变动值。
     *
     * @return 本情景没有生成任何分录时为 true
     */
    public static boolean analysis(Set<String> tipPairs, Date draftDate, Date evaluateEndDate, boolean isContains,
                                   DynamicObject[] gapAnalysisDetails, DynamicObject[] senAnalysisDetails,
                                   ScenarioSimulationService scenarioSimulationService, long scenarioId, String scenarioType,
                                   DynamicObject reportCurrency, DynamicObject forexQuote) {
        boolean isInterestChange = ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenarioType);
        ForexConvertService convertService = new ForexConvertService(forexQuote, reportCurrency);
        boolean isEmpty = true;
        // senAnalysisDetails must have a detail for every gap detail index. Each one is stamped
        // with the scenario even if it gets no entries.
        for (int i = 0; i < gapAnalysisDetails.length; i++) {
            senAnalysisDetails[i].set("scenariosimulationf7", scenarioId);
            DynamicObjectCollection entries = senAnalysisDetails[i].getDynamicObjectCollection("entryentity");
            for (DynamicObject gapEntry : gapAnalysisDetails[i].getDynamicObjectCollection("entryentity")) {
                Date gapDate = gapEntry.getDate("gapdate");
                // Example: with a draft date of 1 Jan and an end date of 31 Mar, 1 Jan is kept and
                // 31 Mar is kept only when isContains. A null date, 31 Dec and 1 Apr are all
                // skipped.
                if (gapDate == null || gapDate.before(draftDate) || gapDate.after(evaluateEndDate) || (!isContains && gapDate.equals(evaluateEndDate))) {
                    continue;
                }
                // Converts from the detail's currency to the report currency at the draft date. A
                // null result skips the entry.
                BigDecimal gapAmount = convertService.convert(gapEntry.getBigDecimal("gapamount"), gapAnalysisDetails[i].getDynamicObject("currency"), draftDate);
                if (gapAmount == null) {
                    continue;
                }
                BigDecimal baseRate = isInterestChange ? BigDecimal.ZERO : scenarioSimulationService.getBaseRate(gapDate);
                BigDecimal afterRate = baseRate.add(scenarioSimulationService.getRateChange(gapEntry.getDynamicObject("draftdata"), gapDate));
                // The day count rounds the millisecond difference to the nearest whole day.
                BigDecimal days = BigDecimal.valueOf(Math.round((evaluateEndDate.getTime() - gapDate.getTime()) / 86400000.0));
                BigDecimal beforeAmount = interest(gapAmount, baseRate, days);
                BigDecimal afterAmount = interest(gapAmount, afterRate, days);
                DynamicObject entry = entries.addNew();
                for (String key : COPIED_KEYS) {
                    entry.set(key, gapEntry.get(key));
                }
                entry.set("gapamount", gapAmount);
                entry.set("beforeamount", beforeAmount);
                entry.set("afteramount", afterAmount);
                entry.set("changeamt", afterAmount.subtract(beforeAmount));
                isEmpty = false;
            }
        }
        tipPairs.addAll(convertService.getTipPairs());
        return isEmpty;
    }

    private static BigDecimal interest(BigDecimal amount, BigDecimal rate, BigDecimal days) {
        // Rate is in percent, hence 36500. Example: 1,000,000 at 2.5 over 73 days gives 1,000,000
        // × 2.5 × 73 / 36500 = 5000.00. A +0.25 change gives 5500.00 and changeamt 500.00.
        return amount.multiply(rate).multiply(days).divide(DAYS_OF_YEAR.movePointRight(2), 2, RoundingMode.HALF_UP);
    }
}
