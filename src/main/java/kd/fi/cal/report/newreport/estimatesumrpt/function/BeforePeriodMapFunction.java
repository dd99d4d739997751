/*
 * Folds a row's current-period movement into its opening balance. For quantity and amount,
 * beforeperiod becomes beforeperiod plus periodin minus periodwriteoff, and both movement columns
 * are then zeroed so that pre-range rows do not show as movement.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 期初 = 期前出库（入库） - 期前核销，期前数据不计入本期发生
 */
public class BeforePeriodMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public BeforePeriodMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        for (String suffix : new String[]{"qty", "amount"}) {
            int beforeIdx = rowMeta.getFieldIndex("beforeperiod" + suffix);
            int inIdx = rowMeta.getFieldIndex("periodin" + suffix);
            int wfIdx = rowMeta.getFieldIndex("periodwriteoff" + suffix);
            // All three columns must be non-null. Example: an opening of 4, inbound of 10 and
            // write-off of 6 give an opening of 8, with inbound and write-off set to 0.
            rowX.set(beforeIdx, rowX.getBigDecimal(beforeIdx).add(rowX.getBigDecimal(inIdx))
                    .subtract(rowX.getBigDecimal(wfIdx)));
            rowX.set(inIdx, BigDecimal.ZERO);
            rowX.set(wfIdx, BigDecimal.ZERO);
        }
        return rowX;
    }
}
