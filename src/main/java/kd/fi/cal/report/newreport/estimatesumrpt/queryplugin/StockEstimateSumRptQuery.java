/*
 * Same export gate as the sale query: a false result from checkExportQueryData yields null instead
 * of the inherited export's dataset.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.queryplugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;

public class StockEstimateSumRptQuery extends AbstractReportQuery {
	@Override
	public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
		boolean isExportQueryData = NewReportDataHelper.checkExportQueryData();
		if (!isExportQueryData) {
			return null;
		}
		return super.export(queryParam,selectedObj);
	}
}
