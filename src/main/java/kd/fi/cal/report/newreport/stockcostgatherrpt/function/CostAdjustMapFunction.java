/*
 * Maps each cost-adjustment or standard-cost-difference row onto the report's receive and send
 * columns, changing amounts only and setting both quantities to zero. A calbilltype of "A" puts
 * adjustamt into rec_amount and sets recorsed to "0". Any other value, including null, puts it
 * into sed_amount and sets "1". The row is changed in place and the input row meta is returned as
 * the result meta, so every target column must already exist in it.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * 成本调整单、标准成本差异单：只调金额，入库调整（A）计入收入金额，出库调整（B）计入发出金额
 */
public class CostAdjustMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public CostAdjustMapFunction(RowMeta rowMeta, StockCostGatherRptParam reportParam) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        // A null adjustamt becomes zero, so a row with no amount still produces zero columns
        // instead of failing on the set.
        BigDecimal adjustamt = CostRecordMapFunction.nullToZero(rowX.getBigDecimal(rowMeta.getFieldIndex("adjustamt")));
        boolean isIn = "A".equals(rowX.getString(rowMeta.getFieldIndex("calbilltype")));
        rowX.set(rowMeta.getFieldIndex("recorsed"), isIn ? "0" : "1");
        rowX.set(rowMeta.getFieldIndex("rec_qty"), BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("sed_qty"), BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("rec_amount"), isIn ? adjustamt : BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("sed_amount"), isIn ? BigDecimal.ZERO : adjustamt);
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
