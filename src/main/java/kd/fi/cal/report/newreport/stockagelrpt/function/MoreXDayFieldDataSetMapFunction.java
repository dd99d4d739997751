/*
 * Derives per-range amounts for an age report and fills in the last age range by difference.
 * Ranges are numbered 0 to intervalDays.length-1, and only the array's length is used. Ranges
 * before the last are read from fields range{i}qty, range{i}standardamount and
 * range{i}actualamount; the last range's three values are the row's baseqty, standardamount and
 * actualamount minus the sums of the earlier ranges. Each range's amount, and the row's overall
 * amount, is its standard amount plus its actual amount.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.util.ArrayUtils;

/**
 * 将分段设置粒度更改后的分段的数据量和金额存在字段中：根据设置的分段重算字段
 */
public class MoreXDayFieldDataSetMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    //分段
    private String[] intervalDays;

    public MoreXDayFieldDataSetMapFunction(RowMeta rowMeta, String[] intervalDays) {
        this.intervalDays = intervalDays;
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] map(Row rowX) {
        RowMeta resultRowMeta = getResultRowMeta();
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];
        for (String fieldName : rowMeta.getFieldNames()) {
            int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex] = rowX.get(fieldName);
        }
        BigDecimal baseqty = rowX.getBigDecimal("baseqty");
        BigDecimal standardamount = rowX.getBigDecimal("standardamount");
        // The row totals get no zero default here, unlike the per-range values below, so they are
        // expected to be present.
        BigDecimal actualamount = rowX.getBigDecimal("actualamount");

        int amountIndex = resultRowMeta.getFieldIndex("amount");
        newRow[amountIndex] = standardamount.add(actualamount);

        BigDecimal totalRangeQty = BigDecimal.ZERO;
        BigDecimal totalRangeStandardamount = BigDecimal.ZERO;
        BigDecimal totalRangeCctualamount = BigDecimal.ZERO;
        //累计除最后一个分段外各分段的数量和金额，最后一个分段用总数量减去其它分段的数量
        for (int i = 0; i < intervalDays.length - 1; i++) {
            String prevPrefixField = "range" + i;

            BigDecimal rangeqty = rowX.getBigDecimal(prevPrefixField+"qty");
            // Missing range values count as zero both in the sums and in the range amount.
            if(null == rangeqty){
                rangeqty = BigDecimal.ZERO;
            }
            totalRangeQty = totalRangeQty.add(rangeqty);

            BigDecimal rangestandardamount = rowX.getBigDecimal(prevPrefixField+"standardamount");
            if(null == rangestandardamount){
                rangestandardamount = BigDecimal.ZERO;
            }
            totalRangeStandardamount = totalRangeStandardamount.add(rangestandardamount);

            BigDecimal rangeactualamount = rowX.getBigDecimal(prevPrefixField+"actualamount");
            if(null == rangeactualamount){
                rangeactualamount = BigDecimal.ZERO;
            }
            totalRangeCctualamount = totalRangeCctualamount.add(rangeactualamount);

            //当前分段金额 = 实际金额 + 标准金额
            int rangeamountIndex = resultRowMeta.getFieldIndex(prevPrefixField+"amount");
            newRow[rangeamountIndex] = rangestandardamount.add(rangeactualamount);
        }


        //按设置粒度需要重算最大分段字段，将基本资料数量或金额减去前面全部分段相关字段得出
        String prefixField = "range"+(intervalDays.length - 1);
        int rangeqtyLastIndex = resultRowMeta.getFieldIndex(prefixField+"qty");
        // For example, with three intervals, baseqty 10, range0qty 4 and a null range1qty,
        // range2qty becomes 10 - 4 - 0 = 6.
        newRow[rangeqtyLastIndex] = baseqty.subtract(totalRangeQty);

        int rangestandardamountLastIndex = resultRowMeta.getFieldIndex(prefixField+"standardamount");
        newRow[rangestandardamountLastIndex] = standardamount.subtract(totalRangeStandardamount);

        int rangeactualamountLastIndex = resultRowMeta.getFieldIndex(prefixField+"actualamount");
        newRow[rangeactualamountLastIndex] = actualamount.subtract(totalRangeCctualamount);

        int rangeamountLastIndex = resultRowMeta.getFieldIndex(prefixField+"amount");
        BigDecimal rangestandardamountLast = standardamount.subtract(totalRangeStandardamount);
        BigDecimal rangeactualamountLast = actualamount.subtract(totalRangeCctualamount);
        // The last range amount is computed from the same differences, so it equals the two values
        // written just above added together.
        newRow[rangeamountLastIndex] = rangestandardamountLast.add(rangeactualamountLast);
        return newRow;
    }



    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = this.rowMeta;
        Field[] fields = sourceRowMeta.getFields();

        //大于某天字段
        String prefixField = "range"+(intervalDays.length - 1);
        List<Field> hasMoreXDayfields = new ArrayList<>(16);
        hasMoreXDayfields.add(new Field(prefixField+"qty",DataType.BigDecimalType));
        hasMoreXDayfields.add(new Field(prefixField+"standardamount",DataType.BigDecimalType));
        hasMoreXDayfields.add(new Field(prefixField+"actualamount",DataType.BigDecimalType));
        hasMoreXDayfields.add(new Field("amount",DataType.BigDecimalType));

        for(int i=0; i<intervalDays.length; i++){
            String amountField = "range"+i + "amount";
            hasMoreXDayfields.add(new Field(amountField,DataType.BigDecimalType));
        }
        return new RowMeta(ArrayUtils.concatAll(fields, hasMoreXDayfields.toArray(new Field[0])));
    }
}
