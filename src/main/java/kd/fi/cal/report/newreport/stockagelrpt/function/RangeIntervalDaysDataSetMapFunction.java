/*
 * Tags each row with the age interval its bookdate falls into, relative to endDate, and moves
 * baseqty into a new interrangeqty field while setting baseqty to zero. With showAgeGroup,
 * intervalDays lists consecutive window lengths counted back from endDate and rangeflag is the
 * index of the matching window; without it, rangeflag is the whole-day distance to endDate when
 * that is within retrospectDays. Unmatched rows keep rangeflag -1. The layout adds rangeflag and
 * interrangeqty, plus interrangeamount when showAgeGroup is off.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * 区间退货原始数据算法计算
 */
public class RangeIntervalDaysDataSetMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    //分段
    private String[] intervalDays;
    //库龄基准日期
    private Date endDate;


    //查询区间
    private int retrospectDays;
    private boolean showAgeGroup;

    public RangeIntervalDaysDataSetMapFunction(RowMeta rowMeta, String[] intervalDays, Date endDate,int retrospectDays,boolean showAgeGroup) {
        this.rowMeta = rowMeta;
        this.intervalDays = intervalDays;
        this.endDate = endDate;
        this.showAgeGroup = showAgeGroup;
        this.retrospectDays = retrospectDays;
    }

    @Override
    public Object[] map(Row row) {
        RowMeta resultRowMeta = getResultRowMeta();
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];
        for (String fieldName : rowMeta.getFieldNames()) {
            int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex] = row.get(fieldName);
        }

        //默认为-1，未匹配天数范围
        int rangeflagIndex = resultRowMeta.getFieldIndex("rangeflag");
        newRow[rangeflagIndex] = -1;
        int sumDay = 0;
        int prevDay = 0;
        Date bookdate = row.getDate("bookdate");
        // Time of day is dropped so comparisons are by calendar date only.
        bookdate = DateUtils.getDateYearMonthDay(bookdate);
        //按天数分组与不按天数分组计算区间数量的计算不一致
        //按天数分组
        if(showAgeGroup){
            //循环截止到倒数第二个区间，最大区间不需要过滤
            for(int i=0; i< intervalDays.length-1; i++){
                // The last interval is never tested, so rows older than all earlier windows keep
                // -1.
                int intervalDay = Integer.parseInt(intervalDays[i]);
                // sumDay is the running total of window lengths; window i spans offsets prevDay
                // through sumDay-1 days before endDate, both ends inclusive.
                sumDay += intervalDay;

                //区间结束日期：基准日期减去之前累计天数
                Date endRangeDate = StockAgeReportUtil.getTargetDateBySubDay(endDate, prevDay);
                endRangeDate = DateUtils.getDateYearMonthDay(endRangeDate);

                //区间起始日期，算日期是包含当天的
                Date startRangeDate = StockAgeReportUtil.getTargetDateBySubDay(endDate, sumDay-1);
                // For example, with intervalDays 30, 60, 90, window 0 covers offsets 0 to 29 and
                // window 1 covers offsets 30 to 89.
                startRangeDate = DateUtils.getDateYearMonthDay(startRangeDate);

                // A null bookdate matches no window and keeps -1.
                if(bookdate != null && bookdate.compareTo(startRangeDate) >= 0
                        && bookdate.compareTo(endRangeDate) <= 0){
                    newRow[rangeflagIndex] = i;
                }
                prevDay = sumDay;
            }

            int interrangeqtyIndex = resultRowMeta.getFieldIndex("interrangeqty");
            // interrangeqty is read from the original row, so the zero written to baseqty below
            // does not affect it.
            newRow[interrangeqtyIndex] = row.getBigDecimal("baseqty");

            //原基本数量移入区间数量，基本数量置为0
            int baseqtyIndex = resultRowMeta.getFieldIndex("baseqty");
            newRow[baseqtyIndex] = BigDecimal.ZERO;

        }else{//不按天数分组

            // The truncated endDate is stored back in the field, so later rows use the truncated
            // value.
            endDate = DateUtils.getDateYearMonthDay(endDate);
            // getDiffDays rejects a null bookdate with IllegalArgumentException.
            int diffDays = getDiffDays(bookdate,endDate);
            // For example, a bookdate 5 days before endDate with retrospectDays 30 gives rangeflag
            // 5; a gap of 31 days keeps -1.
            if(diffDays <= retrospectDays){
                newRow[rangeflagIndex] = diffDays;
            }

            int interrangeqtyIndex = resultRowMeta.getFieldIndex("interrangeqty");
            newRow[interrangeqtyIndex] = row.getBigDecimal("baseqty");

            //原基本数量移入区间数量，基本数量置为0
            int baseqtyIndex = resultRowMeta.getFieldIndex("baseqty");
            newRow[baseqtyIndex] = BigDecimal.ZERO;
        }

        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = this.rowMeta;
        Field[] fields = sourceRowMeta.getFields();

        if(showAgeGroup){
            //根据天数字段区分区间查询
            Field[] intervalRangeFields = {new Field("rangeflag", DataType.IntegerType),new Field("interrangeqty", DataType.BigDecimalType)};
            return new RowMeta(ArrayUtils.concatAll(fields, intervalRangeFields));
        }else{
            //根据天数字段区分区间查询
            Field[] intervalRangeFields = {new Field("rangeflag", DataType.IntegerType),new Field("interrangeqty", DataType.BigDecimalType),new Field("interrangeamount", DataType.BigDecimalType)};
            // interrangeamount is only declared here; map leaves it null.
            return new RowMeta(ArrayUtils.concatAll(fields, intervalRangeFields));
        }

    }

    private int getDiffDays(Date beginDate,Date endDate){
        if(beginDate == null || endDate == null){
            throw new IllegalArgumentException("getDiffDays param is null!");
        }
        // The millisecond difference is divided by one day's milliseconds and truncated toward
        // zero, so a partial day does not count.
        long diff = (endDate.getTime() - beginDate.getTime())/(1000 * 60 * 60 * 24);
        int days = (int) diff;
        return days;
    }

}
