/*
 * Groups the input rows on the given keys and passes each group to CostAdjustReduceFunc, together
 * with the cost adjustment name and the two field key sets supplied at construction. Only the
 * reduced dataset is returned; the input rows are not carried over alongside it.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CostAdjustReduceFunc;

public class CostAdjustTransform implements IDataXTransform {
    private String costAdjustName;
    private String[] group;
    private Set<String> periodInOutFieldKeySet;

    private Set<String> periodInQtyBakPeriodInAmountBakSet;

    public CostAdjustTransform(String costAdjustName, String[] group, Set<String> periodInOutFieldKeySet, Set<String>  periodInQtyBakPeriodInAmountBakSet){
        this.costAdjustName = costAdjustName;
        this.group = group;
        this.periodInOutFieldKeySet = periodInOutFieldKeySet;
        this.periodInQtyBakPeriodInAmountBakSet = periodInQtyBakPeriodInAmountBakSet;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DataSetX costAdjust = srcData.groupBy(group).reduceGroup(new CostAdjustReduceFunc(srcData.getRowMeta(), costAdjustName,periodInOutFieldKeySet,periodInQtyBakPeriodInAmountBakSet));
        return costAdjust;
    }
}
