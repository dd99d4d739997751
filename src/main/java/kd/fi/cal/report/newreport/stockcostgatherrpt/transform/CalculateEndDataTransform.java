/*
 * Recomputes end_qty and end_amount as opening plus received minus sent. It then adds a _price
 * column for every X_qty column that has a matching X_amount column. Existing end and price
 * columns are left out of the first select, so the recomputed columns replace them rather than
 * duplicate them.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 期末 = 期初 + 收入 - 发出；每对数量、金额列算出单价（数量为 0 时单价为 0）
 */
public class CalculateEndDataTransform implements IDataXTransform {

    /**
     * The context is not used.
     */
    public CalculateEndDataTransform(ReportDataCtx ctx) {
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<String> fieldNames = Arrays.asList(srcData.getRowMeta().getFieldNames());
        List<String> selects = new ArrayList<>(fieldNames.size() + 16);
        for (String field : fieldNames) {
            if (!"end_qty".equals(field) && !"end_amount".equals(field) && !field.endsWith("_price")) {
                selects.add(field);
            }
        }
        selects.add("bgn_qty + rec_qty - sed_qty as end_qty");
        selects.add("bgn_amount + rec_amount - sed_amount as end_amount");
        srcData = srcData.select(selects.toArray(new String[0]));
        // The price pass reads the meta produced by the first select, so end_qty and end_amount
        // already exist and also get end_price.
        List<String> priceSelects = new ArrayList<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
        for (String field : srcData.getRowMeta().getFieldNames()) {
            if (field.endsWith("_qty")) {
                String prefix = field.substring(0, field.length() - "_qty".length());
                if (priceSelects.contains(prefix + "_amount")) {
                    // For example, rec_qty 4 and rec_amount 10 give rec_price 2.5. A zero quantity
                    // gives price 0 instead of dividing by zero.
                    priceSelects.add("case when " + field + " = 0 then 0 else " + prefix + "_amount / " + field + " end as " + prefix + "_price");
                }
            }
        }
        return srcData.select(priceSelects.toArray(new String[0]));
    }
}
