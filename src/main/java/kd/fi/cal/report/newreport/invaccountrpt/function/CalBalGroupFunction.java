/*
 * Reduces each group of balance rows to one row whose begin quantity is either the group's sum or
 * its largest value, as chosen by the compression flag given at construction. The row metadata
 * passed in serves both to find the quantity column and as the result layout, since the rows keep
 * their shape.
 */
package kd.fi.cal.report.newreport.invaccountrpt.function;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class CalBalGroupFunction extends GroupReduceFunction {
    private RowMeta rowMeta;
    private boolean balCompress;

    public CalBalGroupFunction(RowMeta rowMeta, boolean balCompress) {
        this.rowMeta = rowMeta;
        this.balCompress = balCompress;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int qtyIdx =  rowMeta.getFieldIndex("calbeginqty");
        Iterator<RowX> iterator = rows.iterator();
        // The group's first row is the one emitted, and only its quantity is replaced, so its
        // other columns come from that row even when a later row holds the largest quantity.
        RowX maxQtyRowX = iterator.next();
        BigDecimal maxQty = maxQtyRowX.getBigDecimal(qtyIdx);
        if(null == maxQty){
            maxQty = BigDecimal.ZERO;
        }
        BigDecimal totalQty = maxQty;
        while (iterator.hasNext()){
            BigDecimal nowQty = iterator.next().getBigDecimal(qtyIdx);
            if(null == nowQty){
                nowQty = BigDecimal.ZERO;
            }
            if(maxQty.compareTo(nowQty) < 0){
                maxQty = nowQty;
            }
            totalQty = totalQty.add(nowQty);
        }
        // With compression the group's quantities are summed, otherwise the largest is kept. For
        // example, quantities 5, 3 and 7 give 15 or 7. Rows that have no quantity count as zero.
        if(balCompress){
            maxQtyRowX.set(qtyIdx, totalQty);
        }else {
            maxQtyRowX.set(qtyIdx, maxQty);
        }
        collector.collect(maxQtyRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
