// Stand-in for the platform's ReportListModel: the model behind a report's result list (stubs/, not the real platform).
package kd.bos.mvc.report;

import kd.bos.report.AbstractReportModel;

public class ReportListModel extends AbstractReportModel {
}
