// Stand-in for the platform's FilterGrid: the common filter panel, its columns and condition (stubs/, not the real platform).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {

    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private FilterCondition condition = new FilterCondition();

    public FilterGrid(String key) {
        super(key);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        boolean initial = this.filterColumns.isEmpty();
        List<String> removed = new ArrayList<>();
        for (Map<String, Object> old : this.filterColumns) {
            if (!filterColumns.contains(old)) {
                removed.add((String) old.get("fieldName"));
            }
        }
        this.filterColumns = new ArrayList<>(filterColumns);
        if (initial) {
            return;
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("removedColumns", removed);
        record.put("columnCount", filterColumns.size());
        record(record, "setFilterColumns");
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition == null ? new FilterCondition() : condition;
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("condition", this.condition.getFilterRow());
        record(record, "setCondition");
    }

    public FilterGridState getFilterGridState() {
        FilterCondition copy = new FilterCondition();
        copy.getFilterRow().addAll(condition.getFilterRow());
        return new FilterGridState(copy);
    }

    // stub-internal: the condition the grid holds (what a query would take as the common filter)
    public FilterCondition getCondition() {
        return condition;
    }

    private void record(Map<String, Object> values, String action) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).record(action, getKey(), values);
        }
    }
}
