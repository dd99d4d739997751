/*
 * Passes through the rows of one group and appends a total row built from them. Quantity and
 * amount keys from both key sets, but no key containing price, are summed over rows whose
 * bizentityobject equals the target name. That name is period_all when model is "new" and
 * period_all_copy otherwise. The other rows are filtered by showtotal. The total row takes year,
 * month, cost account and calculation org from the last row in the group. It is labelled total,
 * with sort priority 4 and marker totalName.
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
 * 按分组汇总period_all行的数量金额字段，生成合计行
 */

public class PeriodTotalSumReduceGroupFunc extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    /**
     * When true, only rows already named total pass through. When false, every row except
     * initbalance passes.
     */
    private boolean showtotal;
    /**
     * Decides the total row's material: null when true, Long.MAX_VALUE when false.
     */
    private boolean topsumrow;
    /**
     * Only the exact value "new" selects period_all as the target; any other value, null included,
     * selects period_all_copy.
     */
    private  String model;
    private Set<String> periodInOutFieldKeySet;
    private  Set<String> periodEndFieldKeySet;

    public PeriodTotalSumReduceGroupFunc(RowMeta rowMeta, boolean showtotal, boolean topsumrow,String model, Set<String> periodInOutFieldKeySet, Set<String> periodEndFieldKeySet){
        this.rowMeta = rowMeta;
        this.showtotal = showtotal;
        this.topsumrow = topsumrow;
        this.model = model;
        this.periodInOutFieldKeySet = periodInOutFieldKeySet;
        this.periodEndFieldKeySet = periodEndFieldKeySet;

    }


    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> it = iterable.iterator();
        Integer month = 0;
        Integer year = 0;
        Long curMaterial = 0L;
        Long curCostaccount = 0L;
        Long curCalorg = 0L;
        Long currency = 0L;

        // Price keys are left out, so the total row's price fields are not set here. A quotient
        // such as the one FinalDataPriceMapFunc computes can supply them.
        Map<String, BigDecimal> fieldSumMap = new HashMap<>();
        if (periodInOutFieldKeySet != null) {
            for (String key : periodInOutFieldKeySet) {
                if (!key.contains("price")) { // 单价不参与汇总
                    fieldSumMap.put(key, BigDecimal.ZERO);
                }
            }
        }
        if (periodEndFieldKeySet != null) {
            for (String key : periodEndFieldKeySet) {
                if (!key.contains("price")) { // 单价不参与汇总
                    fieldSumMap.put(key, BigDecimal.ZERO);
                }
            }
        }



        while (it.hasNext()) {
            RowX row = it.next();
            String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "bizentityobject");
            String target;
            if ("new".equals(model)) {
                target = "period_all";
            } else {
                target = "period_all_copy";
            }
            // These values are overwritten on every row, from any object, so the total row carries
            // those of the last row. In an empty group they stay 0.
            year = StockDetailUtils.getRowValue(row, rowMeta, "year") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "year").toString());
            month = StockDetailUtils.getRowValue(row, rowMeta, "month") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "month").toString());
            curCostaccount = StockDetailUtils.getRowValue(row, rowMeta, "costaccount") == null ? 0 : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "costaccount").toString());
            curCalorg = StockDetailUtils.getRowValue(row, rowMeta, "calorg") == null ? 0 : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "calorg").toString());

            if (target.equals(bizEntityObject)) {
                Long rowMaterial = StockDetailUtils.getRowValue(row, rowMeta, "material") == null ? 0 : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "material").toString());
                // Keeps the largest material id seen on target rows. A null material counts as 0.
                curMaterial = curMaterial.compareTo(rowMaterial) >= 0 ? curMaterial : rowMaterial;
                //汇总逻辑
                for (Map.Entry<String, BigDecimal> entry : fieldSumMap.entrySet()) {
                    // Example: two period_all rows with periodinqty 2 and 3 leave 5 in the map for
                    // periodinqty.
                    BigDecimal val = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, entry.getKey());
                    entry.setValue(entry.getValue().add(val));
                }
            }


            // Pass-through filtering is done in the same loop as summing, so a target row is
            // summed whether or not it is emitted.
            if (showtotal) {
                if ("total".equals(bizEntityObject)) {
                    collector.collect(row);
                }
            } else {
                if (!"initbalance".equals(bizEntityObject)) {
                    collector.collect(row);
                }
            }
        }
        // A fresh row of the schema's width. Fields not set below keep whatever a new RowX holds.
        RowX newRow = new RowX(rowMeta.getFieldCount());
        StockDetailUtils.setRowValue(newRow, rowMeta, "year", year);
        StockDetailUtils.setRowValue(newRow, rowMeta, "yearshow", year + "");

        if (!topsumrow) {
            StockDetailUtils.setRowValue(newRow, rowMeta, "material", Long.MAX_VALUE);
        } else {
            StockDetailUtils.setRowValue(newRow, rowMeta, "material", null);
        }
        StockDetailUtils.setRowValue(newRow, rowMeta, "period", month);
        StockDetailUtils.setRowValue(newRow, rowMeta, "month", month);
        StockDetailUtils.setRowValue(newRow, rowMeta, "costaccount", curCostaccount);
        StockDetailUtils.setRowValue(newRow, rowMeta, "calorg", curCalorg);
        //其他字段处理
        StockDetailUtils.setRowValue(newRow, rowMeta, "baseunit", null);
        // currency is never reassigned, so the total row always has currency 0.
        StockDetailUtils.setRowValue(newRow, rowMeta, "currency", currency);
        //合计行物料分组和型号置空
        StockDetailUtils.setRowValue(newRow, rowMeta, "materialgroup", null);
        StockDetailUtils.setRowValue(newRow, rowMeta, "materialmodelnum", null);

        //量金额更新
        for (Map.Entry<String, BigDecimal> entry : fieldSumMap.entrySet()) {
            StockDetailUtils.setRowValue(newRow, rowMeta, entry.getKey(), entry.getValue());
        }
        StockDetailUtils.setRowValue(newRow, rowMeta, "bizentityobject", "total");
        StockDetailUtils.setRowValue(newRow, rowMeta, "priorityorder", "2");
        // 合计行排序优先级
        StockDetailUtils.setRowValue(newRow, rowMeta, "priorityorder_first", "4");
        StockDetailUtils.setRowValue(newRow, rowMeta, "billtypename", "totalName");

        // newRow's bizentityobject was set to "total" just above, so the check always passes. The
        // total row is emitted in both branches, even for an empty group.
        if (showtotal) {
            String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(newRow, rowMeta, "bizentityobject");
            if ("total".equals(bizEntityObject)) {
                collector.collect(newRow);
            }
        } else {
            collector.collect(newRow);
        }


    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
