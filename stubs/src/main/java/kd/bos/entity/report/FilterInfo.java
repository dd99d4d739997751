// Stand-in for the platform's report filter: the named filter items of a report form plus its list (head) filters (stubs/, not the real platform).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Typed getters read the first item of that name; a missing item gives null, false or 0. */
public class FilterInfo {

    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<QFilter> headFilters = new ArrayList<>();
    private List<QFilter> commonFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    /** Sets the value of the item of that name, adding the item when there is none. */
    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "=");
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        FilterItemInfo item = getFilterItem(propName);
        if (item != null) {
            item.setValue(value);
        } else {
            filterItems.add(new FilterItemInfo(propName, value, compareType));
        }
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getString();
    }

    public boolean getBoolean(String propName) {
        return FilterItemInfo.toBoolean(getValue(propName));
    }

    public int getInt(String propName) {
        return FilterItemInfo.toInt(getValue(propName));
    }

    public Date getDate(String propName) {
        return FilterItemInfo.toDate(getValue(propName));
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }

    /** Filters set on the report list's columns, in report-column terms. */
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    // stub-internal: the conditions of the form's filter grid (commonfs), in report-column terms
    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    /** A copy whose items and head filters can be changed without touching this one. */
    @Override
    public FilterInfo clone() {
        FilterInfo copy = new FilterInfo();
        for (FilterItemInfo item : filterItems) {
            copy.filterItems.add(new FilterItemInfo(item.getPropName(), item.getValue(), item.getCompareType()));
        }
        for (QFilter f : headFilters) {
            copy.headFilters.add(f.copy());
        }
        for (QFilter f : commonFilters) {
            copy.commonFilters.add(f.copy());
        }
        return copy;
    }
}
