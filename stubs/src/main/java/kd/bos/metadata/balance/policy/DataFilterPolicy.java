// Stand-in for the platform's balance data filter policy: holds the rule's balance condition (stubs/, not the real platform).
package kd.bos.metadata.balance.policy;

public class DataFilterPolicy {

    private final BalanceCondition balanceCondition;

    public DataFilterPolicy(BalanceCondition balanceCondition) {
        this.balanceCondition = balanceCondition;
    }

    public BalanceCondition getBalanceCondition() {
        return balanceCondition;
    }
}
