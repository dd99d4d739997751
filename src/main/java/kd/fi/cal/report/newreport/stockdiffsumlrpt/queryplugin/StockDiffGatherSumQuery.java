/*
 * Report query whose export returns no data set unless NewReportDataHelper.checkExportQueryData()
 * returns true; otherwise the template's export runs.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.queryplugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;

public class StockDiffGatherSumQuery extends AbstractReportQuery {
    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        boolean isExportQueryData = NewReportDataHelper.checkExportQueryData();
        if(!isExportQueryData) {
            // Returning null skips the template export entirely.
            return null;
        }
        return super.export(queryParam, selectedObj);
    }
}
