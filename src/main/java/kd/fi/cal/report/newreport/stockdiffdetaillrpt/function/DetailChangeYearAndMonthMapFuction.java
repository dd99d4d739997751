/*
 * Rewrites each row's year and month from its yyyymm period, so the row can be matched by year and
 * month to that period's balance. Values are converted to each column's declared type before they
 * are stored. The begin-row reducer in this package uses the same conversion.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 按期间（yyyymm）改写年、月，使期初行能按年、月关联该期间的余额
 */
public class DetailChangeYearAndMonthMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public DetailChangeYearAndMonthMapFuction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        Object period = rowX.get(rowMeta.getFieldIndex("period"));
        // Rows without a period pass through untouched.
        if (period == null) {
            return rowX;
        }
        // A period of 202405 gives year 2024 and month 5.
        int periodNumber = ((Number) period).intValue();
        set(rowX, rowMeta.getFieldIndex("year"), periodNumber / 100);
        set(rowX, rowMeta.getFieldIndex("month"), periodNumber % 100);
        return rowX;
    }

    private void set(RowX rowX, int index, int value) {
        rowX.set(index, typed(value, rowMeta.getDataType(index)));
    }

    /** 整数按字段类型转换 */
    static Object typed(int value, DataType type) {
        if (type == DataType.LongType) {
            return (long) value;
        } else if (type == DataType.BigDecimalType) {
            return BigDecimal.valueOf(value);
        } else if (type == DataType.StringType) {
            return String.valueOf(value);
        }
        return value;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
