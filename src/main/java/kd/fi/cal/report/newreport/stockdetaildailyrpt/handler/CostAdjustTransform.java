/*
 * Runs CostAdjustReduceFunc over the data with the current row meta and the cost adjustment bill
 * name. The last two arguments are passed as null. The report parameter is accepted but not kept.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CostAdjustReduceFunc;

/**
 * 成本调整单分录：按调整方向写入本期收入或本期发出金额
 */
public class CostAdjustTransform implements IDataXTransform {

    private String costAdjustName;

    public CostAdjustTransform(String costAdjustName, StockDetailDailyRptParam param) {
        this.costAdjustName = costAdjustName;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        return srcData.reduceGroup(new CostAdjustReduceFunc(srcData.getRowMeta(), costAdjustName, null, null));
    }
}
