/*
 * Removes every column whose name contains "standardamount" or "actualamount" from the data set.
 * It keeps the remaining non-empty column names in their original order.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class AddHasSumFieldClassDataxTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        String[] oldFieldNames = srcData.getRowMeta().getFieldNames();
        StringBuilder fieldNameSb = new StringBuilder();
        for (String oldFieldName : oldFieldNames) {
            if (StringUtils.isNotEmpty(oldFieldName) && !oldFieldName.contains("standardamount") && !oldFieldName.contains("actualamount")){
                fieldNameSb.append(oldFieldName);
                fieldNameSb.append(",");
            }
        }
        // Drops the trailing comma, so at least one column must pass the filter or the builder is
        // empty here.
        String fieldNameStr = fieldNameSb.substring(0, fieldNameSb.length() - 1);
        srcData = srcData.select(fieldNameStr.split(",") );
        return srcData;
    }
}
