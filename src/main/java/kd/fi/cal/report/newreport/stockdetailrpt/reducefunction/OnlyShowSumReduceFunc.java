/*
 * Reduces a group to the rows whose linetype reads as non-empty and passes them on unchanged, in
 * input order. Rows with an empty linetype, which are the plain detail lines, are dropped. The
 * output metadata is the input metadata.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 仅显示汇总行：只保留有行类型的行（期初、小计、合计、年合计）
 */
public class OnlyShowSumReduceFunc extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public OnlyShowSumReduceFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        for (Iterator<RowX> it = iterable.iterator(); it.hasNext(); ) {
            RowX rowX = it.next();
            // Only emptiness is tested, so any non-empty value, "0" included, keeps the row.
            if (!StringUtils.isEmpty(StockDetailUtils.getStringDefaultOrValue(rowX, rowMeta, "linetype"))) {
                collector.collect(rowX);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
