/*
 * Reshapes receipt rows so that the receipt value is negated and also becomes the closing balance,
 * then stamps a yyyyMM period number. Quantity and amount keys are treated the same way. Only keys
 * that contain "in" and none of "price", "begin" or "out" are used, and each names its closing
 * field by replacing "in" with "end". Other fields are left unchanged.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 收入字段取反，期末字段取收入的相反数，并计算期间号
 **/
public class InConDataMapFuction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private Set<String> qtyFieldKeySet; // 数量指标字段key
    private Set<String> amtFieldKeySet;// 金额指标字段key


    public InConDataMapFuction(RowMeta rowMeta, Set<String> qtyFieldKeySet, Set<String> amtFieldKeySet) {
        this.rowMeta = rowMeta;
        this.qtyFieldKeySet = qtyFieldKeySet;
        this.amtFieldKeySet = amtFieldKeySet;


    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        if (qtyFieldKeySet != null) {
            for (String key : qtyFieldKeySet) {
                // The exclusions keep price, opening and issue keys out of the rewrite, so only
                // receipt keys such as periodinqty and periodinamount reach the inner test.
                if (!key.contains("price") && !key.contains("begin") && !key.contains("out")) {
                    if (key.contains("in")) {
                        int inIndex = rowMeta.getFieldIndex(key);
                        BigDecimal inVal = rowX.getBigDecimal(inIndex);
                        if (inVal == null) {
                            inVal = BigDecimal.ZERO;
                        }
                        // A receipt of 5 becomes -5 in both periodinqty and periodendqty; a null
                        // receipt is treated as 0 and both fields end up zero.
                        BigDecimal negated = inVal.negate();
                        rowX.set(inIndex, negated);
                        // String.replace changes every occurrence of "in", so this mapping relies
                        // on the key holding "in" only where the receipt part of the name is.
                        String endKey = key.replace("in", "end");
                        int endIndex = rowMeta.getFieldIndex(endKey);
                        rowX.set(endIndex, negated);
                    }

                }
            }
        }
        if (amtFieldKeySet != null) {
            for (String key : amtFieldKeySet) {
                // Amount keys follow the same filter and negation as quantity keys.
                if (!key.contains("price") && !key.contains("begin") && !key.contains("out")) {

                    if (key.contains("in")) {
                        int inIndex = rowMeta.getFieldIndex(key);
                        BigDecimal inVal = rowX.getBigDecimal(inIndex);
                        if (inVal == null) {
                            inVal = BigDecimal.ZERO;
                        }
                        BigDecimal negated = inVal.negate();
                        rowX.set(inIndex, negated);
                        String endKey = key.replace("in", "end");
                        int endIndex = rowMeta.getFieldIndex(endKey);
                        rowX.set(endIndex, negated);
                    }

                }
            }
        }
        int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
        int yearIndex = rowMeta.getFieldIndex("year");
        int monthIndex = rowMeta.getFieldIndex("month");
        // The period number is year * 100 + month, so year 2024 and month 7 give 202407.
        rowX.set(periodnumberIndex, rowX.getInteger(yearIndex) * 100 + rowX.getInteger(monthIndex));
        return rowX;
    }
}
