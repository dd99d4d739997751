/*
 * Keeps rows whose linetype is not 0, choosing the literal by column type: a string column is
 * compared with '0' and any other with 0. Without a linetype column the data set is returned
 * unchanged.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * 仅显示汇总行：去掉明细行（linetype 为 0）
 */
public class OnlyShowSumRowDataTransform implements IDataTransform {

    @Override
    public DataSet doTransform(DataSet dataSet) {
        int index = dataSet.getRowMeta().getFieldIndex("linetype", false);
        if (index < 0) {
            return dataSet;
        }
        boolean text = dataSet.getRowMeta().getField(index).getDataType() == DataType.StringType;
        return dataSet.filter(text ? "linetype <> '0'" : "linetype <> 0");
    }
}
