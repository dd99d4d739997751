/*
 * Reuses the parent's reduce unchanged, so rows from the newer balance source are stamped with the
 * query period exactly as older balance rows are.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import kd.bos.algo.RowMeta;

/**
 * 新余额表（cal_bal）数据作为查询期间的期初余额，处理同旧余额表
 */
public class CalBalReduceFunc extends CalBalanceReduceFunc {

    private static final long serialVersionUID = 1L;

    public CalBalReduceFunc(RowMeta rowMeta, Integer period) {
        super(rowMeta, period);
    }
}
