package kd.tmc.mrm.business.service.rateopen;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 利率重定价缺口分析模型
 */
public class GapAnalysisModel {

    private static final String TODO = "Interest-rate repricing gap analysis works end to end";

    public GapAnalysisModel(DynamicObject bill, DynamicObject analysisObj, DynamicObject subjectSystem, String appId) {
    }

    public void analysis() {
        throw new UnsupportedOperationException(TODO);
    }

    public Map<Object, DynamicObject> getGapAnalysisDetails() {
        throw new UnsupportedOperationException(TODO);
    }

    public String[] getTitles() {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean queryResult(DynamicObject bill, String appId) {
        throw new UnsupportedOperationException(TODO);
    }

    public Map<String, BigDecimal[]> getResultData() {
        throw new UnsupportedOperationException(TODO);
    }

    public Map<Long, List<String>> getSubSubjectsMap() {
        throw new UnsupportedOperationException(TODO);
    }
}
