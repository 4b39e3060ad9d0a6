/*
 * Lists the outcome texts of a sensitivity analysis: interest income, interest expense, net
 * interest income and net interest expense, each going up or down. Each constant pairs a localized
 * label with a short code.
 */
package kd.tmc.mrm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 敏感性分析结果描述
 */
public enum SensitivityAnalysisDescEnum {
    /**
     * Codes follow one pattern. "in" or "out" names income or expense, a "net_" prefix marks the
     * netted figures, and "up" or "down" gives the direction of the change.
     */
    INTEREST_IN_UP(new MultiLangEnumBridge("利息收入增加","SensitivityAnalysisDescEnum_1","tmc-mrm-common"),"in_up"),
    INTEREST_IN_DOWN(new MultiLangEnumBridge("利息收入减少","SensitivityAnalysisDescEnum_2","tmc-mrm-common"),"in_down"),
    INTEREST_OUT_UP(new MultiLangEnumBridge("利息支出增加","SensitivityAnalysisDescEnum_3","tmc-mrm-common"),"out_up"),
    INTEREST_OUT_DOWN(new MultiLangEnumBridge("利息支出减少","SensitivityAnalysisDescEnum_4","tmc-mrm-common"),"out_down"),
    INTEREST_NET_IN_UP(new MultiLangEnumBridge("净利息收入增加","SensitivityAnalysisDescEnum_5","tmc-mrm-common"),"net_in_up"),
    INTEREST_NET_IN_DOWN(new MultiLangEnumBridge("净利息收入减少","SensitivityAnalysisDescEnum_6","tmc-mrm-common"),"net_in_down"),
    INTEREST_NET_OUT_UP(new MultiLangEnumBridge("净利息支出增加","SensitivityAnalysisDescEnum_7","tmc-mrm-common"),"net_out_up"),
    INTEREST_NET_OUT_DOWN(new MultiLangEnumBridge("净利息支出减少","SensitivityAnalysisDescEnum_8","tmc-mrm-common"),"net_out_down");

    private SensitivityAnalysisDescEnum(MultiLangEnumBridge name, String value){
        this.name = name;
        this.value = value;
    }

    private MultiLangEnumBridge name;

    private String value;

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
