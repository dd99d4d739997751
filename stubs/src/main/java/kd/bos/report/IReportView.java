// Stand-in for the platform's IReportView: a report form, with its query parameter and result list (stubs/, not the real platform).
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {

    ReportQueryParam getQueryParam();

    ReportList getReportList();
}
