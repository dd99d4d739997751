/*
 * Maps the difftype of a cost adjustment bill to its stored code, read back through getValue.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单的差异类型（difftype）
 */
public enum CostAdjustBillDiffTypeEnum {

    /** 实际成本调整 */
    ACT_COST("B");

    private final String value;

    CostAdjustBillDiffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
