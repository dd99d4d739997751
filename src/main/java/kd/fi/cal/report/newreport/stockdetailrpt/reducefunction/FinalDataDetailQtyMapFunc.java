/*
 * Clears the quantity-side values on rows whose bizentityobject is not in the ignore set and does
 * not start with any ignore entry. On the in/out keys it zeroes each quantity and its derived
 * price but leaves amounts alone. On the period-end keys it zeroes the quantity, its price and its
 * amount. Ignored rows come back untouched. The same RowX is changed in place and returned.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 最终数据处理数量类字段
 *
 */
public class FinalDataDetailQtyMapFunc extends MapFunction {
    private RowMeta rowMeta;
    /**
     * Must not be null, because map calls contains and iterates over it for every row. A null
     * in/out or end set only turns that loop off.
     */
    private Set<String> ignore;
    private Set<String> periodInOutFieldKeySet;
    private Set<String> periodEndFieldKeySet;


    public FinalDataDetailQtyMapFunc(RowMeta rowMeta, Set<String> ignore, Set<String> periodInOutFieldKeySet, Set<String> periodEndFieldKeySet) {
        this.rowMeta = rowMeta;
        this.ignore = ignore;
        this.periodInOutFieldKeySet = periodInOutFieldKeySet;
        this.periodEndFieldKeySet = periodEndFieldKeySet;

    }




    @Override
    public RowX map(RowX rowX) {
        String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(rowX, rowMeta, "bizentityobject");
        //跳过忽略的业务对象行
        if (!ignore.contains(bizEntityObject)) {
            // A row also counts as ignored when its object name starts with any ignore entry, so
            // one prefix entry can cover a whole family of object names.
            boolean hasIgnore = false;
            for (String s : ignore) {
                if (bizEntityObject.startsWith(s)) {
                    hasIgnore = true;
                    break;
                }
            }
            if (hasIgnore) {
                return rowX;
            }

            //数量类字段置0
            if (periodInOutFieldKeySet != null) {
                // Keys containing "amount" are skipped here, so in/out amounts stay on the row
                // while quantities and prices become zero.
                for (String fieldKey : periodInOutFieldKeySet) {
                    //金额字段跳过
                    if (fieldKey.contains("amount")) {
                        continue;
                    }
                    //本期出入字段
                    if (rowMeta.getFieldIndex(fieldKey, false) >= 0) {
                        StockDetailUtils.setRowValue(rowX, rowMeta, fieldKey, BigDecimal.ZERO);
                    }
                    //对于量，单价同步处理
                    if (fieldKey.contains("qty")) {
                        // Example: the key periodinqty maps to periodinprice, and that field is
                        // zeroed only if the schema has it. String.replace changes every "qty" in
                        // the key.
                        String priceKey = fieldKey.replace("qty", "price");
                        if (rowMeta.getFieldIndex(priceKey, false) >= 0) {
                            StockDetailUtils.setRowValue(rowX, rowMeta, priceKey, BigDecimal.ZERO);
                        }
                    }
                }
            }

            if (periodEndFieldKeySet != null) {
                // The end keys take no amount exclusion, so every listed end field that exists in
                // the schema is zeroed.
                for (String fieldKey : periodEndFieldKeySet) {
                    //期末字段
                    if (rowMeta.getFieldIndex(fieldKey, false) >= 0) {
                        StockDetailUtils.setRowValue(rowX, rowMeta, fieldKey, BigDecimal.ZERO);
                    }
                    //对于量，单价，金额同步处理
                    if (fieldKey.contains("qty")) {
                        String priceKey = fieldKey.replace("qty", "price");
                        // The amount sibling of an end quantity is zeroed as well, even if the set
                        // does not list it.
                        String amountKey = fieldKey.replace("qty", "amount");
                        if (rowMeta.getFieldIndex(priceKey, false) >= 0) {
                            StockDetailUtils.setRowValue(rowX, rowMeta, priceKey, BigDecimal.ZERO);
                        }
                        if (rowMeta.getFieldIndex(amountKey, false) >= 0) {
                            StockDetailUtils.setRowValue(rowX, rowMeta, amountKey, BigDecimal.ZERO);
                        }
                    }

                }
            }

        }

        // Both kept and cleared rows are the same object that was passed in. The schema is
        // unchanged, so getResultRowMeta returns the constructor's meta.
        return rowX;
    }


    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }


}
