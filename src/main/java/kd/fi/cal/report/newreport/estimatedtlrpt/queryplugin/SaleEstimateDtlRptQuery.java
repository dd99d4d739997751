/*
 * Gates report export: when NewReportDataHelper.checkExportQueryData() is false, export returns
 * null and the parent export never runs; otherwise it delegates with the same arguments.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.queryplugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;

/**
 * 销售出库&暂估明细表查询插件
 *
 */
public class SaleEstimateDtlRptQuery extends AbstractReportQuery {

    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        boolean isExportQueryData = NewReportDataHelper.checkExportQueryData();
        if (!isExportQueryData) {
            return null;
        }
        return super.export(queryParam,selectedObj);
    }
}
