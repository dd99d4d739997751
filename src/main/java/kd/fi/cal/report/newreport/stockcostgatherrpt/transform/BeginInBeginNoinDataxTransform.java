/*
 * Maps every row of the distributed data set through BeginInBeginMapFunction, built from the input
 * row meta; the transform adds no logic of its own.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.function.BeginInBeginMapFunction;

/**
 * 处理期初调整入期初未入库
 */
public class BeginInBeginNoinDataxTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.map(new BeginInBeginMapFunction(srcData.getRowMeta()));
        return srcData;
    }
}
