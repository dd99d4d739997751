/*
 * Performs a per-range allocation on a RowX in place. The age range named by prefixField takes at
 * most the quantity still left in hasbaseqty, and the remainder and hasactualamount are reduced by
 * what the range took. The range's actual amount is first recomputed from the row's unit cost when
 * the quantities allow it, and is then chosen by the same three cases as the quantity. The range's
 * standard amount is reset to zero, and the incoming row object itself is modified and returned.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CalRangeJudgeHasFieldMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String prefixField;

    public CalRangeJudgeHasFieldMapFuction(RowMeta rowMeta, String prefixField){
        this.rowMeta  = rowMeta;
        this.prefixField = prefixField;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        // Indexes come from the constructor's row meta, so the incoming row must have that layout.
        int rangeqtyIndex = rowMeta.getFieldIndex(prefixField + "qty");
        int rangestandardamountIndex = rowMeta.getFieldIndex(prefixField + "standardamount");
        int rangeactualamountIndex = rowMeta.getFieldIndex(prefixField + "actualamount");

        BigDecimal rangeqty = rowX.getBigDecimal(rangeqtyIndex);
        if (null == rangeqty){
            rangeqty = BigDecimal.ZERO;
        }

        BigDecimal rangeactualamount = rowX.getBigDecimal(rangeactualamountIndex);

        //计算实际成本
        if (rangeqty.compareTo(BigDecimal.ZERO) != 0) {
            int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
            int actualamountIndex = rowMeta.getFieldIndex("actualamount");
            BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
            BigDecimal actualamount = rowX.getBigDecimal(actualamountIndex);

            if (baseqty != null && baseqty.compareTo(BigDecimal.ZERO) != 0) {
                if (actualamount != null && actualamount.compareTo(BigDecimal.ZERO) != 0) {
                    // Example: baseqty 8 and actualamount 200 give a unit cost of 25.0000000000
                    // (10 places, rounding mode 4, half up), so a rangeqty of 2 yields 50.
                    rangeactualamount = rangeqty.multiply(actualamount.divide(baseqty, 10, 4));
                    rowX.set(rangeactualamountIndex,rangeactualamount);
                }
            }
        }


        int hasbaseqtyIndex = rowMeta.getFieldIndex("hasbaseqty");
        // rangeqty and hasbaseqty were read into locals before any set, so the writes below do not
        // feed back into later comparisons; hasbaseqty must be non-null.
        BigDecimal hasbaseqty = rowX.getBigDecimal(hasbaseqtyIndex);
        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0){
            rowX.set(hasbaseqtyIndex,hasbaseqty);
        }else if (hasbaseqty.compareTo(rangeqty) > 0){
            rowX.set(hasbaseqtyIndex,hasbaseqty.subtract(rangeqty));
        }else{
            rowX.set(hasbaseqtyIndex,BigDecimal.ZERO);
        }

        // With a negative remainder the range gets 0. With a remainder at or below the range
        // quantity, the range gets all of it. Otherwise the range keeps its own quantity.
        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0){
            rowX.set(rangeqtyIndex,BigDecimal.ZERO);
        }else if(hasbaseqty.compareTo(rangeqty) <= 0){
            rowX.set(rangeqtyIndex,hasbaseqty);
        }else{
            rowX.set(rangeqtyIndex,rangeqty);
        }

        rowX.set(rangestandardamountIndex,BigDecimal.ZERO);

        int hasactualamountIndex = rowMeta.getFieldIndex("hasactualamount");
        BigDecimal hasactualamount = rowX.getBigDecimal(hasactualamountIndex);
        if (null == rangeactualamount){
            rangeactualamount = BigDecimal.ZERO;
        }

        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0){
            rowX.set(hasactualamountIndex,hasactualamount);
        }else if (hasbaseqty.compareTo(rangeqty) > 0){
            // Example: a remaining actual of 90 and a range actual of 50 leave 40 in
            // hasactualamount.
            rowX.set(hasactualamountIndex,hasactualamount.subtract(rangeactualamount));
        }else{
            rowX.set(hasactualamountIndex,BigDecimal.ZERO);
        }

        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0){
            rowX.set(rangeactualamountIndex,BigDecimal.ZERO);
        }else if(hasbaseqty.compareTo(rangeqty) <= 0){
            rowX.set(rangeactualamountIndex,hasactualamount);
        }else{
            rowX.set(rangeactualamountIndex,rangeactualamount);
        }

        return rowX;
    }
}
