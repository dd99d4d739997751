// Stand-in for the platform's balance condition: the source-bill filter of an update rule (stubs/, not the real platform).
package kd.bos.metadata.balance.policy;

import kd.bos.entity.filter.FilterCondition;

public class BalanceCondition {

    private final FilterCondition filterCondition;

    public BalanceCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
}
