/*
 * Says how a draft fetch was started, either as a manual run or as an update of existing draft
 * data, each with a localized label and a stored code.
 */
package kd.tmc.mrm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 底稿取数执行方式
 */
public enum ExecTypeEnum {
    MANUAL(new MultiLangEnumBridge("手工执行取数","ExecTypeEnum_1","tmc-mrm-common"),"manual"),
    UPDATE(new MultiLangEnumBridge("更新底稿数据","ExecTypeEnum_2","tmc-mrm-common"),"update");

    private ExecTypeEnum(MultiLangEnumBridge name, String value){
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
