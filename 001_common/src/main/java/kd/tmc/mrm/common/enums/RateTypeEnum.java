/*
 * Lists the three rate kinds, each pairing a display label loaded in the current language with the
 * short code stored in data; the static getName turns a stored code back into that label.
 */
package kd.tmc.mrm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 利率类型
 */
public enum RateTypeEnum {
    FIXED(new MultiLangEnumBridge("固定利率","RateTypeEnum_1","tmc-mrm-common"),"fixed"),//固定利率
    FLOAT(new MultiLangEnumBridge("浮动利率","RateTypeEnum_2","tmc-mrm-common"),"float"),//浮动利率
    AGREE(new MultiLangEnumBridge("协议利率","RateTypeEnum_3","tmc-mrm-common"),"agree");// 协议利率

    private RateTypeEnum(MultiLangEnumBridge name, String value){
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
     * Scans every constant without stopping early; an unknown or null code matches nothing and
     * yields null.
     */
    public static String getName(String value){
        String name =null;
        for(RateTypeEnum status : values()) {
            if (status.getValue().equals(value)) {
                name = status.getName();
            }
        }
        return name;
    }
}
