// Stand-in for the platform's FilterGridState: the condition a filter grid holds (stubs/, not the real platform).
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGridState {

    private final FilterCondition filterCondition;

    public FilterGridState(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
}
