/*
 * Replaces null values in the listed columns with zero, leaving non-null values and all other
 * columns as they are.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 指定字段的空值置为0
 */
public class NullToZeroMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String[] fields;

    public NullToZeroMapFunction(RowMeta rowMeta, String[] fields) {
        this.rowMeta = rowMeta;
        this.fields = fields;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        for (String field : fields) {
            int idx = rowMeta.getFieldIndex(field);
            // A name that is missing from rowMeta gives a negative index and is skipped, so one
            // list of names can serve row layouts that lack some of them.
            if (idx >= 0 && rowX.get(idx) == null) {
                rowX.set(idx, BigDecimal.ZERO);
            }
        }
        return rowX;
    }
}
