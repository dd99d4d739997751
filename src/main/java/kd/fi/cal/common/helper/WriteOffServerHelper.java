/*
 * Finds the earliest book date among write-off subentries of cost records that match the cost
 * accounts and the write-off type. Each optional argument that is not null adds one more AND
 * condition, so the period bounds can be combined freely. No matching row gives null.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 暂估核销服务
 */
public class WriteOffServerHelper {

    /**
     * 核销记录的最早记账日期
     *
     * @param costAccountIds     成本账簿
     * @param startPeriodId      核销期间从（id）
     * @param endPeriodId        核销期间至（id）
     * @param writeoffType       I 入库暂估，S 销售出库
     * @param beforePeriodNumber 核销期间早于此期间号（年*100+期间）
     * @param beforePeriodId     核销期间早于此期间（id）
     * @param otherFilter        其他条件
     */
    public static Date getMinBookDateByPurAccountIds(Set<Long> costAccountIds, Long startPeriodId, Long endPeriodId,
            String writeoffType, Integer beforePeriodNumber, Long beforePeriodId, QFilter otherFilter) {
        QFilter q = new QFilter("costaccount", "in", costAccountIds);
        // Only records with status A are considered.
        q.and("writeoffstatus", "=", "A");
        // Type S maps to OUT; any other value, including null, maps to IN.
        q.and("calbilltype", "=", "S".equals(writeoffType) ? "OUT" : "IN");
        if (startPeriodId != null) {
            q.and("writeoffperiod", ">=", startPeriodId);
        }
        if (endPeriodId != null) {
            q.and("writeoffperiod", "<=", endPeriodId);
        }
        if (beforePeriodNumber != null) {
            // The period number combines year and period: 2024 period 3 is 202403, so a
            // beforePeriodNumber of 202403 keeps periods up to 2024 period 2.
            q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber < ?", beforePeriodNumber));
        }
        if (beforePeriodId != null) {
            // This compares period ids, not period numbers.
            q.and("writeoffperiod", "<", beforePeriodId);
        }
        if (otherFilter != null) {
            q.and(otherFilter);
        }
        Date minDate = null;
        // The minimum is found by scanning in Java; null book dates are ignored.
        try (DataSet ds = QueryServiceHelper.queryDataSet(WriteOffServerHelper.class.getName(),
                "cal_costrecord_subentity", "bookdate", q.toArray(), null)) {
            for (Row row : ds) {
                Date bookDate = row.getDate("bookdate");
                if (bookDate != null && (minDate == null || bookDate.before(minDate))) {
                    minDate = bookDate;
                }
            }
        }
        return minDate;
    }
}
