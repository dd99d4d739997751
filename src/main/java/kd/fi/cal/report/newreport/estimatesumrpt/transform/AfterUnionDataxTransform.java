/*
 * Spreads each summary key over every period in the query range and carries the balance forward
 * from period to period. It finds the period types of the selected cost accounts and loads their
 * non-adjustment periods whose year*100+period number lies in the start..end range. These go into
 * the report parameter's period number map and into one period-ordered TreeMap per period type.
 * The source is grouped by the sum fields without the period. PeriodEndGroupFunction then emits
 * one row per period of the group's type, computing the opening and period-end quantity and amount
 * from the running balance.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.CalPeriodEndGroupFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * 逐期计算期初、期末：查询范围内每个期间一行，期初为上期期末（首期为期初暂估），加本期初始化数据，
 * 期末 = 期初 + 本期入库 - 本期核销
 */
public class AfterUnionDataxTransform implements IDataXTransform {

    private EstimateSumRptParam rptParam;

    public AfterUnionDataxTransform(EstimateSumRptParam reportParam, ReportDataCtx ctx) {
        this.rptParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 期间类型 -> (期间号 -> 期间)
        Map<Long, TreeMap<Integer, Long>> typePeriods = new HashMap<>(4);
        Set<Long> periodTypes = new HashSet<>(4);
        for (Row account : QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_costaccount",
                "calpolicy.periodtype as periodtype", new QFilter("id", "in", rptParam.getCostAccountIdSet()).toArray(), null)) {
            periodTypes.add(account.getLong("periodtype"));
        }
        QFilter periodQ = new QFilter("periodtype", "in", periodTypes);
        // Period numbers are compared as year*100+period, so for year Y, period 3 is Y*100+3. This
        // keeps the order across year boundaries.
        periodQ.and(QFilter.of("periodyear*100+periodnumber >= ?", rptParam.getStartPeriodNumber()));
        periodQ.and(QFilter.of("periodyear*100+periodnumber <= ?", rptParam.getEndPeriodNumber()));
        // Adjustment periods are left out, so they never get a row of their own or take part in
        // the carry-forward.
        periodQ.and("isadjustperiod", "=", false);
        try (DataSet periods = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period",
                "id,periodtype,periodyear,periodnumber", periodQ.toArray(), null)) {
            for (Row period : periods) {
                int number = period.getInteger("periodyear") * 100 + period.getInteger("periodnumber");
                // This fills a map shared through the report parameter, from period id to its
                // year*100+period number, for use by later steps.
                rptParam.getPeriodNumberMap().put(period.getLong("id"), number);
                // A TreeMap is keyed by period number, so values() iterates period ids from the
                // earliest to the latest.
                typePeriods.computeIfAbsent(period.getLong("periodtype"), k -> new TreeMap<>()).put(number, period.getLong("id"));
            }
        }
        // Leaving the period out of the grouping key puts all periods of one summary key into a
        // single group, which the running balance needs.
        return srcData.groupBy(EstimateSumRptHelper.getSumFieldsNoPeriod(rptParam))
                .reduceGroup(new PeriodEndGroupFunction(srcData.getRowMeta(), typePeriods));
    }

    /**
     * Turns one group's rows into a row for every period of its period type. The running quantity
     * and amount balances are threaded through the periods in ascending order.
     */
    private static class PeriodEndGroupFunction extends GroupReduceFunction {

        private static final long serialVersionUID = 1L;
        private RowMeta rowMeta;
        private RowMeta resultRowMeta;
        private Map<Long, TreeMap<Integer, Long>> typePeriods;

        PeriodEndGroupFunction(RowMeta rowMeta, Map<Long, TreeMap<Integer, Long>> typePeriods) {
            this.rowMeta = rowMeta;
            this.typePeriods = typePeriods;
            // The reduce writes the period-end quantity at index width and the amount at width+1.
            // The two added fields must therefore follow the source fields in that order.
            this.resultRowMeta = CalPeriodEndGroupFunction.addPeriodEndFields(rowMeta);
        }

        @Override
        public RowMeta getResultRowMeta() {
            return resultRowMeta;
        }

        @Override
        public void reduce(Iterable<RowX> iterable, Collector collector) {
            int periodIdx = rowMeta.getFieldIndex("period");
            int width = rowMeta.getFieldCount();
            // If two rows of a group have the same period id, the last one read wins.
            Map<Long, RowX> periodRows = new HashMap<>(16);
            // The last row read is the template. It supplies the key values for periods that have
            // no source row, and its period type selects the list of periods.
            RowX template = null;
            for (RowX rowX : iterable) {
                periodRows.put(rowX.getLong(periodIdx), rowX);
                template = rowX;
            }
            TreeMap<Integer, Long> periods = typePeriods.get(template.getLong(rowMeta.getFieldIndex("periodtype")));
            // A period type with no period in the range makes the whole group emit nothing.
            if (periods == null) {
                return;
            }
            // Index 0 holds the running quantity and index 1 the running amount, matching the
            // suffixes below.
            BigDecimal[] balance = {BigDecimal.ZERO, BigDecimal.ZERO};
            String[] suffixes = {"qty", "amount"};
            for (Long period : periods.values()) {
                // Each output row is a copy widened by two slots for the period-end quantity and
                // amount, so the source row's values array is never changed.
                RowX row = new RowX(Arrays.copyOf((periodRows.containsKey(period) ? periodRows.get(period) : template).values(), width + 2));
                // A period with no source row gets a copy of the template with every decimal
                // zeroed and its own period id. Its opening and end then equal the balance carried
                // in.
                if (!periodRows.containsKey(period)) {
                    for (int i = 0; i < width; i++) {
                        if (rowMeta.getField(i).getDataType() instanceof BigDecimalType) {
                            row.set(i, BigDecimal.ZERO);
                        }
                    }
                    row.set(periodIdx, period);
                }
                for (int s = 0; s < 2; s++) {
                    int beforeIdx = rowMeta.getFieldIndex("beforeperiod" + suffixes[s]);
                    // The opening is the previous end plus this row's beforeperiod and init
                    // values, and the end adds in and subtracts write-off. For example, a previous
                    // end of 10, beforeperiod 0, init 2, in 5 and write-off 3 gives an opening of
                    // 12 and an end of 14. In the first period the previous end is 0.
                    BigDecimal before = balance[s].add(row.getBigDecimal(beforeIdx))
                            .add(row.getBigDecimal(rowMeta.getFieldIndex("init" + suffixes[s])));
                    balance[s] = before.add(row.getBigDecimal(rowMeta.getFieldIndex("periodin" + suffixes[s])))
                            .subtract(row.getBigDecimal(rowMeta.getFieldIndex("periodwriteoff" + suffixes[s])));
                    // The beforeperiod field is overwritten with the computed opening, so the
                    // output shows the carried balance rather than the raw value.
                    row.set(beforeIdx, before);
                    row.set(width + s, balance[s]);
                }
                collector.collect(row);
            }
        }
    }
}
