// Stand-in for the platform's balance field map item: a source-bill field feeding a balance field (stubs/, not the real platform).
package kd.bos.metadata.balance.policy;

public class BalanceFieldMapItem {

    private final String sourceField;
    private final String targetField;

    public BalanceFieldMapItem(String sourceField, String targetField) {
        this.sourceField = sourceField;
        this.targetField = targetField;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getTargetField() {
        return targetField;
    }
}
