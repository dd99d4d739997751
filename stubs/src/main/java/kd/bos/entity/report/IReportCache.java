// Stand-in for the platform's report cache: keeps the query parameter of a report page (stubs/, not the real platform).
package kd.bos.entity.report;

public interface IReportCache {

    void setReportQueryParam(String pageId, ReportQueryParam queryParam);
}
