package kd.fi.cal.report.newreport.stockdetaildailyrpt;

import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 存货明细日报行数据读写工具，与存货收发明细表共用同一套按字段名读写行值的方法
 */
public class StockDetailDailyReportUtils extends StockDetailUtils {
}
