/*
 * Nets the opening write-off out of the opening balance on each row: beforeperiodqty and
 * beforeperiodamount each become themselves minus the matching beforeperiodwf column, and the
 * write-off columns are left as they are.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 期初 = 期初暂估 - 期初核销
 */
public class CalBeforePeriodMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public CalBeforePeriodMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        for (String suffix : new String[]{"qty", "amount"}) {
            int idx = rowMeta.getFieldIndex("beforeperiod" + suffix);
            int wfIdx = rowMeta.getFieldIndex("beforeperiodwf" + suffix);
            // All four columns must be non-null before this runs, for example after
            // NullToZeroMapFunction. Example: an opening qty of 10 with a write-off of 4 leaves 6.
            rowX.set(idx, rowX.getBigDecimal(idx).subtract(rowX.getBigDecimal(wfIdx)));
        }
        return rowX;
    }
}
