/*
 * Passes each group's rows through, except those whose bizentityobject is "initbalance", and then
 * appends exactly one extra row tagged "year_total". While iterating, it keeps the key fields of
 * the last row read and the largest month seen. It sums the extension fields of "period_all" rows
 * and the yearly in and issue quantity and cost fields of "initbalance" rows. The total row is
 * built on the same rowMeta used to read the input, and the yearly sums are added into extension
 * fields matched by substrings of their names.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 合计方法
 */
public class CombineTotalReduceFunc extends GroupReduceFunction {

    /**
     * Used both to read fields by name and to size the total row, and returned as the result meta,
     * so input and output rows share one layout.
     */
    private RowMeta rowMeta;

    /**
     * May be null, in which case no extension field is summed or written to the total row.
     */
    private Set<String> periodInOutFieldKeySet;

    public CombineTotalReduceFunc(RowMeta rowMeta, Set<String> periodInOutFieldKeySet) {
        this.rowMeta = rowMeta;
        this.periodInOutFieldKeySet = periodInOutFieldKeySet;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        BigDecimal sum_yearinqty = BigDecimal.ZERO;
        BigDecimal sum_yearinactualcost = BigDecimal.ZERO;
        BigDecimal sum_yearissueqty = BigDecimal.ZERO;
        BigDecimal sum_yearissueactualcost = BigDecimal.ZERO;
        // Every non-price key starts at zero, so the total row gets a value for each key even when
        // the group has no "period_all" rows; keys containing "price" are left unset on the total
        // row.
        Map<String, BigDecimal> extFieldSumMap = new HashMap<>();
        if (periodInOutFieldKeySet != null) {
            for (String fieldKey : periodInOutFieldKeySet) {
                if (fieldKey.contains("price")) {
                    continue;
                }
                extFieldSumMap.put(fieldKey, BigDecimal.ZERO);
            }
        }
        // These defaults are what the total row carries if the group is empty, since a total row
        // is emitted even then.
        Integer year = 0;//年
        Integer month = 0;//月
        Long material = 0L;//物料
        Long costaccount = 0L;//核算要素
        Long calorg = 0L;//核算组织
        Long baseunit = 0L;//基本计量单位
        Long currency = 0L;//币别
        Long materialgroup = 0L;//物料组
        String materialmodelnum = null;//物料型号
        for (Iterator<RowX> iterator = iterable.iterator(); iterator.hasNext(); ) {
            RowX rowX = iterator.next();
            String bizentityobject = (String) StockDetailUtils.getRowValue(rowX, rowMeta, "bizentityobject");
            // Each row overwrites these values, so the total row takes them from the last row
            // read, with a null falling back to 0 (or null for the model number); parseInt and
            // parseLong throw on non-numeric text.
            year = StockDetailUtils.getRowValue(rowX, rowMeta, "year") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(rowX, rowMeta, "year").toString());
            // Month keeps the maximum over the group: for rows with months 3, 7 and 5 it ends at
            // 7.
            month = Math.max(month, StockDetailUtils.getRowValue(rowX, rowMeta, "month") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(rowX, rowMeta, "month").toString()));
            material = StockDetailUtils.getRowValue(rowX, rowMeta, "material") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(rowX, rowMeta, "material").toString());
            costaccount = StockDetailUtils.getRowValue(rowX, rowMeta, "costaccount") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(rowX, rowMeta, "costaccount").toString());
            calorg = StockDetailUtils.getRowValue(rowX, rowMeta, "calorg") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(rowX, rowMeta, "calorg").toString());
            baseunit = StockDetailUtils.getRowValue(rowX, rowMeta, "baseunit") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(rowX, rowMeta, "baseunit").toString());
            currency = StockDetailUtils.getRowValue(rowX, rowMeta, "currency") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(rowX, rowMeta, "currency").toString());
            materialgroup = StockDetailUtils.getRowValue(rowX, rowMeta, "materialgroup") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(rowX, rowMeta, "materialgroup").toString());
            materialmodelnum = StockDetailUtils.getRowValue(rowX, rowMeta, "materialmodelnum") == null ? null : StockDetailUtils.getRowValue(rowX, rowMeta, "materialmodelnum").toString();
            // Read for every row but only accumulated when the row is an "initbalance" row.
            BigDecimal yearinqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "yearinqty");
            BigDecimal yearinactualcost = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "yearinactualcost");
            BigDecimal yearissueqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "yearissueqty");
            BigDecimal yearissueactualcost = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "yearissueactualcost");
            //非初始化
            if ("period_all".equals(bizentityobject)) {
                // Only "period_all" rows feed the extension sums; all other forwarded rows are
                // emitted without adding to the total.
                for (Map.Entry<String, BigDecimal> entry : extFieldSumMap.entrySet()) {
                    BigDecimal val = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, entry.getKey());
                    entry.setValue(entry.getValue().add(val));
                }
            }
            if ("initbalance".equals(bizentityobject)) {
                sum_yearinqty = sum_yearinqty.add(yearinqty);
                sum_yearinactualcost = sum_yearinactualcost.add(yearinactualcost);
                sum_yearissueqty = sum_yearissueqty.add(yearissueqty);
                sum_yearissueactualcost = sum_yearissueactualcost.add(yearissueactualcost);
            }
            //初始化的不收集
            if (!"initbalance".equals(bizentityobject)) {
                collector.collect(rowX);
            }
        }

        // 增加汇总行
        RowX yearTotalRow = new RowX(rowMeta.getFieldCount());
        // The total row holds only the fields set below; any other column is left as a fresh RowX
        // holds it.
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "year", year);
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "yearshow", String.valueOf(year));
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "material", material);
        // Both period and month receive the largest month found in the group.
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "period", month);
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "month", month);
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "costaccount", costaccount);
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "calorg", calorg);
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "baseunit", baseunit);
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "currency", currency);
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "materialgroup", materialgroup);
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "materialmodelnum", materialmodelnum);
        for (Map.Entry<String, BigDecimal> entry : extFieldSumMap.entrySet()) {
            String key = entry.getKey();
            BigDecimal val = entry.getValue();
            // The first matching branch wins, so a key containing both "in" and "out" gets the
            // inbound sum. Example: "periodinqty" with a period_all sum of 10 and an initbalance
            // yearinqty sum of 5 becomes 15. A key matching no branch keeps only its period_all
            // sum.
            if (key.contains("in") && key.contains("qty")) {
                val = val.add(sum_yearinqty);
            } else if (key.contains("in") && key.contains("amount")) {
                val = val.add(sum_yearinactualcost);
            } else if (key.contains("out") && key.contains("qty")) {
                val = val.add(sum_yearissueqty);
            } else if (key.contains("out") && key.contains("amount")) {
                val = val.add(sum_yearissueactualcost);
            }
            StockDetailUtils.setRowValue(yearTotalRow, rowMeta, key, val);
        }
        // Fixed tag, order codes and label set the total row apart from the forwarded rows.
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "bizentityobject", "year_total");
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "priorityorder", "2");
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "priorityorder_first", "1");
        StockDetailUtils.setRowValue(yearTotalRow, rowMeta, "billtypename", "yearTotalName");
        // Collected after the loop, so it follows the group's forwarded rows in this call's
        // output.
        collector.collect(yearTotalRow);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
