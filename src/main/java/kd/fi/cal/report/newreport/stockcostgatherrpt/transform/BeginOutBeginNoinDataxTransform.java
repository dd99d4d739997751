/*
 * Maps every row of the distributed data set through BeginOutBeginMapFunction, built from the
 * input row meta; the transform adds no logic of its own.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.function.BeginOutBeginMapFunction;

/**
 * 处理期初调整出期初未出库
 */
public class BeginOutBeginNoinDataxTransform implements IDataXTransform {
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.map(new BeginOutBeginMapFunction(srcData.getRowMeta()));
        return srcData;
    }
}
