/*
 * Stamps every balance row in a group with the query period given at construction and passes it
 * on, so balance rows appear as that period's opening figures. The yyyymm period is split once per
 * group into year and month. Each row is changed in place, tagged with document type balance and
 * first priority order "0", and emitted in input order with the input's row metadata.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 余额表数据作为查询期间的期初余额：年、期间取查询期间，单据类型记为 balance
 */
public class CalBalanceReduceFunc extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    private Integer period;

    public CalBalanceReduceFunc(RowMeta rowMeta, Integer period) {
        this.rowMeta = rowMeta;
        this.period = period;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The period must be non-null and in yyyymm form: 202403 gives year 2024 and month 3.
        int year = period / 100;
        int month = period % 100;
        for (Iterator<RowX> it = iterable.iterator(); it.hasNext(); ) {
            RowX rowX = it.next();
            StockDetailUtils.setRowValue(rowX, rowMeta, "year", year);
            StockDetailUtils.setRowValue(rowX, rowMeta, "yearshow", String.valueOf(year));
            StockDetailUtils.setRowValue(rowX, rowMeta, "period", month);
            StockDetailUtils.setRowValue(rowX, rowMeta, "month", month);
            StockDetailUtils.setRowValue(rowX, rowMeta, "bizentityobject", "balance");
            StockDetailUtils.setRowValue(rowX, rowMeta, "priorityorder_first", "0");
            collector.collect(rowX);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
