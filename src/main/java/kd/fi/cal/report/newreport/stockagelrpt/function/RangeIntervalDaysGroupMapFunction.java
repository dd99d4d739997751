/*
 * Assigns each row a range flag by finding which day-count interval, counted back from endDate,
 * contains the row's bookdate. The constructor stores the row meta, the interval lengths as
 * numeric strings and the end date; map reads bookdate and writes the index of the matching
 * interval into rangeflag, returning the same row.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * @Description RangeIntervalDaysGroupMapFunction：校验数据日期，并给日期分段标志
 */
public class RangeIntervalDaysGroupMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	private String[] intervalDays ;
	private Date endDate;

	public RangeIntervalDaysGroupMapFunction(RowMeta rowMeta, String[] intervalDays, Date endDate) {
		this.rowMeta = rowMeta;
		this.intervalDays = intervalDays;
		this.endDate = endDate;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		
		int sumDay = 0;
		int preDay = 0;

		int bookdateIndex = rowMeta.getFieldIndex("bookdate");
		int rangeflagIndex = rowMeta.getFieldIndex("rangeflag");
		Date bookdate = rowX.getDate(bookdateIndex);
		bookdate = DateUtils.getDateYearMonthDay(bookdate);

		// Each pass bounds its range with offsets preDay and sumDay - 1 passed to
		// getTargetDateBySubDay; with intervals {"30","60","90"}, pass 0 uses 0 and 29, pass 1
		// uses 30 and 89, and the last entry is never read.
		for(int i=0;i<intervalDays.length - 1;i ++){
			int intervalDay = Integer.parseInt(intervalDays[i]);
			sumDay += intervalDay;
			//计算当前区间 截至日期
			Date endRangeDate = StockAgeReportUtil.getTargetDateBySubDay(endDate, preDay);
			endRangeDate = DateUtils.getDateYearMonthDay(endRangeDate);
			//计算当前区间 开始日期
			Date startRangeDate = StockAgeReportUtil.getTargetDateBySubDay(endDate, sumDay - 1);
			startRangeDate = DateUtils.getDateYearMonthDay(startRangeDate);
			
			
			// Both bounds are inclusive; a null bookdate or one outside every range leaves
			// rangeflag as it was.
			if(bookdate!=null && bookdate.compareTo(startRangeDate)>= 0 && bookdate.compareTo(endRangeDate)<=0){
				rowX.set(rangeflagIndex, i);
			}
			preDay = sumDay;
		}
		
		return rowX;
	}

}
