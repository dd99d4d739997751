/*
 * Replaces a null interrangeqty with zero on each row in place and leaves non-null values as they
 * are; the layout passed to the constructor is returned as the result layout, so interrangeqty
 * must already be one of its fields.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 区间数量interrangeqty为空时置为0
 */
public class InterRangeQtyUullZeroMapFunction extends MapFunction<RowX, RowX> {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public InterRangeQtyUullZeroMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int interrangeqtyIndex = rowMeta.getFieldIndex("interrangeqty");
        BigDecimal interrangeqty = rowX.getBigDecimal(interrangeqtyIndex);
        if(null == interrangeqty){
            interrangeqty = BigDecimal.ZERO;
        }
        // Non-null values are written back unchanged.
        rowX.set(interrangeqtyIndex,interrangeqty);
        return rowX;
    }

}
