/*
 * Sorts the final report data set by the columns given to the constructor, with the first column
 * taking precedence.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * 结果数据排序
 */
public class FinalDataOrderTransform implements IDataTransform {

    private String[] order;

    public FinalDataOrderTransform(String[] order) {
        this.order = order;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        return srcData.orderBy(order);
    }
}
