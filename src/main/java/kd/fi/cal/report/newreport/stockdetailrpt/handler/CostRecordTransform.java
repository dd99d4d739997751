/*
 * Reduces each group of cost record rows with CostRecordReduceFunc, using the period in/out field
 * keys. When a non-joining summary range is configured, it then filters the reduced rows through
 * NoInOutCostRecordFilterFunction with the business type id set and that range. With an empty or
 * null range the reduced rows are returned unfiltered.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.NoInOutCostRecordFilterFunction;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CostRecordReduceFunc;

public class CostRecordTransform implements IDataXTransform {

    private StockDetailRptParam stockDetailParam;

    private String[] group;

    public CostRecordTransform(ReportDataCtx ctx, StockDetailRptParam stockDetailParam,String[] group){
        this.stockDetailParam = stockDetailParam;
        this.group =group;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DataSetX costRecord = srcData.groupBy(group).reduceGroup(new CostRecordReduceFunc(srcData.getRowMeta(),stockDetailParam.getPeriodInOutFieldKeySet(),stockDetailParam.getPeriodInQtyBakPeriodInAmountBakSet()));
        String mulnojoinsumrange =stockDetailParam.getMulnojoinsumrange();
        if(StringUtils.isNotEmpty(mulnojoinsumrange)){
            // The filter is built from the reduced dataset's row metadata, because the reducer's
            // output layout is what it reads.
            costRecord = costRecord.filter(new NoInOutCostRecordFilterFunction(costRecord.getRowMeta(),stockDetailParam.getMulnosumbiztypeIdSet(),stockDetailParam.getMulnojoinsumrange()));
        }
        return costRecord;
    }
}
