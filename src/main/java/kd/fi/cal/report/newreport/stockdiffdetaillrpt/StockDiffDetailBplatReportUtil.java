/*
 * Builds the query condition for opening balances of the stock difference detail report from the
 * report parameter.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 库存差异明细表的公共方法
 */
public class StockDiffDetailBplatReportUtil {

    /**
     * 期初余额条件（cal_balance、cal_bal）：查询账簿下，年、月落在开始期间至结束期间的余额，每期余额带该期的期初数
     */
    public static QFilter getPeriodBeginBalFilter(StockDiffDetailReportParam reportParam, ReportDataCtx ctx) {
        // With start 202311 and end 202402 the filter keeps listed costaccounts and (year > 2023
        // or year = 2023 and month >= 11) and (year < 2024 or year = 2024 and month <= 2), which
        // covers periods 202311 through 202402 inclusive.
        int startYear = reportParam.getStartPeriod() / 100;
        int endYear = reportParam.getEndPeriod() / 100;
        QFilter filter = new QFilter("costaccount", "in", reportParam.getCostaccountIds());
        filter.and(new QFilter("year", ">", startYear)
                .or(new QFilter("year", "=", startYear).and("month", ">=", reportParam.getStartPeriod() % 100)));
        filter.and(new QFilter("year", "<", endYear)
                .or(new QFilter("year", "=", endYear).and("month", "<=", reportParam.getEndPeriod() % 100)));
        return filter;
    }
}
