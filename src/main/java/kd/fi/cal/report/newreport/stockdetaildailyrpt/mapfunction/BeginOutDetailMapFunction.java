/*
 * Copies a balance row's movement quantity and cost, with the sign kept, into the period-begin
 * fields as an opening-balance record for the stock detail daily report, then zeroes the movement
 * and closing figures. It mirrors BeginInDetailMapFunction except that nothing is negated, so a
 * quantity of 8 yields an opening quantity of 8. The constructor's yyyymm period stamps year and
 * month, and the "balance" tag routes the row into the opening sum in StartPeriodReduceGroupFunc.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;

public class BeginOutDetailMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private Integer period;

    public BeginOutDetailMapFunction(RowMeta rowMeta,Integer period) {
        this.rowMeta = rowMeta;
        this.period = period;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        // Null quantities and costs are read as zero, so the later sets never store null.
        BigDecimal baseqty = rowX.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
        if (null == baseqty){
            baseqty = BigDecimal.ZERO;
        }
        String accounttype = rowX.getString(rowMeta.getFieldIndex("accounttype"));
        BigDecimal standardcost = rowX.getBigDecimal(rowMeta.getFieldIndex("standardcost"));
        if (null == standardcost){
            standardcost = BigDecimal.ZERO;
        }
        BigDecimal actualcost = rowX.getBigDecimal(rowMeta.getFieldIndex("actualcost"));
        if (null == actualcost){
            actualcost = BigDecimal.ZERO;
        }
        rowX.set(rowMeta.getFieldIndex("periodbeginqty"),baseqty);
        // The account type decides which cost becomes the opening amount: standard cost for
        // standard-cost accounts, actual cost otherwise.
        if(AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)){
            rowX.set(rowMeta.getFieldIndex("periodbeginactualcost"),standardcost);
        }else{
            rowX.set(rowMeta.getFieldIndex("periodbeginactualcost"),actualcost);
        }
        rowX.set(rowMeta.getFieldIndex("periodendqty"),BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("periodendamount"),BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("baseqty"),BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("standardcost"),BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("actualcost"),BigDecimal.ZERO);
        // 期初记录设置标识因子
        StockDetailDailyReportUtils.setRowValue(rowX,rowMeta,"yearshow",String.valueOf(period/100));
        StockDetailDailyReportUtils.setRowValue(rowX,rowMeta,"year",period/100);
        StockDetailDailyReportUtils.setRowValue(rowX,rowMeta,"month",period%100);
        StockDetailDailyReportUtils.setRowValue(rowX,rowMeta,"period",period%100);
        StockDetailDailyReportUtils.setRowValue(rowX,rowMeta,"bizentityobject","balance");
        return rowX;
    }
}
