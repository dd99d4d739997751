/*
 * Builds one opening row per calorg, costaccount, material and query period from the rows of a
 * group. Each input row is added to every query period later than the period it was booked in.
 * Only periodinqtybak and periodinamountbak are summed; every other field of a sum row comes from
 * the first row that created it. Sum rows are emitted once the whole group has been read, in the
 * order their keys were first met.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 不参与汇总的调拨期初：按组织、账簿、物料，把查询各期间之前记账的期初辅助数量、金额累计为该期间的一行
 */
public class DetailBeginConDataReduceFuction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    private StockDetailRptParam param;

    public DetailBeginConDataReduceFuction(RowMeta rowMeta, StockDetailRptParam param) {
        this.rowMeta = rowMeta;
        this.param = param;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The LinkedHashMap keeps output order equal to the order in which keys were first seen.
        Map<String, RowX> sumRows = new LinkedHashMap<>(16);
        for (Iterator<RowX> it = iterable.iterator(); it.hasNext(); ) {
            RowX rowX = it.next();
            Object year = StockDetailUtils.getRowValue(rowX, rowMeta, "year");
            Object month = StockDetailUtils.getRowValue(rowX, rowMeta, "period");
            // A missing year or month counts as 0, so such a row sorts before every query period
            // and is added to all of them; year 2024 with month 1 gives 202401.
            int bookPeriod = (year == null ? 0 : Integer.parseInt(year.toString())) * 100
                    + (month == null ? 0 : Integer.parseInt(month.toString()));
            for (Integer periodNumber : param.getPeriodNumber()) {
                // Only strictly later periods count: with query periods 202401 and 202402, a row
                // booked in 202401 goes only into 202402, while a row booked in 202312 goes into
                // both.
                if (bookPeriod >= periodNumber) {
                    continue;
                }
                String key = StockDetailUtils.getRowValue(rowX, rowMeta, "calorg") + "#"
                        + StockDetailUtils.getRowValue(rowX, rowMeta, "costaccount") + "#"
                        + StockDetailUtils.getRowValue(rowX, rowMeta, "material") + "#" + periodNumber;
                RowX sumRow = sumRows.get(key);
                if (sumRow == null) {
                    // The values are copied, so changing the sum row leaves the input row
                    // untouched. The two totals are reset to zero so that the add below does not
                    // count this first row twice.
                    sumRow = new RowX(rowX.values().clone());
                    StockDetailUtils.setRowValue(sumRow, rowMeta, "year", periodNumber / 100);
                    StockDetailUtils.setRowValue(sumRow, rowMeta, "yearshow", String.valueOf(periodNumber / 100));
                    StockDetailUtils.setRowValue(sumRow, rowMeta, "period", periodNumber % 100);
                    StockDetailUtils.setRowValue(sumRow, rowMeta, "month", periodNumber % 100);
                    StockDetailUtils.setRowValue(sumRow, rowMeta, "periodinqtybak", BigDecimal.ZERO);
                    StockDetailUtils.setRowValue(sumRow, rowMeta, "periodinamountbak", BigDecimal.ZERO);
                    sumRows.put(key, sumRow);
                }
                // Adds this row's quantity and amount onto the running totals of the sum row for
                // this key.
                for (String field : new String[]{"periodinqtybak", "periodinamountbak"}) {
                    StockDetailUtils.setRowValue(sumRow, rowMeta, field, StockDetailUtils.getBigDecimalDefaultOrValue(sumRow, rowMeta, field)
                            .add(StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, field)));
                }
            }
        }
        for (RowX sumRow : sumRows.values()) {
            collector.collect(sumRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
