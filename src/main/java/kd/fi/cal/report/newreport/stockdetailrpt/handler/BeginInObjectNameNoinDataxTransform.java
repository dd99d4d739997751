/*
 * Rewrites each row through BeginInObjectNameMapFunction, passing it the key set given at
 * construction. The row metadata is read from the incoming dataset, so the mapper sees whatever
 * columns earlier steps produced.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.BeginInObjectNameMapFunction;

public class BeginInObjectNameNoinDataxTransform implements IDataXTransform {

    private Set<String>  periodInQtyBakPeriodInAmountBakSet;
    public BeginInObjectNameNoinDataxTransform(Set<String>  periodInQtyBakPeriodInAmountBakSet){
        this.periodInQtyBakPeriodInAmountBakSet = periodInQtyBakPeriodInAmountBakSet;
    }


    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.map(new BeginInObjectNameMapFunction(srcData.getRowMeta(),periodInQtyBakPeriodInAmountBakSet));
        return srcData;
    }
}
