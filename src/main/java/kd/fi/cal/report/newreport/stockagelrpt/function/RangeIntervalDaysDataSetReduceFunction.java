/*
 * Reduces one group of rows into per-interval quantities and amounts. Rows are sorted by
 * rangeflag, then each interval's interrangeqty is priced at the unit cost taken from the latest
 * non-zero baseqty and actualamount, until the running quantity reaches that baseqty; the interval
 * that reaches it receives the remainder and later rows are dropped. A negative baseqty instead
 * collapses the group into one row with rangeflag -1. When the intervals fall short of baseqty, a
 * further rangeflag -1 row carries the leftover quantity and amount.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 区间退货原始数据算法计算
 */
public class RangeIntervalDaysDataSetReduceFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public RangeIntervalDaysDataSetReduceFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iter) {
        List<Object[]> dataList = new ArrayList<>(16);
        RowMeta resultRowMeta = getResultRowMeta();

        //区间退货原始数量合计
        BigDecimal toatalactualqty = BigDecimal.ZERO;
        //区间退货实际金额 = 区间退货原始数量*单位实际总成本计算
        BigDecimal toatalactualamount = BigDecimal.ZERO;

        int interrangeqtyIndex = resultRowMeta.getFieldIndex("interrangeqty");
        int interrangeamountIndex = resultRowMeta.getFieldIndex("interrangeamount");
        int rangeflagIndex = resultRowMeta.getFieldIndex("rangeflag");
        BigDecimal baseqty = BigDecimal.ZERO;

        BigDecimal actualamount = BigDecimal.ZERO;
        //暂存基本数量：>0或<0
        BigDecimal tempBaseqty = BigDecimal.ZERO;
        //暂存金额：>0或<0
        BigDecimal tempAmount = BigDecimal.ZERO;
        //判断是否有小于0的区间，有则只取一个小于0的区间的rowx
        boolean baseqtyLessZero = false;
        //判断区间退货原始数量的大于基本数量的区间,若大于，则最后退货原始数据为当前区间，之后的区间不再处理
        boolean rangeqtyLargeBaseQty = false;
        //之前区间总数量
        BigDecimal preRowTotalQty = BigDecimal.ZERO;
        //之前区间总金额
        BigDecimal preRowTotalAmount = BigDecimal.ZERO;

        List<Row> resultRowLists = new ArrayList<>(16);

        List<Row> tempResultRowLists = new ArrayList<>(16);
        //先按rangeflag升序排序
        while (iter.hasNext()) {
            Row rowX = iter.next();
            tempResultRowLists.add(rowX);
        }
        // Sorting needs every row to carry a non-null rangeflag, since the values are unboxed;
        // rows with -1 come first.
        Collections.sort(tempResultRowLists, new Comparator<Row>() {
            @Override
            public int compare(Row rangeFirst, Row rangeSecond) {
                return Integer.compare(rangeFirst.getInteger("rangeflag"),rangeSecond.getInteger("rangeflag"));
            }
        });
        for(Row rowX:tempResultRowLists){
            Object[] srcRow = new Object[resultRowMeta.getFieldCount()];
            // Because getResultRowMeta returns rowMeta, each field keeps its input position.
            for (String fieldName : rowMeta.getFieldNames()) {
                int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
                srcRow[fieldIndex] = rowX.get(fieldName);
            }
            // baseqty and actualamount end up holding the last sorted row's values (zero when
            // null), which the closing steps use.
            baseqty = rowX.getBigDecimal("baseqty");
            if(baseqty == null){
                baseqty = BigDecimal.ZERO;
            }
            // tempBaseqty and tempAmount keep the most recent non-zero values, so a zero on a
            // later row does not reset them.
            if(baseqty != null && baseqty.compareTo(BigDecimal.ZERO) != 0){
                tempBaseqty = baseqty;
            }
            actualamount = rowX.getBigDecimal("actualamount");
            if(actualamount == null){
                actualamount = BigDecimal.ZERO;
            }
            if(actualamount != null && actualamount.compareTo(BigDecimal.ZERO) != 0){
                tempAmount = actualamount;
            }

            BigDecimal interrangeqty = rowX.getBigDecimal("interrangeqty");
            if(interrangeqty == null){
                interrangeqty = BigDecimal.ZERO;
            }
            // Rows seen before any non-zero baseqty are skipped entirely.
            if(null != tempBaseqty && tempBaseqty.compareTo(BigDecimal.ZERO) != 0){
                // Only the first row where the stored baseqty is negative is emitted, with the
                // stored quantity and amount; from then on the pricing block below is skipped.
                if(tempBaseqty.compareTo(BigDecimal.ZERO) < 0 && !baseqtyLessZero){
                    srcRow[interrangeamountIndex] = tempAmount;
                    srcRow[interrangeqtyIndex] = tempBaseqty;
                    dataList.add(srcRow);
                    resultRowLists.add(rowX);
                    baseqtyLessZero = true;
                    //不退出循环，因为退货数量和金额为小于0时，需要排除其它区间相关数据

                }

                if(!baseqtyLessZero){
                    //总计退货实际数量重排
                    toatalactualqty = toatalactualqty.add(interrangeqty);
                    //单据退货实际价格
                    BigDecimal actualprice = tempAmount.divide(tempBaseqty,10,4);
                    if(actualprice == null){
                        actualprice = BigDecimal.ZERO;
                    }
                    //总计退货实际金额
                    toatalactualamount = toatalactualamount.add(interrangeqty.multiply(actualprice));

                    // For example, with baseqty 10, amount 100 and sorted interval quantities 4,
                    // 5, 3: the first two rows get amounts 40 and 50, and the third pushes the
                    // total to 12, so it gets quantity 10 - 9 = 1 and amount 100 - 90 = 10.
                    if(toatalactualqty.compareTo(tempBaseqty) >= 0 && !rangeqtyLargeBaseQty){
                        //区间退货原始数量大于原始数量，需要取一个大于baseqty的区间的值，也需要去掉后面的日期区间：(当前区间baseqty - 之前所有区间数量)
                        srcRow[interrangeqtyIndex] = tempBaseqty.subtract(preRowTotalQty);
                        //(当前区间实际金额 - 之前所有区间总金额)
                        srcRow[interrangeamountIndex] = tempAmount.subtract(preRowTotalAmount);
                        dataList.add(srcRow);
                        resultRowLists.add(rowX);
                        rangeqtyLargeBaseQty = true;
                        // Later rows still add to toatalactualqty and toatalactualamount but are
                        // no longer emitted.
                        continue;
                    }
                    if(!rangeqtyLargeBaseQty){
                        preRowTotalQty = preRowTotalQty.add(interrangeqty);
                        preRowTotalAmount = preRowTotalAmount.add(interrangeqty.multiply(actualprice));

                        // interrangeqty on this row is kept as read; only the amount is set.
                        srcRow[interrangeamountIndex] =  interrangeqty.multiply(actualprice);
                        dataList.add(srcRow);
                        resultRowLists.add(rowX);
                    }

                }
            }

        }

        //若退货原始数据基本数量<0时，直接重新赋值返回当前一条数据，不计算其它区间值
        if(baseqtyLessZero){
            // The collapsed row copies fields from the first emitted row and takes the last row's
            // baseqty and actualamount; everything gathered so far is discarded.
            if(!resultRowLists.isEmpty()){
                Object[] diffrow = new Object[resultRowMeta.getFieldCount()];
                String[] fieldNames = rowMeta.getFieldNames();
                Row row = resultRowLists.get(0);
                for (String fieldName:fieldNames) {
                    int fieldIndex = rowMeta.getFieldIndex(fieldName);
                    diffrow[fieldIndex] = row.get(fieldName);
                }
                diffrow[interrangeqtyIndex] = baseqty;
                diffrow[interrangeamountIndex] = actualamount;
                diffrow[rangeflagIndex] = -1;
                dataList.clear();
                dataList.add(diffrow);
            }
        }else{//区间数量合计未达到基本数量时，差额数量和金额作为超出区间(rangeflag=-1)的一行
            // Only when no interval reached baseqty and something was emitted; with quantities 4
            // and 5 against baseqty 10 and amount 100, this adds a row with quantity 1 and amount
            // 10.
            if((!rangeqtyLargeBaseQty && baseqty.subtract(toatalactualqty).compareTo(BigDecimal.ZERO) != 0)
                    && !resultRowLists.isEmpty()){
                Object[] diffrow = new Object[resultRowMeta.getFieldCount()];
                String[] fieldNames = rowMeta.getFieldNames();
                Row row = resultRowLists.get(0);
                for (String fieldName:fieldNames) {
                    int fieldIndex = rowMeta.getFieldIndex(fieldName);
                    diffrow[fieldIndex] = row.get(fieldName);
                }
                diffrow[interrangeqtyIndex] = baseqty.subtract(toatalactualqty);
                diffrow[interrangeamountIndex] = actualamount.subtract(toatalactualamount);
                diffrow[rangeflagIndex] = -1;
                dataList.add(diffrow);
            }
        }

        return dataList.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
