/*
 * Computes a running balance within each group and appends a subtotal row to every group. Rows are
 * sorted by order and grouped by group. An opening row ("period") adds its bak opening values to
 * the balance. Every other row adds its inflow and subtracts its outflow through getMovement, and
 * each row is stamped with the current balance. The subtotal row copies dimension fields from the
 * first row and carries the movement totals, the final balance and showField as its bill type
 * name. getMovement is also used by RealStartPeriodTransform.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * 按分组、按排序逐行计算结存：期初余额行的结存为期初，其后每行结存 = 上一行结存 + 本行收入 - 本行发出；
 * 每组最后加一行小计（收入、发出合计与最终结存）
 */
public class PeriodEndTransform implements IDataXTransform {

    /**
     * Dimension fields copied from the group's first row into the subtotal; no other field is
     * copied.
     */
    private static final String[] SUM_ROW_FIELDS = {"calorg", "costaccount", "material", "baseunit", "currency",
            "materialgroup", "year", "yearshow", "month", "period"};

    private String[] order;
    private String[] group;
    private String showField;

    public PeriodEndTransform(StockDetailDailyRptParam param, String[] order, String[] group, String showField, ReportDataCtx ctx) {
        this.order = order;
        this.group = group;
        this.showField = showField;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        String label = showField;
        // The balance is cumulative in row order, so order must put the opening row first;
        // otherwise rows before it would show balances without the opening.
        return srcData.orderBy(order).groupBy(group).reduceGroup(new GroupReduceFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void reduce(Iterable<RowX> rows, Collector collector) {
                // 合计：收入数量、收入金额、发出数量、发出金额
                BigDecimal[] sum = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                // The balance starts at zero, so a group with no opening row builds its balance
                // from movements alone.
                BigDecimal endQty = BigDecimal.ZERO;
                BigDecimal endAmount = BigDecimal.ZERO;
                // The first row is kept only to supply the subtotal's dimension values.
                RowX first = null;
                for (RowX row : rows) {
                    first = first == null ? row : first;
                    if ("period".equals(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject"))) {
                        // 期初余额行的期初数在 bak 字段里
                        endQty = endQty.add(StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinqtybak"));
                        endAmount = endAmount.add(StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinamountbak"));
                    } else {
                        // The array order is in qty, in amount, out qty, out amount, matching sum.
                        // For example, an opening of 10/100 followed by a receipt of 5/60 and an
                        // issue of 3/36 gives balances 10/100, 15/160 and 12/124, and a subtotal
                        // with in 5/60, out 3/36 and end 12/124.
                        BigDecimal[] movement = getMovement(row, rowMeta);
                        for (int i = 0; i < sum.length; i++) {
                            sum[i] = sum[i].add(movement[i]);
                        }
                        endQty = endQty.add(movement[0]).subtract(movement[2]);
                        endAmount = endAmount.add(movement[1]).subtract(movement[3]);
                    }
                    StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodendqty", endQty);
                    StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodendamount", endAmount);
                    collector.collect(row);
                }
                // An empty group emits nothing, not even a subtotal.
                if (first == null) {
                    return;
                }
                // The row is sized to the full field count so that setRowValue can reach any
                // column by name.
                RowX sumRow = new RowX(rowMeta.getFieldCount());
                for (String field : SUM_ROW_FIELDS) {
                    StockDetailDailyReportUtils.setRowValue(sumRow, rowMeta, field, StockDetailDailyReportUtils.getRowValue(first, rowMeta, field));
                }
                StockDetailDailyReportUtils.setRowValue(sumRow, rowMeta, "periodinqty", sum[0]);
                StockDetailDailyReportUtils.setRowValue(sumRow, rowMeta, "periodinamount", sum[1]);
                StockDetailDailyReportUtils.setRowValue(sumRow, rowMeta, "periodoutqty", sum[2]);
                StockDetailDailyReportUtils.setRowValue(sumRow, rowMeta, "periodoutamount", sum[3]);
                StockDetailDailyReportUtils.setRowValue(sumRow, rowMeta, "periodendqty", endQty);
                StockDetailDailyReportUtils.setRowValue(sumRow, rowMeta, "periodendamount", endAmount);
                // The subtotal is labelled with showField and tagged "period_all", the marker that
                // FilterTransform and FinalDataAmtTransform treat as a non-bill row.
                StockDetailDailyReportUtils.setRowValue(sumRow, rowMeta, "billtypename", label);
                StockDetailDailyReportUtils.setRowValue(sumRow, rowMeta, "bizentityobject", "period_all");
                // 小计行排在期初和收发记录之后
                StockDetailDailyReportUtils.setRowValue(sumRow, rowMeta, "priorityorder_first", "2");
                StockDetailDailyReportUtils.setRowValue(sumRow, rowMeta, "priorityorder", "1");
                collector.collect(sumRow);
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    /**
     * 一条收发记录对结存的影响：收入数量、收入金额、发出数量、发出金额。收入取 bak 字段（标准成本差异单取本期收入金额）
     */
    static BigDecimal[] getMovement(RowX row, RowMeta rowMeta) {
        // cal_stdcostdiffbill rows take their inflow amount from periodinamount instead of
        // periodinamountbak. Inflow quantity always comes from periodinqtybak, and outflow from
        // periodoutqty and periodoutamount.
        boolean stdCostDiff = "cal_stdcostdiffbill".equals(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject"));
        return new BigDecimal[]{
                StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinqtybak"),
                StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, stdCostDiff ? "periodinamount" : "periodinamountbak"),
                StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutqty"),
                StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutamount")};
    }
}
