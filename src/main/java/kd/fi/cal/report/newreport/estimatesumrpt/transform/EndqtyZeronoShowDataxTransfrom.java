/*
 * Drops rows whose given quantity field equals zero when the hide-zero option is on; otherwise it
 * passes the data through unchanged.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * goal:不显示期末结存数量为0的记录
 **/

public class EndqtyZeronoShowDataxTransfrom implements IDataXTransform {

    private boolean endqtyzeronoshow;
    private String fieldName;

    public EndqtyZeronoShowDataxTransfrom(boolean endqtyzeronoshow, String fieldName) {
        this.endqtyzeronoshow = endqtyzeronoshow;
        this.fieldName = fieldName;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // With the option off or no field name given, no filter is added.
        if (endqtyzeronoshow && !StringUtils.isEmpty(fieldName)) {
            // The condition is built as a QFilter and applied in its string form.
            QFilter qtyFilter = new QFilter(fieldName, "!=", 0);
            srcData = srcData.filter(qtyFilter.toString());
        }
        return srcData;
    }
}
