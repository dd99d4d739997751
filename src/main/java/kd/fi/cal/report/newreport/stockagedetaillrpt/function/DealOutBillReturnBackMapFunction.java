/*
 * Turns a negative interrangeqty on rows whose calbilltype is "OUT" into its absolute value, so an
 * OUT row with -5 becomes 5. IN rows and all other fields are left as they are. The row is changed
 * in place and returned with the same layout.
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 出库单数量为负数时倒转成正数来算
 */
public class DealOutBillReturnBackMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public DealOutBillReturnBackMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int interrangeqtyIndex= rowMeta.getFieldIndex("interrangeqty");
        int calbilltypeIndex= rowMeta.getFieldIndex("calbilltype");
        BigDecimal interrangeqty= rowX.getBigDecimal(interrangeqtyIndex);
        // A null quantity is treated as zero, which is not negative, so such a row keeps its null.
        if(null==interrangeqty){
            interrangeqty=BigDecimal.ZERO;
        }
        String calbilltype =rowX.getString(calbilltypeIndex);
        if("OUT".equals(calbilltype)){
            if (interrangeqty.compareTo(BigDecimal.ZERO)<0){
                interrangeqty=interrangeqty.negate();
                rowX.set(interrangeqtyIndex,interrangeqty);
            }
        }
        return rowX;
    }
}
