/*
 * Builds the cumulative total row like its parent, but for balance columns it takes the opening
 * from the earliest-period row and the closing from the latest instead of adding them. Example:
 * closings of 9 and 12 over two periods give 12.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 累计合计行：由期间合计行汇总，期初取最早期间，期末取最晚期间，其余数量金额累加
 */
public class SumRowGroupMapFunction extends PeriodSumRowGroupMapFunction {

    private static final long serialVersionUID = 1L;

    public SumRowGroupMapFunction(RowMeta rowMeta) {
        super(rowMeta);
    }

    @Override
    protected BigDecimal sum(List<RowX> rows, int index, String field) {
        if (BALANCE_FIELDS.contains(field)) {
            return rows.get(field.startsWith("before") ? 0 : rows.size() - 1).getBigDecimal(index);
        }
        return super.sum(rows, index, field);
    }
}
