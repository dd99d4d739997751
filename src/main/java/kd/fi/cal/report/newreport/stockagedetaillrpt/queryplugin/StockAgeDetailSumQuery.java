/*
 * Lets the stock age detail summary export go ahead only when
 * NewReportDataHelper.checkExportQueryData returns true. Otherwise export returns null and the
 * inherited AbstractReportQuery export is never reached.
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt.queryplugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;

/**
 * 库存账龄分析表（明细汇总）
 *
 */
public class StockAgeDetailSumQuery extends AbstractReportQuery {

    /**
     * Does no setup of its own, so all query behaviour comes from AbstractReportQuery.
     */
    public StockAgeDetailSumQuery() {
    }

    /**
     * 导出工作集
     */
    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        // The check takes no arguments, so the outcome does not depend on queryParam or
        // selectedObj.
        boolean isExportQueryData = NewReportDataHelper.checkExportQueryData();
        if (!isExportQueryData) {
            // A null result means no DataSet is built for the export.
            return null;
        }
        // Both arguments pass through unchanged to the inherited export.
        return super.export(queryParam, selectedObj);
    }
}
