/*
 * Reduces each group to one opening row. Key fields are copied from the first row, every other
 * decimal column starts at zero, and beginrow is set to one. The period inbound and write-off
 * quantity and amount are summed over every row of the group. Fields that are neither kept nor
 * decimal stay unset, and the sums are left on the opening row in the form
 * CalPeriodEndGroupFunction expects for beginrow rows.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 每个物料每个期间生成一行期初行（beginrow = 1），只保留物料级字段；入库、核销数量金额为本期间全部行
 * （含以后不显示的行）的合计，供推算以后期间的期初，其余数量金额为0
 */
public class BeforePeriodSumRowGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Only these columns are copied, and only from the first row, so a value that differs between
     * rows of a group comes from whichever row arrives first.
     */
    private static final Set<String> KEEP_FIELDS = new HashSet<>(Arrays.asList("calorg", "costaccount", "material",
            "period", "baseunit", "currency", "group"));
    private RowMeta rowMeta;

    public BeforePeriodSumRowGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> it = iterable.iterator();
        // An empty group emits nothing rather than an all-zero row.
        if (!it.hasNext()) {
            return;
        }
        RowX first = it.next();
        RowX beginRow = new RowX(rowMeta.getFieldCount());
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (KEEP_FIELDS.contains(rowMeta.getFieldName(i))) {
                beginRow.set(i, first.get(i));
            } else if (rowMeta.getField(i).getDataType() instanceof BigDecimalType) {
                beginRow.set(i, BigDecimal.ZERO);
            }
        }
        // Setting beginrow to one marks the row as an opening row for CalInitDataMapFunction and
        // CalPeriodEndGroupFunction, which both compare it to one.
        beginRow.set(rowMeta.getFieldIndex("beginrow"), BigDecimal.ONE);
        // The loop starts from the first row, which has already been read, and then pulls the rest
        // from the iterator, so the first row is counted too. The four columns start at zero above
        // because they are decimal. Example: periodinqty values of 5, null and 3 give 8, because a
        // null is skipped.
        for (RowX row = first; row != null; row = it.hasNext() ? it.next() : null) {
            for (String field : new String[]{"periodinqty", "periodinamount", "periodwriteoffqty", "periodwriteoffamount"}) {
                int idx = rowMeta.getFieldIndex(field);
                if (row.getBigDecimal(idx) != null) {
                    beginRow.set(idx, beginRow.getBigDecimal(idx).add(row.getBigDecimal(idx)));
                }
            }
        }
        collector.collect(beginRow);
    }
}
