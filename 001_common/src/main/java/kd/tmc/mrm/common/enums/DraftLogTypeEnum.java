/*
 * Names the risk type a draft log entry belongs to, interest rate or exchange rate, with a
 * localized label and a stored code for each.
 */
package kd.tmc.mrm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 底稿日志风险类型
 */
public enum DraftLogTypeEnum {
    INRATE(new MultiLangEnumBridge("利率风险","DraftLogTypeEnum_1","tmc-mrm-common"),"inrate"),
    EXRATE(new MultiLangEnumBridge("汇率风险","DraftLogTypeEnum_2","tmc-mrm-common"),"exrate");

    private DraftLogTypeEnum(MultiLangEnumBridge name, String value){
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

    /**
     * Both predicates call equals on the constant's own code, so a null argument returns false
     * instead of throwing.
     */
    public static boolean isInrate(String value){
        return INRATE.getValue().equals(value);
    }

    public static boolean isExrate(String value){
        return EXRATE.getValue().equals(value);
    }
}
