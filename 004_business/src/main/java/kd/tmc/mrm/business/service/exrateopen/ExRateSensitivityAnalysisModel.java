package kd.tmc.mrm.business.service.exrateopen;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * 汇率敏感性分析模型
 */
public class ExRateSensitivityAnalysisModel {

    private static final String TODO = "Exchange-rate sensitivity pages and report work end to end";

    public ExRateSensitivityAnalysisModel(Object srcBillId, Object currencyId) {
    }

    public DataSet analysis(Object currencyId, List<Long> orgIds) {
        throw new UnsupportedOperationException(TODO);
    }

    public String[] getTitles() {
        throw new UnsupportedOperationException(TODO);
    }
}
