// Stand-in for the platform's balance field map policy: the field map items of an update rule (stubs/, not the real platform).
package kd.bos.metadata.balance.policy;

import java.util.ArrayList;
import java.util.List;

public class FieldMapPolicy {

    private final List<BalanceFieldMapItem> balanceFieldMapItems = new ArrayList<>();

    public List<BalanceFieldMapItem> getBalanceFieldMapItems() {
        return balanceFieldMapItems;
    }
}
