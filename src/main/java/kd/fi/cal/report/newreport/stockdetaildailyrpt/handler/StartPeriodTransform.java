/*
 * Groups the incoming rows by the given group fields and hands each group to
 * StartPeriodReduceGroupFunc, together with the source row meta, the show field and the report
 * parameter. The constructor only stores these values for doTransform.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.StartPeriodReduceGroupFunc;

/**
 * 按分组把期初记录合成一行期初余额，收发记录原样保留
 */
public class StartPeriodTransform implements IDataXTransform {

    private StockDetailDailyRptParam param;
    private String[] group;
    private String showField;

    public StartPeriodTransform(StockDetailDailyRptParam param, String[] group, String showField, ReportDataCtx ctx) {
        this.param = param;
        this.group = group;
        this.showField = showField;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The row meta is read from the source before grouping, so the reduce function works with
        // the same field layout as its input rows.
        return srcData.groupBy(group).reduceGroup(new StartPeriodReduceGroupFunc(srcData.getRowMeta(), showField, param));
    }
}
