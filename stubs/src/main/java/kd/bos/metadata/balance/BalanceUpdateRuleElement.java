// Stand-in for the platform's balance update rule: how one source bill updates a balance entity (stubs/, not the real platform).
package kd.bos.metadata.balance;

import kd.bos.metadata.balance.policy.DataFilterPolicy;
import kd.bos.metadata.balance.policy.FieldMapPolicy;

public class BalanceUpdateRuleElement {

    private String custStatus;
    private String periodQtyType;
    private String sourceEntityNumber;
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();
    private DataFilterPolicy dfPolicy;

    public String getCustStatus() {
        return custStatus;
    }

    public void setCustStatus(String custStatus) {
        this.custStatus = custStatus;
    }

    public String getPeriodQtyType() {
        return periodQtyType;
    }

    public void setPeriodQtyType(String periodQtyType) {
        this.periodQtyType = periodQtyType;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public DataFilterPolicy getDfPolicy() {
        return dfPolicy;
    }

    public void setDfPolicy(DataFilterPolicy dfPolicy) {
        this.dfPolicy = dfPolicy;
    }
}
