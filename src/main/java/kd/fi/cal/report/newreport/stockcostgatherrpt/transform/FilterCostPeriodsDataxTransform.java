/*
 * Groups the distributed rows by material and passes each material's rows, together with the input
 * row meta and the report parameter, to FilterCostPeriodsReduceFunction. The output of that
 * function replaces the input, and this class only wires the grouping to it.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockcostgatherrpt.function.FilterCostPeriodsReduceFunction;

/**
 * 按物料分组过滤成本期间数据
 */
public class FilterCostPeriodsDataxTransform implements IDataXTransform {

    private StockCostGatherRptParam stockCostGatherRptParam;

    public FilterCostPeriodsDataxTransform(StockCostGatherRptParam stockCostGatherRptParam) {
        this.stockCostGatherRptParam = stockCostGatherRptParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.groupBy(new String[]{"material"}).reduceGroup(new FilterCostPeriodsReduceFunction(srcData.getRowMeta(), stockCostGatherRptParam));
        return srcData;
    }
}
