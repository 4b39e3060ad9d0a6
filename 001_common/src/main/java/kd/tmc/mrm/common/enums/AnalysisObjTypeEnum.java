/*
 * Names the two kinds of analysis object, current business and forecast business, each pairing a
 * localized label with the code stored on the record.
 */
package kd.tmc.mrm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 分析对象类型
 */
public enum AnalysisObjTypeEnum {
    CURRENT(new MultiLangEnumBridge("当前业务","AnalysisObjTypeEnum_1","tmc-mrm-common"),"current"),
    /**
     * FUTURE's code is what AnalysisObjEdit writes into objtype when the form opens with forecast
     * draft data.
     */
    FUTURE(new MultiLangEnumBridge("预测业务","AnalysisObjTypeEnum_2","tmc-mrm-common"),"future");

    private AnalysisObjTypeEnum(MultiLangEnumBridge name, String value){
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
