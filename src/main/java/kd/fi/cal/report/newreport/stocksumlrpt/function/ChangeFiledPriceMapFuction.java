/*
 * Recomputes price fields from the amount and quantity in the same row. Each price key names its
 * partner fields by swapping "price" for "qty" and for "amount". When all three fields exist in
 * the schema, the price becomes amount divided by quantity. All three key sets must be non-null,
 * but only the price keys are read.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 取成本无单价，金额除以数量得
 **/
public class ChangeFiledPriceMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private Set<String> qtyFieldKeySet; // 数量指标字段key
    private Set<String> amtFieldKeySet;// 金额指标字段key
    private Set<String> priceFieldKeySet; // 价格指标字段key


    /**
     * Only the price key set decides which fields change; the quantity and amount sets act just as
     * a non-null guard in map.
     */
    public ChangeFiledPriceMapFuction(RowMeta rowMeta, Set<String> qtyFieldKeySet,
                                      Set<String> amtFieldKeySet, Set<String> priceFieldKeySet) {

        this.rowMeta = rowMeta;
        this.qtyFieldKeySet = qtyFieldKeySet;
        this.amtFieldKeySet = amtFieldKeySet;
        this.priceFieldKeySet = priceFieldKeySet;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        if (priceFieldKeySet == null || qtyFieldKeySet == null || amtFieldKeySet == null) {
            return rowX;
        }
        for (String priceKey : priceFieldKeySet) {
            // For example, periodbeginprice pairs with periodbeginqty and periodbeginamount.
            String qtyKey = priceKey.replace("price", "qty");
            String amtKey = priceKey.replace("price", "amount");
            int priceIndex = rowMeta.getFieldIndex(priceKey);
            int qtyIndex = rowMeta.getFieldIndex(qtyKey);
            int amtIndex = rowMeta.getFieldIndex(amtKey);
            if (priceIndex >= 0 && qtyIndex >= 0 && amtIndex >= 0) {
                rowX.set(priceIndex,
                        getPriceSelect(rowX.getBigDecimal(amtIndex), rowX.getBigDecimal(qtyIndex)));
            }
        }
        return rowX;
    }

    /**
     * The result has 20 decimal places, rounded half up, so 10 / 3 gives 3.33333333333333333333. A
     * null amount, a null quantity or a zero quantity gives zero rather than a failed division.
     */
    private BigDecimal getPriceSelect(BigDecimal amount, BigDecimal qty) {
        BigDecimal price = BigDecimal.ZERO;
        if (amount != null && qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
            price = amount.divide(qty, 20, BigDecimal.ROUND_HALF_UP);
        }
        return price;
    }
}
