/*
 * Reshapes rows so that their receipt values are moved into the issue and closing columns, then
 * stamps a yyyyMM period number. Quantity and amount keys are treated the same way. For each key
 * that contains "in" and neither "price" nor "begin", the receipt field is cleared. The negated
 * receipt goes to the matching issue field and the receipt value itself goes to the matching
 * closing field. The partner fields are named by replacing "in" with "out" and with "end".
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 收入字段清零，发出字段取收入的相反数，期末字段取收入值，并计算期间号
 **/
public class OutConDataMapFuction extends MapFunction {


    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private Set<String> qtyFieldKeySet; // 数量指标字段key
    private Set<String> amtFieldKeySet;// 金额指标字段key

    public OutConDataMapFuction(RowMeta rowMeta, Set<String> qtyFieldKeySet, Set<String> amtFieldKeySet) {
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
                // Unlike the receipt-row mapping, issue keys are not excluded here. They contain
                // no "in" anyway, so only receipt keys are rewritten.
                if (!key.contains("price") && !key.contains("begin")) {
                    if (key.contains("in")) {
                        int inIndex = rowMeta.getFieldIndex(key);
                        BigDecimal inVal = rowX.getBigDecimal(inIndex);
                        if (inVal == null) {
                            inVal = BigDecimal.ZERO;
                        }
                        // The receipt is read before the field is cleared. A receipt of 5 ends as
                        // receipt 0, issue -5 and closing 5; a null receipt is treated as 0, so
                        // all three end up zero.
                        rowX.set(inIndex, BigDecimal.ZERO);
                        // Both partner names come from the receipt key: periodinqty maps to
                        // periodoutqty and to periodendqty.
                        String outKey = key.replace("in", "out");
                        String endKey = key.replace("in", "end");
                        int outIndex = rowMeta.getFieldIndex(outKey);
                        rowX.set(outIndex, inVal.negate());
                        int endIndex = rowMeta.getFieldIndex(endKey);
                        rowX.set(endIndex, inVal);
                    }

                }
            }
        }
        if (amtFieldKeySet != null) {
            for (String key : amtFieldKeySet) {
                // Amount keys go through the same clearing and moving as quantity keys.
                if (!key.contains("price") && !key.contains("begin")) {

                    if (key.contains("in")) {
                        int inIndex = rowMeta.getFieldIndex(key);
                        BigDecimal inVal = rowX.getBigDecimal(inIndex);
                        if (inVal == null) {
                            inVal = BigDecimal.ZERO;
                        }
                        rowX.set(inIndex, BigDecimal.ZERO);
                        String outKey = key.replace("in", "out");
                        String endKey = key.replace("in", "end");
                        int outIndex = rowMeta.getFieldIndex(outKey);
                        rowX.set(outIndex, inVal.negate());
                        int endIndex = rowMeta.getFieldIndex(endKey);
                        rowX.set(endIndex, inVal);
                    }

                }
            }
        }
        int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
        int yearIndex = rowMeta.getFieldIndex("year");
        int monthIndex = rowMeta.getFieldIndex("month");
        // The period number is year * 100 + month, so year 2024 and month 12 give 202412.
        rowX.set(periodnumberIndex, rowX.getInteger(yearIndex) * 100 + rowX.getInteger(monthIndex));
        return rowX;
    }


}
