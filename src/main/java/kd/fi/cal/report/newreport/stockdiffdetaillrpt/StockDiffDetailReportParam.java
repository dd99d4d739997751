/*
 * Read-only carrier of the stock difference detail query, with no setters. Its periods are yyyymm
 * ints that callers split with /100 and %100 into year and month.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt;

import java.io.Serializable;
import java.util.List;

/**
 * 库存差异明细表的查询参数
 */
public class StockDiffDetailReportParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否启用新余额模型（cal_bal） */
    private boolean newBalanceFlag;

    /** 成本账簿 id */
    private List<Long> costaccountIds;

    /** 开始期间、结束期间，yyyymm */
    private int startPeriod;
    private int endPeriod;

    public boolean isNewBalanceFlag() {
        return newBalanceFlag;
    }

    public List<Long> getCostaccountIds() {
        return costaccountIds;
    }

    public int getStartPeriod() {
        return startPeriod;
    }

    public int getEndPeriod() {
        return endPeriod;
    }
}
