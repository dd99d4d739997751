/*
 * Gives each row of a group its age label, then spreads a known balance (totalqty and totalAmount
 * from the constructor) over the rows in the order they arrive. A row whose quantity reaches the
 * remaining balance takes the whole remainder and ends the group. Earlier rows keep their own
 * quantity and are valued at rangeAmountPrice. Because reduce lowers the totalqty and totalAmount
 * fields, a later call on the same instance starts from what earlier calls left.
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class DealGroupInterDaysMapFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private boolean showAgeGroup;
    /**
     * Unit price used to value a row that takes only part of the balance; a null price becomes
     * zero.
     */
    private BigDecimal rangeAmountPrice;
    private RowMeta rowMeta;
    /**
     * Labels written onto every row: agegroup when showAgeGroup is set, otherwise agedays.
     */
    private String agedays;
    private String agegroup;
    //该分组总金额
    private BigDecimal totalAmount;
    //该分组总数量
    private BigDecimal totalqty;

    public DealGroupInterDaysMapFunction(RowMeta rowMeta, boolean showAgeGroup, BigDecimal rangeAmountPrice,String agedays,String agegroup,BigDecimal totalAmount,BigDecimal totalqty) {
        this.showAgeGroup = showAgeGroup;
        if (rangeAmountPrice == null) {rangeAmountPrice = BigDecimal.ZERO; }
        this.rangeAmountPrice = rangeAmountPrice;
        this.rowMeta = rowMeta;
        this.agedays=agedays;
        this.agegroup=agegroup;
        if(null==totalAmount){
            this.totalAmount=BigDecimal.ZERO;
        }else{
            this.totalAmount=totalAmount;
        }
        if(null==totalqty){
            this.totalqty=BigDecimal.ZERO;
        }else{
            this.totalqty=totalqty;
        }
    }

    @Override
    public RowMeta getResultRowMeta() {return rowMeta;}

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        int agedaysIndex= rowMeta.getFieldIndex("agedays");
        int agegroupIndex= rowMeta.getFieldIndex("agegroup");
        int interrangeqtyIndex= rowMeta.getFieldIndex("interrangeqty");
        int interrangeamountIndex= rowMeta.getFieldIndex("interrangeamount");
        // Rows are buffered so the group size is known before any balance is assigned.
        List<RowX> resultList = new ArrayList<RowX>(16);

        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            if (showAgeGroup) {
                rowX.set(agegroupIndex,agegroup);
            }
            else{
                rowX.set(agedaysIndex,agedays);
            }
            resultList.add(rowX);
        }
        if (!resultList.isEmpty()) {
            // Example: balance qty 10, amount 100, price 8, rows 4, 3, 5. Row 4 leaves 6 and 68
            // and is emitted with amount 32. Row 3 leaves 3 and 44 and gets amount 24. Row 5
            // reaches the remaining 3, so it gets qty 3 and amount 44, and the loop stops. That is
            // 10 and 100 in total.
            if (resultList.size() != 1) {
                //根据入库时间由近至远倒排序，数量大于0才能往下算库龄，小于或等于0传当前值
                //如果第一次累计就大于或者等于结存，直接赋值
                //如果第一次累计小于结存，则继续循环，算下一条记录
                //累加记录中没有大于结存的，则最后一笔算补差
                for(RowX rowx : resultList){
                    BigDecimal interrangeqty=rowx.getBigDecimal(interrangeqtyIndex);
                    if(interrangeqty==null){
                        interrangeqty=BigDecimal.ZERO;
                    }
                    BigDecimal interrangeamount=rowx.getBigDecimal(interrangeamountIndex);
                    if(interrangeamount==null){
                        interrangeamount=BigDecimal.ZERO;
                    }
                    // Rows after the one that covers the remaining balance are never emitted.
                    if(interrangeqty.compareTo(totalqty)>=0){
                        rowx.set(interrangeqtyIndex,totalqty);
                        rowx.set(interrangeamountIndex,totalAmount);
                        collector.collect(rowx);
                        break;
                    }
                    // The price-based value is taken off the remaining amount, so the covering row
                    // later absorbs any rounding difference.
                    totalqty=totalqty.subtract(interrangeqty);
                    totalAmount=totalAmount.subtract(interrangeqty.multiply(rangeAmountPrice));
                    if(totalqty.compareTo(BigDecimal.ZERO)>0){
                        rowx.set(interrangeamountIndex,interrangeqty.multiply(rangeAmountPrice));
                        collector.collect(rowx);
                    }else{
                        rowx.set(interrangeqtyIndex,totalqty);
                        rowx.set(interrangeamountIndex,totalAmount);
                        collector.collect(rowx);
                    }
                }
            }
            else {
                // With one row, the balance fields are not lowered. The row is capped at the
                // balance if its quantity reaches it; otherwise it is valued at qty times price.
                BigDecimal interrangeqty=resultList.get(0).getBigDecimal(interrangeqtyIndex);
                if(interrangeqty==null){
                    interrangeqty=BigDecimal.ZERO;
                }
                if(interrangeqty.compareTo(totalqty)>=0){
                    resultList.get(0).set(interrangeqtyIndex,totalqty);
                    resultList.get(0).set(interrangeamountIndex,totalAmount);
                }
                else{
                    resultList.get(0).set(interrangeamountIndex,interrangeqty.multiply(rangeAmountPrice));
                }
                collector.collect(resultList.get(0));
            }
        }
    }
}
