// Stand-in for the platform's AbstractReportModel: the rows a report list shows (stubs/, not the real platform).
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportModel {

    private String pageId;
    private ReportQueryParam reportQueryParam;
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(ReportQueryParam reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }

    public int getRowCount() {
        return rows.size();
    }

    public DynamicObjectCollection getRowData(int start, int count) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = Math.min(from + Math.max(count, 0), rows.size());
        return new DynamicObjectCollection(rows.subList(from, to));
    }

    // stub-internal: the host puts the result rows of a query here
    public void setRowData(DynamicObjectCollection rows) {
        this.rows = rows == null ? new DynamicObjectCollection() : rows;
    }
}
