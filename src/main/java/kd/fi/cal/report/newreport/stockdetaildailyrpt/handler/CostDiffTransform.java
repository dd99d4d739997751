/*
 * Runs CostDiffReduceFunc over the data with the current row meta and the standard-cost difference
 * bill name. The last two arguments are passed as null. The report parameter is accepted but not
 * kept.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CostDiffReduceFunc;

/**
 * 标准成本差异单分录：按差异方向写入本期收入或本期发出金额
 */
public class CostDiffTransform implements IDataXTransform {

    private String costDiffName;

    public CostDiffTransform(String costDiffName, StockDetailDailyRptParam param) {
        this.costDiffName = costDiffName;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        return srcData.reduceGroup(new CostDiffReduceFunc(srcData.getRowMeta(), costDiffName, null, null));
    }
}
