// Stand-in for the platform's FilterCondition: the rows of a filter grid (stubs/, not the real platform).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    @Override
    public String toString() {
        return String.valueOf(filterRow);
    }
}
