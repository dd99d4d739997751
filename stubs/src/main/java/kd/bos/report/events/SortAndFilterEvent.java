// Stand-in for the platform's SortAndFilterEvent: whether a report column offers a header filter (stubs/, not the real platform).
package kd.bos.report.events;

public class SortAndFilterEvent {

    private final String columnName;
    private boolean filter;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
