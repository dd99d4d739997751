/*
 * Maps each cost record row onto the receive or send column pair. A calbilltype of "IN" puts
 * baseqty and the cost into rec_qty and rec_amount and zeroes the send pair; any other value does
 * the reverse. The cost is read from standardcost when accounttype equals the standard-cost
 * account value, and from actualcost otherwise. The class also holds the null-to-zero helper that
 * the other functions in this package call.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * 核算成本记录：入库（IN）计入收入、出库（OUT）计入发出，标准成本账户取标准成本，否则取实际成本
 */
public class CostRecordMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public CostRecordMapFunction(RowMeta rowMeta, StockCostGatherRptParam reportParam) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        BigDecimal baseqty = nullToZero(rowX.getBigDecimal(rowMeta.getFieldIndex("baseqty")));
        String accounttype = rowX.getString(rowMeta.getFieldIndex("accounttype"));
        // For example, a standard-cost row with standardcost 120 and actualcost 115 books 120; the
        // same row on an actual-cost account books 115.
        String costField = AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) ? "standardcost" : "actualcost";
        BigDecimal cost = nullToZero(rowX.getBigDecimal(rowMeta.getFieldIndex(costField)));
        boolean isIn = "IN".equals(rowX.getString(rowMeta.getFieldIndex("calbilltype")));
        // "0" marks a receive row and "1" a send row, the same flags CostAdjustMapFunction writes.
        rowX.set(rowMeta.getFieldIndex("recorsed"), isIn ? "0" : "1");
        rowX.set(rowMeta.getFieldIndex("rec_qty"), isIn ? baseqty : BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("rec_amount"), isIn ? cost : BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("sed_qty"), isIn ? BigDecimal.ZERO : baseqty);
        rowX.set(rowMeta.getFieldIndex("sed_amount"), isIn ? BigDecimal.ZERO : cost);
        return rowX;
    }

    /**
     * Returns the given instance when it is not null, so later add and subtract calls never see
     * null.
     */
    static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
