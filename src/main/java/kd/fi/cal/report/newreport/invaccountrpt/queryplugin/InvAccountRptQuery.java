/*
 * Export hook for the inventory account report: it exports the query data through the base class
 * only when the data helper's check allows it, and otherwise returns null.
 */
package kd.fi.cal.report.newreport.invaccountrpt.queryplugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;

public class InvAccountRptQuery extends AbstractReportQuery{

    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        boolean isExportQueryData = NewReportDataHelper.checkExportQueryData();
        if(!isExportQueryData) {
            return null;
        }
        return super.export(queryParam, selectedObj);
    }
}
