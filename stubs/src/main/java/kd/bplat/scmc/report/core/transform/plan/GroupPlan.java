// Stand-in for the report framework's group plan: group by key columns, sum quantity columns (stubs/, not the real platform).
package kd.bplat.scmc.report.core.transform.plan;

import java.util.Set;

public class GroupPlan {

    private final Set<String> keyCols;
    private final Set<String> qtyCols;

    public GroupPlan(Set<String> keyCols, Set<String> qtyCols) {
        this.keyCols = keyCols;
        this.qtyCols = qtyCols;
    }

    public Set<String> getKeyCols() {
        return keyCols;
    }

    public Set<String> getQtyCols() {
        return qtyCols;
    }
}
