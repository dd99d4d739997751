/*
 * Applies the filter expression of QtyAmountFilterDataxTransform, built from the same parameter,
 * to the DataSet produced after period grouping. The set is returned unchanged when there is no
 * condition.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * 按期间汇总后，按数量、金额显示条件过滤（条件同 QtyAmountFilterDataxTransform）
 */
public class QtyAmountFilterGroupByPeriodDataTransform implements IDataTransform {

    private StockGatherSumReportParam reportParam;

    private ReportDataCtx ctx;

    public QtyAmountFilterGroupByPeriodDataTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        String filter = QtyAmountFilterDataxTransform.getFilter(reportParam);
        return filter == null ? dataSet : dataSet.filter(filter);
    }
}
