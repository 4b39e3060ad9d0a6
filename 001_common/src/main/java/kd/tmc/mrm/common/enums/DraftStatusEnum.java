/*
 * Gives the state of a draft's data fetch, running or finished, as a localized label plus the code
 * kept in the draftstatus field.
 */
package kd.tmc.mrm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 底稿取数状态
 */
public enum DraftStatusEnum {
    RUNNING(new MultiLangEnumBridge("执行中","DraftStatusEnum_1","tmc-mrm-common"),"running"),
    /**
     * RateDraftHelper sets FINISH on a sample draft before filling it, and saves the draft only
     * after every row fetched without error.
     */
    FINISH(new MultiLangEnumBridge("已完成","DraftStatusEnum_2","tmc-mrm-common"),"finish");

    private DraftStatusEnum(MultiLangEnumBridge name, String value){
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
