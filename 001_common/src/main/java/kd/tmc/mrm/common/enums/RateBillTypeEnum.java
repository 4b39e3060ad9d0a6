/*
 * Lists the business bill types that feed interest-rate analysis, each mapping a localized label
 * to the entity number of its source bill. getValues collects every entity number.
 */
package kd.tmc.mrm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 利率业务单据类型：值为业务单据标识
 */
public enum RateBillTypeEnum {
    LOAN(new MultiLangEnumBridge("贷款","RateBillTypeEnum_1","tmc-mrm-common"),"cfm_loanbill"),
    DEPOSIT(new MultiLangEnumBridge("定期存款","RateBillTypeEnum_2","tmc-mrm-common"),"cim_deposit"),
    BANKBALANCE(new MultiLangEnumBridge("银行存款余额","RateBillTypeEnum_3","tmc-mrm-common"),"bei_bankbalance"),
    ACCOUNTBALANCE(new MultiLangEnumBridge("内部账户余额","RateBillTypeEnum_4","tmc-mrm-common"),"ifm_accountbalance");

    private RateBillTypeEnum(MultiLangEnumBridge name, String value){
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
     * Builds a new mutable list on each call, in declaration order: loan, deposit, bank balance,
     * then internal account balance. A caller that changes the list does not affect later calls.
     */
    public static List<String> getValues(){
        List<String> list = new ArrayList<>();
        for(RateBillTypeEnum type : values()) {
            list.add(type.getValue());
        }
        return list;
    }
}
