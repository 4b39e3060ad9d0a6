/*
 * Lists the amount units a figure can be shown in. Each unit pairs a localized label with its
 * multiplier, written as a decimal string, and a static lookup turns a multiplier back into its
 * label.
 */
package kd.tmc.mrm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 金额单位：值为换算倍数
 */
public enum AmtUnitEnum {
    /**
     * The value is how many yuan one unit stands for. For example, THOUSAND's "1000" means an
     * amount of 3 in this unit equals 3000 YUAN.
     */
    YUAN(new MultiLangEnumBridge("元","AmtUnitEnum_1","tmc-mrm-common"),"1"),
    THOUSAND(new MultiLangEnumBridge("千元","AmtUnitEnum_2","tmc-mrm-common"),"1000"),
    TEN_THOUSAND(new MultiLangEnumBridge("万元","AmtUnitEnum_3","tmc-mrm-common"),"10000"),
    MILLION(new MultiLangEnumBridge("百万元","AmtUnitEnum_4","tmc-mrm-common"),"1000000"),
    HUNDRED_MILLION(new MultiLangEnumBridge("亿元","AmtUnitEnum_5","tmc-mrm-common"),"100000000");

    private AmtUnitEnum(MultiLangEnumBridge name, String value){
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
     * Scans values() in declaration order and matches with String.equals on the stored string. So
     * "1000.0", an unknown multiplier or a null argument all fall through and return null.
     */
    public static String getName(String value){
        for(AmtUnitEnum unit : values()) {
            if (unit.getValue().equals(value)) {
                return unit.getName();
            }
        }
        return null;
    }
}
