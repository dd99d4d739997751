/*
 * Maps the valuation type of a cost account to the code stored in accounttype; getValue returns
 * that code.
 */
package kd.fi.cal.common.enums;

/**
 * 成本账簿的计价类型（accounttype）
 */
public enum AccountTypeEnum {

    /** 标准成本 */
    STANDARDCOST("D");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
