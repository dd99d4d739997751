/*
 * Keeps only the rows that match the noStatisticalFilter expression and passes each of them
 * through DealOutBillReturnBackMapFunction. It then hands the data to
 * StockAgeReportUtil.transBillFilter together with a common filter built for the costrecord
 * entity, the shown key columns, the business types that do not update balance, and the
 * transaction end and interval start dates from the parameter.
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt.dataxtransform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailReportBplatParam;
import kd.fi.cal.report.newreport.stockagedetaillrpt.function.DealOutBillReturnBackMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

public class NoStatisticalFilterDataxTransform implements IDataXTransform {
    private static final String COSTRECORD = "costrecord";

    private StockAgeDetailReportBplatParam reportParam;

    private String noStatisticalFilter;
    private Set<Long> notUpdBalBizType;
    private ReportDataCtx ctx;

    public NoStatisticalFilterDataxTransform(StockAgeDetailReportBplatParam reportParam, Set<Long> notUpdBalBizType,ReportDataCtx ctx) {
        this.noStatisticalFilter = reportParam.getNoStatisticalFilter();
        this.reportParam = reportParam;
        this.notUpdBalBizType = notUpdBalBizType;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The row meta is read after filtering, so the map function is built against the dataset
        // it actually processes.
        srcData = srcData.filter(this.noStatisticalFilter);
        srcData = srcData.map(new DealOutBillReturnBackMapFunction(srcData.getRowMeta()));

        // The same noStatisticalFilter expression is also passed to transBillFilter below.
        QFilter commonFilter = StockAgeDetailBplatReportUtil.buildCommonFilter(COSTRECORD, reportParam);
        srcData = StockAgeReportUtil.transBillFilter(null, reportParam.getShowKeyColsSet(), srcData, commonFilter, notUpdBalBizType, noStatisticalFilter,this.ctx,reportParam.getTransEndDate(),reportParam.getTransIntervalStartDate(),null);
        return srcData;
    }
}
