/*
 * Calendar-based date helpers that work in the JVM default time zone. They truncate to the start
 * of the day, move to the end of the day, add calendar fields and count whole days. Every method
 * returns a new Date and leaves its argument unchanged.
 */
package kd.fi.cal.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 取日期的年月日，时分秒毫秒清零
     */
    public static Date getDateYearMonthDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 取日期当天的结束时间 23:59:59
     */
    public static Date getDayEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // Milliseconds are set to 0, so 23:59:59.500 on the same day lies after this end time.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 日期按日历字段（Calendar.DATE 等）加减
     */
    public static Date addDateTime(Date date, int field, int amount) {
        // Unlike the other methods, a null date is not guarded here.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    /**
     * 两个日期相差的天数（按年月日计，结束减开始）
     */
    public static int getDiffDays(Date startDate, Date endDate) {
        long diff = getDateYearMonthDay(endDate).getTime() - getDateYearMonthDay(startDate).getTime();
        // Rounding absorbs days of 23 or 25 hours. Example: March 1 to March 3 gives 2, and a
        // start after the end gives a negative count; null dates throw NullPointerException.
        return (int) Math.round(diff / 86400000.0);
    }

    /**
     * 当前系统日期（年月日）
     */
    public static Date getCurrentSystemDate() {
        return getDateYearMonthDay(new Date());
    }

    /**
     * 取日期当天的开始时间 00:00:00
     */
    public static Date getDayStartTime(Date date) {
        return getDateYearMonthDay(date);
    }
}
