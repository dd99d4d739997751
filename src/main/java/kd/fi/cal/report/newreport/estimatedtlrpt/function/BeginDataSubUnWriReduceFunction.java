/*
 * Works in two passes over one group of rows. The first pass totals the amounts to deduct and
 * buffers the rows to keep. The second pass runs only once those totals are final: it adjusts each
 * beginning row and emits the kept rows in their original order.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 暂估明细表期初数据处理：
 * 非期初行且本期未核销数为0的行不输出；其中本期入库数为0的行，
 * 其核销数量和金额从期初行的期初数量和金额中扣减
 */
public class BeginDataSubUnWriReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * This serves both as the output layout and for looking up field positions, so the input rows
     * must carry every field that reduce names.
     */
    private RowMeta rowMeta;

    public BeginDataSubUnWriReduceFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> rowIt = iterable.iterator();
        List<RowX> list =new ArrayList<>();
        // Field positions are looked up again on each call to reduce, which is once per group.
        int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
        int periodwriteoffqtyIndex = rowMeta.getFieldIndex("periodwriteoffqty");
        int periodwriteoffamountIndex = rowMeta.getFieldIndex("periodwriteoffamount");
        int periodnotwriteoffqtyIndex = rowMeta.getFieldIndex("periodnotwriteoffqty");
        int beforeperiodqtyIndex = rowMeta.getFieldIndex("beforeperiodqty");
        int beforeperiodamountIndex = rowMeta.getFieldIndex("beforeperiodamount");
        int beginrowIndex = rowMeta.getFieldIndex("beginrow");
        // Running totals of write-off quantity and amount, taken from the dropped rows whose
        // inbound quantity is zero.
        BigDecimal subAllbaseqty = BigDecimal.ZERO;
        BigDecimal subAllamount = BigDecimal.ZERO;
        while (rowIt.hasNext()){
            RowX rowX = rowIt.next();
            BigDecimal periodinqty = rowX.getBigDecimal(periodinqtyIndex);
            // Null values count as zero, so a row with a null beginrow is handled as a
            // non-beginning row.
            if (periodinqty == null){
                periodinqty = BigDecimal.ZERO;
            }
            BigDecimal periodnotwriteoffqty = rowX.getBigDecimal(periodnotwriteoffqtyIndex);
            if (periodnotwriteoffqty == null){
                periodnotwriteoffqty = BigDecimal.ZERO;
            }
            BigDecimal periodwriteoffqty = rowX.getBigDecimal(periodwriteoffqtyIndex);
            if (periodwriteoffqty == null){
                periodwriteoffqty = BigDecimal.ZERO;
            }
            BigDecimal periodwriteoffamount = rowX.getBigDecimal(periodwriteoffamountIndex);
            if (periodwriteoffamount == null){
                periodwriteoffamount = BigDecimal.ZERO;
            }
            BigDecimal beginrow = rowX.getBigDecimal(beginrowIndex);
            if (beginrow == null) {
                beginrow = BigDecimal.ZERO;
            }
            // A dropped row whose inbound quantity is not zero adds nothing to the totals, so its
            // write-off stays out of the beginning balance adjustment.
            if (beginrow.compareTo(BigDecimal.ZERO) == 0 && periodnotwriteoffqty.compareTo(BigDecimal.ZERO) == 0) {
                //非期初行
                //入库数为0 计算需要从期初扣减的数量和金额
                if (periodinqty.compareTo(BigDecimal.ZERO) == 0) {
                    subAllbaseqty = subAllbaseqty.add(periodwriteoffqty);
                    subAllamount = subAllamount.add(periodwriteoffamount);
                }
                continue;
            }
            // Kept rows include every row that is a beginning row or has an unwritten-off quantity
            // other than zero, negative values included.
            list.add(rowX);
        }
        for (RowX rowX : list) {
            BigDecimal beginrow = rowX.getBigDecimal(beginrowIndex);
            // compareTo ignores scale, so both 1 and 1.00 mark a beginning row. A kept row whose
            // beginrow is neither 0 nor 1 is emitted unadjusted. Each beginning row in the group
            // gets the full deduction. Example: a beginning row with 100 and 1000, and dropped
            // zero-inbound rows with write-offs of 30/300 and 20/200, ends with 50 and 500.
            if (beginrow != null && beginrow.compareTo(new BigDecimal("1")) == 0) {
                BigDecimal beforeperiodqty = rowX.getBigDecimal(beforeperiodqtyIndex);
                if (beforeperiodqty == null) {
                    beforeperiodqty = BigDecimal.ZERO;
                }
                rowX.set(beforeperiodqtyIndex, beforeperiodqty.subtract(subAllbaseqty));
                BigDecimal beforeperiodamount = rowX.getBigDecimal(beforeperiodamountIndex);
                if (beforeperiodamount == null) {
                    beforeperiodamount = BigDecimal.ZERO;
                }
                rowX.set(beforeperiodamountIndex, beforeperiodamount.subtract(subAllamount));
            }
            collector.collect(rowX);
        }
    }
}
