/*
 * Converts one column to strings only when the source data set has a column of exactly that name;
 * otherwise it returns the data set untouched. This check guards ToCharFieldDataMapFunction, which
 * looks the column up by index and needs it to be present.
 */
package kd.fi.cal.report.newreport.base;

import kd.bos.algo.DataSet;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * @Description 基础资料字段转换为字符串类型
 **/
public class ToCharFieldDataTransform implements IDataTransform {

    private String toCharField;

    public ToCharFieldDataTransform(String toCharField) {
        this.toCharField = toCharField;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        String[] fieldNames = srcData.getRowMeta().getFieldNames();
        boolean isExitCharField = false;
        if (fieldNames != null && fieldNames.length > 0) {
            for (String fieldName : fieldNames) {
                if (!StringUtils.isEmpty(fieldName) && fieldName.equals(toCharField)) {
                    isExitCharField = true;
                    break;
                }
            }
        }
        if (isExitCharField) {
            ToCharFieldDataMapFunction mapFunction = new ToCharFieldDataMapFunction(srcData.getRowMeta(), toCharField);
            srcData = srcData.map(mapFunction);
        }
        return srcData;
    }
}
