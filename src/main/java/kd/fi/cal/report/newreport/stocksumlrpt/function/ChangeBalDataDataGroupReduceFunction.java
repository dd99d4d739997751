/*
 * Turns balance rows into one row per requested report period, carrying each balance forward into
 * the periods it spans. For every input row, reduce stamps a yyyyMM period number on the row and
 * tests it against each target in periodNumberList. A target earlier than the cost account's start
 * period in costaccountIdSysMap is skipped. A target that lies strictly between the row's own
 * period and its endperiod gets a new row whose opening fields take the row's closing values and
 * whose receipt and issue fields are zero. A target equal to the row's own period passes the
 * original row through.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 汇总 物料余额表（算法）
 **/
public class ChangeBalDataDataGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Input and output share this schema; every field is looked up by name, so the names used in
     * reduce must exist in it.
     */
    private RowMeta rowMeta;
    /**
     * Targets are yyyyMM integers, and each input row is checked against every one, so a single
     * row can produce several output rows.
     */
    private List<Integer> periodNumberList;
    //成本核算周期信息
    private Map<Long, Integer> costaccountIdSysMap;
    private Set<String> qtyFieldKeySet; // 数量指标字段key
    private Set<String> amtFieldKeySet;// 金额指标字段key

    public ChangeBalDataDataGroupReduceFunction(RowMeta rowMeta, List<Integer> periodNumberList,
                                                Map<Long, Integer> costaccountIdSysMap, Set<String> qtyFieldKeySet, Set<String> amtFieldKeySet) {
        this.rowMeta = rowMeta;
        this.periodNumberList = periodNumberList;
        this.costaccountIdSysMap = costaccountIdSysMap;
        this.qtyFieldKeySet = qtyFieldKeySet;
        this.amtFieldKeySet = amtFieldKeySet;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }


    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        int yearIndex = rowMeta.getFieldIndex("year");
        int monthIndex = rowMeta.getFieldIndex("month");
        int periodIndex = rowMeta.getFieldIndex("period");
        int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
        int endperiodIndex = rowMeta.getFieldIndex("endperiod");
        int costaccountIndex = rowMeta.getFieldIndex("costaccount");
        String[] fieldNames = rowMeta.getFieldNames();
        for (Iterator<RowX> rdIt = iterable.iterator(); rdIt.hasNext(); ) {
            RowX row = rdIt.next();
            int year = row.getInteger(yearIndex);
            int month = row.getInteger(monthIndex);
            // Year 2023 and month 4 give 202304; this is written back so that a row passed through
            // unchanged also carries its period number.
            int rowPeriodNumber = year * 100 + month;
            row.set(periodnumberIndex, rowPeriodNumber);
            int endperiod = row.getInteger(endperiodIndex);
            Long costaccountId = row.getLong(costaccountIndex);
            Integer period = row.getInteger(periodIndex);
            for (Integer periodNumber : periodNumberList) {
                // A target before the account's start period produces nothing for this row,
                // neither a carried copy nor the original.
                if (costaccountIdSysMap != null && costaccountIdSysMap.containsKey(costaccountId)) {
                    Integer sysperiodId = costaccountIdSysMap.get(costaccountId);
                    if (sysperiodId != null && sysperiodId != 0) {
                        if (periodNumber < sysperiodId) {
                            continue;
                        }
                    }
                }
                // endperiod is an exclusive bound: a row for 202301 with endperiod 202304 yields
                // copies for targets 202302 and 202303, but none for 202304.
                if (rowPeriodNumber < periodNumber && endperiod > periodNumber) {
                    RowX newRow = new RowX(rowMeta.getFieldCount());
                    // The date fields come from the target, so 202303 gives year 2023, month 3 and
                    // period 3; every other field is copied from the source row.
                    for (String fieldName : fieldNames) {
                        if ("month".equals(fieldName)) {
                            newRow.set(monthIndex, periodNumber % 100);
                        } else if ("year".equals(fieldName)) {
                            newRow.set(yearIndex, periodNumber / 100);
                        } else if ("period".equals(fieldName)) {
                            newRow.set(periodIndex, periodNumber % 100);
                        } else if ("periodnumber".equals(fieldName)) {
                            newRow.set(periodnumberIndex, periodNumber);
                        } else {
                            newRow.set(rowMeta.getFieldIndex(fieldName), row.get(rowMeta.getFieldIndex(fieldName)));
                        }
                    }
                    // Each closing quantity becomes the copy's opening quantity, so periodendqty
                    // is copied into periodbeginqty; the copy has no movement, so its receipt and
                    // issue quantities are zeroed; keys with no matching field are ignored.
                    if (qtyFieldKeySet != null && !qtyFieldKeySet.isEmpty()) {
                        for (String fieldKey : qtyFieldKeySet) {
                            if (fieldKey.contains("periodend")) {
                                String beginKey = fieldKey.replace("periodend", "periodbegin");
                                int endIdx = rowMeta.getFieldIndex(fieldKey);
                                int beginIdx = rowMeta.getFieldIndex(beginKey);
                                if (endIdx >= 0 && beginIdx >= 0) {
                                    newRow.set(beginIdx, row.getBigDecimal(endIdx));
                                }
                            } else if (fieldKey.contains("periodin") || fieldKey.contains("periodout")) {
                                int idx = rowMeta.getFieldIndex(fieldKey);
                                if (idx >= 0) {
                                    newRow.set(idx, BigDecimal.ZERO);
                                }
                            }
                        }
                    }
                    // Amounts get the same treatment as quantities: closing amount into opening
                    // amount, receipt and issue amounts zeroed.
                    if (amtFieldKeySet != null && !amtFieldKeySet.isEmpty()) {
                        for (String fieldKey : amtFieldKeySet) {
                            if (fieldKey.contains("periodend")) {
                                String beginKey = fieldKey.replace("periodend", "periodbegin");
                                int endIdx = rowMeta.getFieldIndex(fieldKey);
                                int beginIdx = rowMeta.getFieldIndex(beginKey);
                                if (endIdx >= 0 && beginIdx >= 0) {
                                    newRow.set(beginIdx, row.getBigDecimal(endIdx));
                                }
                            } else if (fieldKey.contains("periodin") || fieldKey.contains("periodout")) {
                                int idx = rowMeta.getFieldIndex(fieldKey);
                                if (idx >= 0) {
                                    newRow.set(idx, BigDecimal.ZERO);
                                }
                            }
                        }
                    }
                    collector.collect(newRow);
                } else if (rowPeriodNumber == periodNumber && period != null && period != 0) {
                    collector.collect(row);
                }
            }
        }
    }

}
