/*
 * Turns each row into an opening-balance row. It writes the negated base quantity and the negated
 * cost into bgn_qty and bgn_amount, flags the row as receive, and zeroes the movement and source
 * values, all within the same row schema.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.common.enums.AccountTypeEnum;

/**
 * 期初处理：数量、金额取反后计入期初，收发标识记为收，收发数量金额清零
 */
public class BeginInBeginMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public BeginInBeginMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        //基本数量
        BigDecimal baseqty = rowX.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
        // A null input counts as zero, so negate() always has a value; e.g. a null baseqty gives
        // bgn_qty 0.
        if (null == baseqty) {
            baseqty = BigDecimal.ZERO;
        }
        //账户类型
        String accounttype = rowX.getString(rowMeta.getFieldIndex("accounttype"));
        //标准成本
        BigDecimal standardcost = rowX.getBigDecimal(rowMeta.getFieldIndex("standardcost"));
        if (null == standardcost) {
            standardcost = BigDecimal.ZERO;
        }
        //实际成本
        BigDecimal actualcost = rowX.getBigDecimal(rowMeta.getFieldIndex("actualcost"));
        if (null == actualcost) {
            actualcost = BigDecimal.ZERO;
        }

        //取反计入期初，标记为收
        rowX.set(rowMeta.getFieldIndex("bgn_qty"), baseqty.negate());
        rowX.set(rowMeta.getFieldIndex("recorsed"), "0");
        // Standard-cost accounts use standardcost, while any other or null accounttype uses
        // actualcost; e.g. actualcost 50 gives bgn_amount -50.
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)){
            rowX.set(rowMeta.getFieldIndex("bgn_amount"), standardcost.negate());
        }else{
            rowX.set(rowMeta.getFieldIndex("bgn_amount"), actualcost.negate());
        }
        // Once these are zeroed, the row carries only its opening values and no receive or send
        // figures.
        rowX.set(rowMeta.getFieldIndex("rec_qty"), BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("rec_amount"), BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("sed_qty"), BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("sed_amount"), BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("baseqty"), BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("standardcost"), BigDecimal.ZERO);
        rowX.set(rowMeta.getFieldIndex("actualcost"), BigDecimal.ZERO);
        return rowX;
    }

}
