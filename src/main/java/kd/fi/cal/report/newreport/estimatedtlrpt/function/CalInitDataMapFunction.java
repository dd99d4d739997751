/*
 * Adds the cumulative initialisation quantity and amount to both the opening and the period-end
 * columns, but only on rows whose beginrow is one. Detail rows pass through untouched.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 期初行加上截至本期的初始化数量金额
 */
public class CalInitDataMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public CalInitDataMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        BigDecimal beginrow = rowX.getBigDecimal(rowMeta.getFieldIndex("beginrow"));
        // compareTo is used instead of equals so that a beginrow of 1.00 still counts as one. A
        // null beginrow is treated as a detail row.
        if (beginrow == null || beginrow.compareTo(BigDecimal.ONE) != 0) {
            return rowX;
        }
        for (String suffix : new String[]{"qty", "amount"}) {
            BigDecimal init = rowX.getBigDecimal(rowMeta.getFieldIndex("init" + suffix));
            for (String field : new String[]{"beforeperiod", "periodend"}) {
                int idx = rowMeta.getFieldIndex(field + suffix);
                // initqty, initamount and both targets must be non-null. Example: beforeperiodqty
                // 6, periodendqty 6 and initqty 2 become 8 and 8.
                rowX.set(idx, rowX.getBigDecimal(idx).add(init));
            }
        }
        return rowX;
    }
}
