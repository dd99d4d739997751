/*
 * Expands each grouped cost-difference row into one output row per entry of its embedded JSON
 * sub-entry table, taking the adjustment amount and cost element ids from that entry. Each copy
 * becomes IN or OUT by business type, and the period columns of the opposite direction are zeroed.
 * Its period amounts and backup columns are set from the entry amount, and fixed source markers
 * are stamped on it. Only copies with a nonzero in or out amount that also pass the sub-element
 * filter reach the collector.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class CostDiffDetailReduceFunc extends GroupReduceFunction {

    /**
     * Layout of both the incoming rows and the emitted rows, since getResultRowMeta returns it
     * unchanged; columns are located in it by name.
     */
    RowMeta rowMeta;
    /**
     * Written into billtypename of every emitted row.
     */
    String name;
    /**
     * When non-empty and filter_qty_amt is false, a row's costsubelement must be in this set to be
     * emitted; an empty set lets every nonzero row through.
     */
    Set<Long> subElementIds;
    /**
     * When true, the sub-element filter is bypassed even for a non-empty subElementIds.
     */
    boolean filter_qty_amt;
    /**
     * Zeroed by direction: keys containing "out" on IN rows, keys containing "in" on OUT rows.
     */
    private Set<String> periodInOutFieldKeySet;
    private Set<String> periodInQtyBakPeriodInAmountBakSet;


    public CostDiffDetailReduceFunc(RowMeta rowMeta, String name, Set<Long> subElementIds, boolean filter_qty_amt,
                                    Set<String> periodInOutFieldKeySet, Set<String> periodInQtyBakPeriodInAmountBakSet) {
        this.rowMeta = rowMeta;
        this.name = name;
        this.subElementIds = subElementIds;
        this.filter_qty_amt = filter_qty_amt;
        Set<String> fixedInOutFields = new HashSet<>(Arrays.asList("periodoutamount",
                "periodinamount"));
        // The two amount columns are written explicitly later, so the direction-based zeroing in
        // reduce leaves them alone; it zeroes the opposite direction's quantity and price columns.
        // A null set stays null and skips zeroing entirely.
        this.periodInOutFieldKeySet = (periodInOutFieldKeySet == null) ? null :
                periodInOutFieldKeySet.stream()
                        .filter(k -> !fixedInOutFields.contains(k))
                        .collect(Collectors.toSet());
        // The two fixed backup columns are removed because reduce always writes periodinqtybak and
        // periodinamountbak itself after the zeroing loops.
        Set<String> fixedBakFields = new HashSet<>(Arrays.asList("periodinqtybak", "periodinamountbak"));
        this.periodInQtyBakPeriodInAmountBakSet = (periodInQtyBakPeriodInAmountBakSet == null) ? null :
                periodInQtyBakPeriodInAmountBakSet.stream()
                        .filter(k -> !fixedBakFields.contains(k))
                        .collect(Collectors.toSet());
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            // 取新核算模式的数据单据体的金额和成本项目id,过滤
            String jsonData = row.getString(rowMeta.getFieldIndex("subentryentity_json"));
            // The JSON holds an "index" array naming the sub-entry columns and a "data" array with
            // one value array per sub-entry, aligned by position with "index".
            JSONObject jsonObject = JSON.parseObject(jsonData);
            JSONArray valuesData = jsonObject.getJSONArray("data");
            JSONArray indexData = jsonObject.getJSONArray("index");
            // Positions are found by name on the first entry and reused for the rest of this row's
            // entries; they reset for each input row. If a name is never found the position stays
            // -1, the search repeats on every entry, and the value keeps its default (zero amount,
            // null ids).
            int sub_adjustamt_index = -1;
            int sub_costelement_index = -1;
            int sub_costsubelement_index = -1;
            for (int index = 0; index < valuesData.size(); index++) {
                JSONArray values = valuesData.getJSONArray(index);
                // Each entry starts from a fresh copy of the source row, so values set for one
                // entry never leak into the next.
                Object[] copyRowVals = copyRow(row, rowMeta);
                // 新核算模式金额
                BigDecimal sub_adjustamt = BigDecimal.ZERO;
                // 成本项目ID
                Long costelement = null;
                Long costsubelement = null;
                if (sub_adjustamt_index == -1) {
                    for (int i = 0; i < indexData.size(); i++) {
                        // Before matching, any "ddiff" in a header name is rewritten to "diff",
                        // and the rewritten name is compared.
                        String subEntryField = indexData.get(i).toString().replace("ddiff", "diff");
                        if ("sub_adjustamt".equals(subEntryField)) {
                            // Values are parsed from their string form, so numeric and string JSON
                            // values both work, and a JSON null becomes zero. Example: index
                            // ["costelement_id","sub_adjustamt"] and data [[101,"12.50"]] give
                            // sub_adjustamt 12.50 and position 1.
                            sub_adjustamt = values.get(i) == null ? BigDecimal.ZERO : new BigDecimal(values.get(i).toString());
                            sub_adjustamt_index = i;
                            break;
                        }
                    }
                } else {
                    sub_adjustamt = values.get(sub_adjustamt_index) == null ? BigDecimal.ZERO : new BigDecimal(values.get(sub_adjustamt_index).toString());
                }
                if (sub_costelement_index == -1) {
                    for (int i = 0; i < indexData.size(); i++) {
                        String subEntryField = indexData.get(i).toString().replace("ddiff", "diff");
                        if ("costelement_id".equals(subEntryField)) {
                            costelement = values.get(i) == null ? null : Long.parseLong(values.get(i).toString());
                            sub_costelement_index = i;
                            break;
                        }
                    }
                } else {
                    costelement = values.get(sub_costelement_index) == null ? null : Long.parseLong(values.get(sub_costelement_index).toString());
                }
                if (sub_costsubelement_index == -1) {
                    for (int i = 0; i < indexData.size(); i++) {
                        String subEntryField = indexData.get(i).toString().replace("ddiff", "diff");
                        if ("costsubelement_id".equals(subEntryField)) {
                            costsubelement = values.get(i) == null ? null : Long.parseLong(values.get(i).toString());
                            sub_costsubelement_index = i;
                            break;
                        }
                    }
                } else {
                    costsubelement = values.get(sub_costsubelement_index) == null ? null : Long.parseLong(values.get(sub_costsubelement_index).toString());
                }

                RowX rowX = new RowX(copyRowVals);
                // Read from the copy before any column is overwritten, so these reflect the source
                // row.
                String biztype = StockDetailUtils.getRowValue(rowX, rowMeta, "calbilltype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "calbilltype");
                String accounttype = StockDetailUtils.getRowValue(rowX, rowMeta, "accounttype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "accounttype");
                String createtype = StockDetailUtils.getRowValue(rowX, rowMeta, "createtype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "createtype");
                Date auditdate = StockDetailUtils.getRowValue(rowX, rowMeta, "auditdate") == null ? null : (Date) StockDetailUtils.getRowValue(rowX, rowMeta, "auditdate");
                // A null period becomes 0 and a null year an empty string; both are written to
                // month and yearshow below.
                Integer period = StockDetailUtils.getRowValue(rowX, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(rowX, rowMeta, "period").toString());
                String year = StockDetailUtils.getRowValue(rowX, rowMeta, "year") == null ? "" : StockDetailUtils.getRowValue(rowX, rowMeta, "year").toString();
                // Only business type "A" is inbound; every other value, including empty, becomes
                // OUT.
                if ("A".equals(biztype)) {
                    StockDetailUtils.setRowValue(rowX, rowMeta, "calbilltype", "IN");
                    // 月末差异调整单 入库 对应出库期间的数据都强制为0处理
                    if (periodInOutFieldKeySet != null) {
                        for (String key : periodInOutFieldKeySet) {
                            if (key.contains("out") && rowMeta.getFieldIndex(key, false) >= 0) {
                                StockDetailUtils.setRowValue(rowX, rowMeta, key, BigDecimal.ZERO);
                            }
                        }
                    }
                } else {
                    StockDetailUtils.setRowValue(rowX, rowMeta, "calbilltype", "OUT");
                    // 月末差异调整单 出库 对应入库期间的数据都强制为0处理
                    if (periodInOutFieldKeySet != null) {
                        for (String key : periodInOutFieldKeySet) {
                            if (key.contains("in") && rowMeta.getFieldIndex(key, false) >= 0) {
                                StockDetailUtils.setRowValue(rowX, rowMeta, key, BigDecimal.ZERO);
                            }
                        }
                    }
                    // The backup set is zeroed only on OUT rows.
                    if (periodInQtyBakPeriodInAmountBakSet != null) {
                        for (String key : periodInQtyBakPeriodInAmountBakSet) {
                            if (key.contains("in") && rowMeta.getFieldIndex(key, false) >= 0) {
                                StockDetailUtils.setRowValue(rowX, rowMeta, key, BigDecimal.ZERO);
                            }
                        }
                    }
                }
                // Only type A with account type D and a create type other than C1 carries the
                // entry amount into periodinamount; every other combination gives zero, so the two
                // later branches have the same effect. Example: A, D, C2 with amount 12.50 gives
                // periodinamount 12.50 and periodoutamount 0.
                if ("A".equals(biztype) && "D".equals(accounttype) && !"C1".equals(createtype)) {
                    // 处理期间差异
                    StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", sub_adjustamt);
                } else if ("A".equals(biztype) && !"D".equals(accounttype)) {
                    // 按单调整
                    StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", BigDecimal.ZERO);
                } else {// 其余情况置为0
                    StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", BigDecimal.ZERO);
                }
                // Mirror rule for outbound rows: type B with account type D and a create type
                // other than C1 takes the amount.
                if ("B".equals(biztype) && "D".equals(accounttype) && !"C1".equals(createtype)) {
                    StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", sub_adjustamt);
                } else if ("B".equals(biztype) && !"D".equals(accounttype)) {
                    StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
                } else {
                    StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
                }
                // 核算模式的调整金额
                if ("A".equals(biztype)) {
                    // Type A keeps the entry amount here whatever its account and create type. An
                    // A row whose account type is not D therefore has a nonzero backup amount, but
                    // it is dropped by the nonzero check below.
                    StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamountbak", sub_adjustamt);
                } else {
                    StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamountbak", BigDecimal.ZERO);
                }
                // 数量备用列一律清空
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodinqtybak", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(rowX, rowMeta, "bizentityobject", "cal_stdcostdiffbill");
                StockDetailUtils.setRowValue(rowX, rowMeta, "srcobject", "costadjustbill");
                StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", name);
                StockDetailUtils.setRowValue(rowX, rowMeta, "priorityorder_first", "1");
                StockDetailUtils.setRowValue(rowX, rowMeta, "priorityorder", "0");
                StockDetailUtils.setRowValue(rowX, rowMeta, "audittime", auditdate);
                StockDetailUtils.setRowValue(rowX, rowMeta, "month", period);
                StockDetailUtils.setRowValue(rowX, rowMeta, "yearshow", year);
                // Clears the consumed JSON so that emitted rows do not carry the sub-entry table.
                StockDetailUtils.setRowValue(rowX, rowMeta, "subentryentity_json", null);
                StockDetailUtils.setRowValue(rowX, rowMeta, "costelement", costelement);
                StockDetailUtils.setRowValue(rowX, rowMeta, "costsubelement", costsubelement);

                BigDecimal periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodinamount");
                BigDecimal periodoutamount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodoutamount");
                // Rows whose in and out amounts are both zero are discarded. With subElementIds
                // {7} and filter_qty_amt false, an entry with costsubelement 7 and periodoutamount
                // 5 is collected, while one with 8 is dropped; with an empty set or filter_qty_amt
                // true, both are collected.
                if (BigDecimal.ZERO.compareTo(periodinamount) != 0 || BigDecimal.ZERO.compareTo(periodoutamount) != 0) {
                    if (subElementIds.isEmpty() || (!subElementIds.isEmpty() && filter_qty_amt)) {
                        collector.collect(rowX);
                    } else if (subElementIds.contains(costsubelement)) {
                        collector.collect(rowX);
                    }
                }
            }
        }
    }

    /**
     * Copies every column by position into a new array for a RowX; the two parameter columns are
     * set to a single space instead of copied.
     */
    private Object[] copyRow(RowX row, RowMeta rowMeta) {
        Object[] currRowVals = new Object[rowMeta.getFieldCount()];
        for (int index = 0; index < rowMeta.getFieldCount(); index++) {
            // 参数字段置为空字符
            if ("noupdatecalfields".equals(rowMeta.getFieldName(index))) {
                currRowVals[index] = " ";
            } else if ("subentryentityjson".equals(rowMeta.getFieldName(index))) {
                currRowVals[index] = " ";
            } else {
                currRowVals[index] = row.get(index);
            }
        }
        return currRowVals;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
