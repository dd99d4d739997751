/*
 * Reduces each group to one total row. Rows are buffered and sorted by period with nulls first.
 * Key columns come from the earliest row, decimal columns come from sum, and string, integer and
 * long columns get an empty string or zero, while other types stay null. sum is an overridable
 * hook that receives the sorted rows, which SumRowGroupMapFunction uses to take balances by
 * position instead of adding them.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 期间合计行：每组一行，数量金额合计，核算组织、成本账簿、期间、期间类型取首行，其余字段置默认值
 */
public class PeriodSumRowGroupMapFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * These are copied from the first row after sorting, so a group spanning several periods shows
     * its earliest period.
     */
    private static final List<String> KEEP_FIELDS = Arrays.asList("calorg", "costaccount", "period", "periodtype",
            "periodnumber");
    /**
     * Opening and closing balance columns, shared with the subclass, which treats them as point
     * values rather than totals.
     */
    protected static final List<String> BALANCE_FIELDS = Arrays.asList("beforeperiodqty", "beforeperiodamount",
            "periodendqty", "periodendamount");
    protected RowMeta rowMeta;

    public PeriodSumRowGroupMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> rows = new ArrayList<>();
        for (RowX rowX : iterable) {
            rows.add(rowX);
        }
        int periodIdx = rowMeta.getFieldIndex("period");
        // The earliest period must come first, because both the key copy and the subclass's first
        // and last picks depend on this order.
        rows.sort(Comparator.comparing((RowX r) -> r.getLong(periodIdx), Comparator.nullsFirst(Comparator.naturalOrder())));
        RowX sumRow = new RowX(rowMeta.getFieldCount());
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            String field = rowMeta.getFieldName(i);
            if (KEEP_FIELDS.contains(field)) {
                // This needs a group of at least one row, because rows.get(0) throws on an empty
                // list.
                sumRow.set(i, rows.get(0).get(i));
            } else if (rowMeta.getField(i).getDataType() instanceof BigDecimalType) {
                sumRow.set(i, sum(rows, i, field));
            } else if (rowMeta.getField(i).getDataType() instanceof StringType) {
                sumRow.set(i, "");
            } else if (rowMeta.getField(i).getDataType() instanceof IntegerType) {
                sumRow.set(i, 0);
            } else if (rowMeta.getField(i).getDataType() instanceof LongType) {
                sumRow.set(i, 0L);
            }
        }
        collector.collect(sumRow);
    }

    /**
     * rows 按期间排序
     */
    protected BigDecimal sum(List<RowX> rows, int index, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (RowX rowX : rows) {
            BigDecimal value = rowX.getBigDecimal(index);
            // Null values are skipped, so a column that is null in every row sums to zero rather
            // than null. Example: 5, null and 2 give 7.
            total = value == null ? total : total.add(value);
        }
        return total;
    }
}
