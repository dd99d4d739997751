/*
 * Marks each row with its age in days, from bookdate up to endDate, and copies baseqty into
 * interrangeqty. map normalizes both dates with DateUtils.getDateYearMonthDay, takes the whole-day
 * difference from getDiffDays, and writes it into rangeflag only when it does not exceed
 * retrospectDays.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.common.util.DateUtils;

/**
 * @Description 校验数据日期，并给日期分段标志
 */
public class RangeIntervalDaysMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	private Date endDate;
	private int retrospectDays;

	public RangeIntervalDaysMapFunction(RowMeta rowMeta, Date endDate, int retrospectDays) {
		this.rowMeta = rowMeta;
		this.endDate = endDate;
		this.retrospectDays = retrospectDays;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {

		int bookdateIndex = rowMeta.getFieldIndex("bookdate");
		int rangeflagIndex = rowMeta.getFieldIndex("rangeflag");
		Date bookdate = rowX.getDate(bookdateIndex);
		bookdate = DateUtils.getDateYearMonthDay(bookdate);
		// The normalized end date is stored back into the field, so later calls start from the
		// already normalized value.
		endDate = DateUtils.getDateYearMonthDay(endDate);

		// With endDate ten days after bookdate and retrospectDays 30, rangeflag becomes 10; a
		// bookdate after endDate gives a negative difference, which also passes the check.
		int diffDays = getDiffDays(bookdate, endDate);
		//获取日期差，如果小于等于回溯天数，则获取日期差并set到rowX当前行
		if (diffDays <= retrospectDays) {
			rowX.set(rangeflagIndex, diffDays);
		}
		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		int interrangeqtyIndex = rowMeta.getFieldIndex("interrangeqty");
		// interrangeqty is filled for every row, whether or not rangeflag was set.
		rowX.set(interrangeqtyIndex, rowX.getBigDecimal(baseqtyIndex));
		return rowX;
	}

	/**
	 * 输出两个日期之间的天数差 ex:endDate-beginDate
	 * @param beginDate
	 * @param endDate
	 * @return 天数差
	 */
	private int getDiffDays(Date beginDate, Date endDate) {
		if (beginDate == null || endDate == null)
			throw new IllegalArgumentException("getDiffDays param is null!");
		// Integer division truncates toward zero, so partial days are dropped.
		long diff = ((endDate.getTime() - beginDate.getTime()) / (1000 * 60 * 60 * 24));
		int days = (int) diff;
		return days;
	}

}
