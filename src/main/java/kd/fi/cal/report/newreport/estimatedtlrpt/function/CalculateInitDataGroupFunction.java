/*
 * Turns per-period initialisation quantity and amount into running totals within each group. Rows
 * are buffered and sorted by allperiod ascending, and each row's initqty and initamount are
 * replaced by the total up to and including that row before it is emitted.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 按期间先后累加初始化数量金额：每个期间为截至该期间的初始化合计
 */
public class CalculateInitDataGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public CalculateInitDataGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int periodIdx = rowMeta.getFieldIndex("allperiod");
        int qtyIdx = rowMeta.getFieldIndex("initqty");
        int amountIdx = rowMeta.getFieldIndex("initamount");
        List<RowX> rows = new ArrayList<>();
        for (RowX rowX : iterable) {
            rows.add(rowX);
        }
        // allperiod must be non-null on every row, since the comparator has no null handling.
        // List.sort is stable, so rows that share a period keep their input order and each adds
        // its own values.
        rows.sort(Comparator.comparing((RowX r) -> r.getLong(periodIdx)));
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (RowX rowX : rows) {
            // Null inputs count as zero, and the emitted values are never null. Example: periods
            // 1, 2 and 3 with initqty 5, null and 2 become 5, 5 and 7.
            qty = qty.add(zeroIfNull(rowX.getBigDecimal(qtyIdx)));
            amount = amount.add(zeroIfNull(rowX.getBigDecimal(amountIdx)));
            rowX.set(qtyIdx, qty);
            rowX.set(amountIdx, amount);
            collector.collect(rowX);
        }
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
