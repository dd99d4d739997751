/*
 * Passes every row of a group through, marking each as a detail line with linetype "0", then
 * appends one total line with linetype "1" that holds the sums of interrangeqty and
 * interrangeamount. Field positions come from the RowMeta given at construction, which is also
 * returned as the result layout, so detail and total rows share one schema.
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt.function;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class AgeCombineTotalReduceFunc extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public AgeCombineTotalReduceFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        BigDecimal sum_interrangeqty=BigDecimal.ZERO;
        BigDecimal sum_interrangeamount=BigDecimal.ZERO;
        int interrangeqtyIndex= rowMeta.getFieldIndex("interrangeqty");
        int interrangeamountIndex= rowMeta.getFieldIndex("interrangeamount");
        int linetypeIndex= rowMeta.getFieldIndex("linetype");
        Iterator<RowX> iterator=iterable.iterator();
        // Currency and base unit on the total row come from the last row read; an empty group
        // leaves both at 0L and still yields a total row with zero sums.
        Long currency=0L;
        Long baseunit=0L;
        int currencyIndex= rowMeta.getFieldIndex("currency");
        int baseunitIndex= rowMeta.getFieldIndex("baseunit");
        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            BigDecimal interrangeqty = rowX.getBigDecimal(interrangeqtyIndex);
            // A null quantity or amount counts as zero, so rows with qty 3, null and 2 give a
            // total of 5.
            if(null==interrangeqty){
                interrangeqty=BigDecimal.ZERO;
            }
            sum_interrangeqty=sum_interrangeqty.add(interrangeqty);
            BigDecimal interrangeamount = rowX.getBigDecimal(interrangeamountIndex);
            if(null==interrangeamount){
                interrangeamount=BigDecimal.ZERO;
            }
            sum_interrangeamount=sum_interrangeamount.add(interrangeamount);
            rowX.set(linetypeIndex,"0");
            currency=rowX.getLong(currencyIndex);
            baseunit=rowX.getLong(baseunitIndex);
            collector.collect(rowX);
        }
        // The total row starts empty and only the five fields set below are filled; every other
        // column of it stays unset.
        RowX totalRow = new RowX(rowMeta.getFieldCount());
        totalRow.set(interrangeqtyIndex,sum_interrangeqty);
        totalRow.set(interrangeamountIndex,sum_interrangeamount);
        totalRow.set(linetypeIndex,"1");
        totalRow.set(currencyIndex, currency);
        totalRow.set(baseunitIndex, baseunit);
        collector.collect(totalRow);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
