/*
 * Holds the createtype codes of a cost adjustment bill; each constant keeps its stored code, which
 * getValue returns.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单的生成方式（createtype）
 */
public enum CostAdjustBilCreateTypeEnum {

    /** 标准成本变更生成 */
    STAND_CHANGE("C1"),

    /** 单据同步生成 */
    BILL_SYNC("E");

    private final String value;

    CostAdjustBilCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
