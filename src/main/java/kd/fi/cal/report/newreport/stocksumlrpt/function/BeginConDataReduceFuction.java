/*
 * Fans each past-period movement row out to every later query period, so the movement counts in
 * the opening and closing figures of those periods. Each copy gets that period's year, month and
 * periodnumber; all other values, amounts included, are copied unchanged.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 过去期间的收发：按查询期间拆分，单据期间之后的每个查询期间各一行，只影响期初和期末
 **/
public class BeginConDataReduceFuction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private List<Integer> periodNumberList;

    public BeginConDataReduceFuction(RowMeta rowMeta, List<Integer> periodNumberList) {
        this.rowMeta = rowMeta;
        this.periodNumberList = periodNumberList;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int yearIndex = rowMeta.getFieldIndex("year");
        int monthIndex = rowMeta.getFieldIndex("month");
        int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
        for (RowX row : iterable) {
            // The periodnumber field must hold a value, because it is read as an integer for the
            // comparison.
            int rowPeriodNumber = row.getInteger(periodnumberIndex);
            for (Integer periodNumber : periodNumberList) {
                // 单据所在期间及之前的期间由本期收发块处理
                if (periodNumber <= rowPeriodNumber) {
                    continue;
                }
                // A row at 202401 with query periods 202401, 202402 and 202403 yields copies for
                // 202402 and 202403 only. Fresh value arrays keep the copies independent of each
                // other.
                RowX newRow = new RowX(row.values().clone());
                newRow.set(yearIndex, periodNumber / 100);
                newRow.set(monthIndex, periodNumber % 100);
                newRow.set(periodnumberIndex, periodNumber);
                collector.collect(newRow);
            }
        }
    }
}
