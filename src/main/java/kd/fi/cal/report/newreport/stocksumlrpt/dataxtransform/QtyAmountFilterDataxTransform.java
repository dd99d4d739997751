/*
 * Turns the report's display options into one filter expression over the quantity and amount
 * fields and applies it to the source rows; the sibling transform reuses the same expression after
 * period grouping. Conditions are joined with and: one end-value test per periodend field, then
 * optional not-all-zero checks over the in and out fields and over the begin and end fields. With
 * no condition the input passes untouched.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * 按数量、金额显示条件过滤：期末数量/金额显示条件（A 等于0，B 不等于0，C 大于0，D 小于0），
 * 不显示收发都为0的记录，不显示期初、期末都为0的记录
 */
public class QtyAmountFilterDataxTransform implements IDataXTransform {

    private StockGatherSumReportParam reportParam;

    private ReportDataCtx ctx;

    public QtyAmountFilterDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        String filter = getFilter(reportParam);
        return filter == null ? srcData : srcData.filter(filter);
    }

    /**
     * 过滤表达式，无条件时为 null
     */
    public static String getFilter(StockGatherSumReportParam reportParam) {
        // A null key set counts as empty.
        List<String> qtyKeys = new ArrayList<>();
        List<String> amtKeys = new ArrayList<>();
        addKeys(qtyKeys, reportParam.getQtyFieldKeySet());
        addKeys(amtKeys, reportParam.getAmtFieldKeySet());
        List<String> allKeys = new ArrayList<>(qtyKeys);
        allKeys.addAll(amtKeys);
        List<String> conditions = new ArrayList<>();
        // Example: quantity condition C with quantity key periodendqty gives "periodendqty > 0";
        // two periodend keys give one condition each, and both must hold.
        addCondition(conditions, keysOf(qtyKeys, "periodend"), reportParam.getQtyShowCondition());
        addCondition(conditions, keysOf(amtKeys, "periodend"), reportParam.getAmountShowCondition());
        // With keys periodinqty and periodoutqty this adds "(periodinqty <> 0 or periodoutqty <>
        // 0)", so a row passes if any one of them is non-zero.
        if (reportParam.isNoShowZeroInOut()) {
            List<String> inOutKeys = keysOf(allKeys, "periodin");
            inOutKeys.addAll(keysOf(allKeys, "periodout"));
            addNotAllZero(conditions, inOutKeys);
        }
        if (!reportParam.isShowAllZero()) {
            List<String> beginEndKeys = keysOf(allKeys, "periodbegin");
            beginEndKeys.addAll(keysOf(allKeys, "periodend"));
            addNotAllZero(conditions, beginEndKeys);
        }
        return conditions.isEmpty() ? null : String.join(" and ", conditions);
    }

    private static void addKeys(List<String> keys, Set<String> fieldKeys) {
        if (fieldKeys != null) {
            keys.addAll(fieldKeys);
        }
    }

    /**
     * This is a substring match, so any key that contains the part anywhere is picked.
     */
    private static List<String> keysOf(List<String> keys, String part) {
        List<String> result = new ArrayList<>();
        for (String key : keys) {
            if (key.contains(part)) {
                result.add(key);
            }
        }
        return result;
    }

    private static void addCondition(List<String> conditions, List<String> keys, String showCondition) {
        if (StringUtils.isEmpty(showCondition)) {
            return;
        }
        // Any value other than A to D maps to null, and every key then gets the always-false "1 <>
        // 1", which removes all rows. An empty condition adds nothing.
        String op = "A".equals(showCondition) ? " = 0" : "B".equals(showCondition) ? " <> 0"
                : "C".equals(showCondition) ? " > 0" : "D".equals(showCondition) ? " < 0" : null;
        for (String key : keys) {
            conditions.add(op == null ? "1 <> 1" : key + op);
        }
    }

    private static void addNotAllZero(List<String> conditions, List<String> keys) {
        // No keys means no condition, rather than an empty "()".
        if (!keys.isEmpty()) {
            conditions.add("(" + String.join(" <> 0 or ", keys) + " <> 0)");
        }
    }
}
