/*
 * Walks all rows of one group in ascending period order to build running opening balances and to
 * fill two new trailing columns, periodendqty and periodendamount. Rows are copied into wider
 * arrays, bucketed by period in a TreeMap, and then visited period by period. The moved array
 * carries state across periods: each opening row adds its own inbound minus write-off to it, and
 * the next opening row starts from its own opening plus what has been moved so far. Detail rows
 * get inbound minus write-off as their period end.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 一个物料的所有期间：期初行的期初为期初暂估（已扣本期间不显示的核销）加上以前期间全部行的入库减核销，
 * 结存数量金额（periodendqty/periodendamount）：期初行为期初，明细行为入库减核销
 */
public class CalPeriodEndGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private RowMeta resultRowMeta;

    public CalPeriodEndGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.resultRowMeta = addPeriodEndFields(rowMeta);
    }

    /**
     * 行结构末尾加上结存数量金额
     */
    public static RowMeta addPeriodEndFields(RowMeta rowMeta) {
        // The two fields are appended last, so their indexes are the input field count and that
        // count plus one, which reduce relies on when it writes to width plus i.
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        fields.add(new Field("periodendqty", DataType.BigDecimalType));
        fields.add(new Field("periodendamount", DataType.BigDecimalType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int periodIdx = rowMeta.getFieldIndex("period");
        int beginrowIdx = rowMeta.getFieldIndex("beginrow");
        int[] inIdx = {rowMeta.getFieldIndex("periodinqty"), rowMeta.getFieldIndex("periodinamount")};
        int[] wfIdx = {rowMeta.getFieldIndex("periodwriteoffqty"), rowMeta.getFieldIndex("periodwriteoffamount")};
        int[] beforeIdx = {rowMeta.getFieldIndex("beforeperiodqty"), rowMeta.getFieldIndex("beforeperiodamount")};
        int width = rowMeta.getFieldCount();
        // TreeMap iterates period ids in ascending order, so the running totals assume ids rise
        // with time. Rows within one period keep their input order.
        Map<Long, List<RowX>> periodRows = new TreeMap<>();
        for (RowX rowX : iterable) {
            // Copying to width plus two leaves room for the new columns. The input rows are not
            // changed in place.
            RowX row = new RowX(Arrays.copyOf(rowX.values(), width + 2));
            periodRows.computeIfAbsent(row.getLong(periodIdx), k -> new ArrayList<>()).add(row);
        }
        // moved holds quantity at index 0 and amount at index 1: the inbound minus write-off
        // summed over the opening rows of earlier periods.
        BigDecimal[] moved = {BigDecimal.ZERO, BigDecimal.ZERO};
        for (List<RowX> rows : periodRows.values()) {
            for (RowX row : rows) {
                // beginrow must be non-null, since compareTo on null throws, and only a value
                // equal to one marks an opening row.
                boolean isBeginRow = BigDecimal.ONE.compareTo(row.getBigDecimal(beginrowIdx)) == 0;
                for (int i = 0; i < 2; i++) {
                    // All inbound and write-off columns must be non-null here.
                    BigDecimal end = row.getBigDecimal(inIdx[i]).subtract(row.getBigDecimal(wfIdx[i]));
                    if (isBeginRow) {
                        // 期初行带来本期间全部行的入库核销合计
                        BigDecimal begin = row.getBigDecimal(beforeIdx[i]).add(moved[i]);
                        // moved is updated only after begin is taken, so a period's own movement
                        // reaches later periods only. Example: an opening row in period 1 with
                        // before 10, in 5 and write-off 2 gives begin 10 and moved 3. An opening
                        // row in period 2 with before 4 then gives begin 7.
                        moved[i] = moved[i].add(end);
                        // Inbound and write-off are cleared on the opening row so its carried sums
                        // are not shown as movement for this period, and its period end equals its
                        // opening.
                        row.set(inIdx[i], BigDecimal.ZERO);
                        row.set(wfIdx[i], BigDecimal.ZERO);
                        row.set(beforeIdx[i], begin);
                        end = begin;
                    }
                    row.set(width + i, end);
                }
                collector.collect(row);
            }
        }
    }
}
