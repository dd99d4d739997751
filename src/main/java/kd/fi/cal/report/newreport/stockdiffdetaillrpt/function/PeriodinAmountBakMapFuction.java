/*
 * Copies each row's opening quantity and opening cost difference, in place, into the helper fields
 * periodinqtybak and periodinamountbak, storing zero when the source value is null. When a target
 * helper field is absent from the row metadata, that copy is skipped. The report parameter given
 * to the constructor is not kept.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 * 期初行的期初数量、期初差异放入辅助字段 periodinqtybak、periodinamountbak，没有余额的取0
 */
public class PeriodinAmountBakMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public PeriodinAmountBakMapFuction(RowMeta rowMeta, StockDiffDetailReportParam reportParam) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        copy(rowX, "periodbeginqty", "periodinqtybak");
        copy(rowX, "periodbegincostdiff", "periodinamountbak");
        return rowX;
    }

    private void copy(RowX rowX, String from, String to) {
        int toIndex = rowMeta.getFieldIndex(to, false);
        if (toIndex < 0) {
            return;
        }
        BigDecimal value = rowX.getBigDecimal(rowMeta.getFieldIndex(from));
        rowX.set(toIndex, value == null ? BigDecimal.ZERO : value);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
