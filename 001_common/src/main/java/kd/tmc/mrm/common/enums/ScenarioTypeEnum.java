/*
 * Lists the scenario types for simulation; interest change is the only one. Its stored code is the
 * digit string "1", not a word.
 */
package kd.tmc.mrm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 情景类型
 */
public enum ScenarioTypeEnum {
    INTEREST_CHANGE(new MultiLangEnumBridge("利息变动","ScenarioTypeEnum_1","tmc-mrm-common"),"1");

    private ScenarioTypeEnum(MultiLangEnumBridge name, String value){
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
