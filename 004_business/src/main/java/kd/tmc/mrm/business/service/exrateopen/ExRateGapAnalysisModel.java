package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 汇率敞口分析模型
 */
public class ExRateGapAnalysisModel {

    private static final String TODO = "Exchange-rate exposure analysis works end to end";

    public ExRateGapAnalysisModel(DynamicObject forexQuote, DynamicObject analysisObj, DynamicObject subjectSystem,
                                  DynamicObject sectionCfg, DynamicObject reportCurrency) {
    }

    public void analysis(String appId) {
        throw new UnsupportedOperationException(TODO);
    }

    public void analysis(String appId, Object currencyId) {
        throw new UnsupportedOperationException(TODO);
    }

    public Set<String> getTipPairs() {
        throw new UnsupportedOperationException(TODO);
    }

    public String[] getTitles() {
        throw new UnsupportedOperationException(TODO);
    }

    public Map<String, BigDecimal[]> getResultData() {
        throw new UnsupportedOperationException(TODO);
    }

    public Map<Long, List<String>> getSubSubjectsMap() {
        throw new UnsupportedOperationException(TODO);
    }

    public Map<Object, DynamicObject> getGapAnalysisDetails() {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean queryResult(Set<Long> currencyIds, List<Long> orgIds, Object billId) {
        throw new UnsupportedOperationException(TODO);
    }
}
