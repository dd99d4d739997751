/*
 * Maps a stock-age row to a new object array in which one age range, named by prefixField, takes
 * its share of the quantity and actual cost still left to allocate. The range quantity is capped
 * by the remaining hasbaseqty, and the remainder is reduced by what the range took. The same split
 * is then applied to hasactualamount and the range's actual amount, and the range's standard
 * amount is cleared. A negative remainder is left as it is, and the range receives zero.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class CalRangeJudgeHasFieldDataSetMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private String prefixField;

    public CalRangeJudgeHasFieldDataSetMapFuction(RowMeta rowMeta, String prefixField){
        this.rowMeta  = rowMeta;
        this.prefixField = prefixField;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public Object[] map(Row rowX) {
        RowMeta resultRowMeta = this.getResultRowMeta();
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];

        // Every field is first copied by name, so columns not touched below pass through
        // unchanged.
        for(String fieldName : rowMeta.getFieldNames()){
            int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex] = rowX.get(fieldName);
        }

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
                    // Range cost is the range quantity times the unit cost, divided to 10 decimal
                    // places with rounding mode 4 (half up). For example, baseqty 20 and
                    // actualamount 500 give 25 per unit, so a rangeqty of 4 gives 100.
                    rangeactualamount = rangeqty.multiply(actualamount.divide(baseqty, 10, 4));
                    newRow[rangeactualamountIndex] = rangeactualamount;
                }
            }
        }


        int hasbaseqtyIndex = rowMeta.getFieldIndex("hasbaseqty");
        BigDecimal hasbaseqty = rowX.getBigDecimal(hasbaseqtyIndex);
        // hasbaseqty must be non-null. With hasbaseqty 10 and rangeqty 4, the remainder becomes 6
        // and the range keeps 4; with hasbaseqty 3, the remainder becomes 0 and the range gets 3.
        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0){
            newRow[hasbaseqtyIndex] = hasbaseqty;
        }else if (hasbaseqty.compareTo(rangeqty) > 0){
            newRow[hasbaseqtyIndex] = hasbaseqty.subtract(rangeqty);
        }else{
            newRow[hasbaseqtyIndex] = BigDecimal.ZERO;
        }

        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0){
            newRow[rangeqtyIndex] = BigDecimal.ZERO;
        }else if(hasbaseqty.compareTo(rangeqty) <= 0){
            newRow[rangeqtyIndex] = hasbaseqty;
        }else{
            newRow[rangeqtyIndex] = rangeqty;
        }

        newRow[rangestandardamountIndex] = BigDecimal.ZERO;

        int hasactualamountIndex = rowMeta.getFieldIndex("hasactualamount");
        BigDecimal hasactualamount = rowX.getBigDecimal(hasactualamountIndex);
        if (null == rangeactualamount){
            rangeactualamount = BigDecimal.ZERO;
        }

        // Amounts follow the quantity decision. With a remaining actual of 100, a range actual of
        // 40 and quantity left over, the remainder becomes 60 and the range 40. When the range
        // takes everything, it receives the whole remaining 100. The subtraction branch needs
        // hasactualamount to be non-null.
        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0){
            newRow[hasactualamountIndex] = hasactualamount;
        }else if (hasbaseqty.compareTo(rangeqty) > 0){
            newRow[hasactualamountIndex] = hasactualamount.subtract(rangeactualamount);
        }else{
            newRow[hasactualamountIndex] = BigDecimal.ZERO;
        }

        if (hasbaseqty.compareTo(BigDecimal.ZERO) < 0){
            newRow[rangeactualamountIndex] = BigDecimal.ZERO;
        }else if(hasbaseqty.compareTo(rangeqty) <= 0){
            newRow[rangeactualamountIndex] = hasactualamount;
        }else{
            newRow[rangeactualamountIndex] = rangeactualamount;
        }

        return newRow;
    }
}
