/*
 * Overwrites interrangeqty with baseqty on each row in place, putting zero in when baseqty is
 * null; the result layout is the constructor's rowMeta unchanged, so both fields must already
 * exist in it.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 将基本数量baseqty赋值给区间数量interrangeqty，为空时取0
 */
public class InterRangeQtyBaseMapFunction extends MapFunction<RowX,RowX> {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public InterRangeQtyBaseMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int interrangeqtyIndex = rowMeta.getFieldIndex("interrangeqty");
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
        if(null == baseqty){
            // Zero rather than null is written, so every row leaves with a numeric interrangeqty.
            baseqty = BigDecimal.ZERO;
        }
        rowX.set(interrangeqtyIndex,baseqty);
        return rowX;

    }

}
