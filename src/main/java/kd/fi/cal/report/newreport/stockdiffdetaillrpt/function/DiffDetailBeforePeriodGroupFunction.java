/*
 * Produces opening rows only. It collects the distinct periods of one group that fall within the
 * report range and emits one row per period, in ascending order. Each row has every BigDecimal
 * field at zero, the key dimensions copied from the group's first row, period and year set from
 * the period, month 0, ordercol_second 0 so that it sorts before the details, and linetype 1 if
 * any detail row fell in that period, else 0. The input rows themselves are never emitted.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 * 生成期初行：每个物料维度每个期间一行，数值字段为0，排在明细行之前（ordercol_second为0）；
 * 该期间有明细单据的期初行 linetype 为1，只有余额的为0（其期间取余额的年、月）
 */
public class DiffDetailBeforePeriodGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * These dimensions are copied onto each opening row; any that are absent from the row metadata
     * are skipped.
     */
    private static final String[] KEY_FIELDS = {"calorg", "costaccount", "material", "baseunit", "currency"};
    private RowMeta rowMeta;
    private StockDiffDetailReportParam reportParam;

    public DiffDetailBeforePeriodGroupFunction(RowMeta rowMeta, StockDiffDetailReportParam reportParam) {
        this.rowMeta = rowMeta;
        this.reportParam = reportParam;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int periodIndex = rowMeta.getFieldIndex("period");
        int yearIndex = rowMeta.getFieldIndex("year");
        int monthIndex = rowMeta.getFieldIndex("month");
        // Dimension values are taken from the first row only, so differing values in later rows
        // are ignored.
        RowX first = null;
        // A TreeMap makes the opening rows come out in ascending period order.
        Map<Integer, Integer> periodLineType = new TreeMap<>();
        for (RowX rowX : iterable) {
            first = first == null ? rowX : first;
            Object period = rowX.get(periodIndex);
            int periodNumber;
            int lineType = 1;
            if (period != null) {
                periodNumber = ((Number) period).intValue();
            } else {
                // 只有余额的物料：期间取余额的年、月
                periodNumber = ((Number) rowX.get(yearIndex)).intValue() * 100 + ((Number) rowX.get(monthIndex)).intValue();
                // A balance-only row must carry a non-null year and month; year 2024 with month 2
                // gives 202402 and linetype 0.
                lineType = 0;
            }
            // Periods outside the inclusive range from start to end produce no opening row.
            if (periodNumber < reportParam.getStartPeriod() || periodNumber > reportParam.getEndPeriod()) {
                continue;
            }
            // Taking the max keeps 1 when detail and balance-only rows share a period: 0 and then
            // 1 gives 1.
            periodLineType.merge(periodNumber, lineType, Math::max);
        }
        for (Map.Entry<Integer, Integer> entry : periodLineType.entrySet()) {
            // Only the BigDecimal columns and the fields set below receive values.
            RowX beginRow = new RowX(rowMeta.getFieldCount());
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                if (rowMeta.getDataType(i) == DataType.BigDecimalType) {
                    beginRow.set(i, BigDecimal.ZERO);
                }
            }
            for (String key : KEY_FIELDS) {
                int index = rowMeta.getFieldIndex(key, false);
                if (index >= 0) {
                    beginRow.set(index, first.get(index));
                }
            }
            setInt(beginRow, periodIndex, entry.getKey());
            setInt(beginRow, yearIndex, entry.getKey() / 100);
            // Month is written as 0 on every opening row, whatever the period.
            setInt(beginRow, monthIndex, 0);
            setInt(beginRow, rowMeta.getFieldIndex("ordercol_second"), 0);
            setInt(beginRow, rowMeta.getFieldIndex("linetype"), entry.getValue());
            collector.collect(beginRow);
        }
    }

    private void setInt(RowX rowX, int index, int value) {
        // Converts the value to the column's type through the shared helper.
        rowX.set(index, DetailChangeYearAndMonthMapFuction.typed(value, rowMeta.getDataType(index)));
    }
}
