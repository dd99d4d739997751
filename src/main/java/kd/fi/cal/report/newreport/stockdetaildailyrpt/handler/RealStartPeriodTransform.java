/*
 * Folds movements dated before the query begin date into the group's opening row. Within each
 * group, the opening row ("period") is remembered. Rows whose bookdate is before beginDate are
 * dropped, and their net inflow minus outflow, taken from PeriodEndTransform.getMovement, is added
 * to the opening row's periodinqtybak and periodinamountbak. All other rows are emitted, and
 * without a begin date nothing changes.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
 * 开始日期在期间中间时，期间开始日到开始日期前一天的收发记录并入期初余额行，不再单独显示
 */
public class RealStartPeriodTransform implements IDataXTransform {

    private StockDetailDailyRptParam param;
    private String[] group;

    /**
     * The order and context arguments are not kept; only the grouping is used.
     */
    public RealStartPeriodTransform(StockDetailDailyRptParam param, String[] order, String[] group, ReportDataCtx ctx) {
        this.param = param;
        this.group = group;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        Date beginDate = param.getBeginDate();
        if (beginDate == null) {
            return srcData;
        }
        RowMeta rowMeta = srcData.getRowMeta();
        return srcData.groupBy(group).reduceGroup(new GroupReduceFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void reduce(Iterable<RowX> rows, Collector collector) {
                // If a group holds several opening rows, only the last one seen receives the
                // folded totals.
                RowX startRow = null;
                BigDecimal qty = BigDecimal.ZERO;
                BigDecimal amount = BigDecimal.ZERO;
                List<RowX> kept = new ArrayList<>();
                for (RowX row : rows) {
                    Object bookdate = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bookdate");
                    // Opening rows are tested first, so an opening row is kept even when its
                    // bookdate is before the begin date.
                    if ("period".equals(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject"))) {
                        startRow = row;
                    } else if (bookdate instanceof Date && ((Date) bookdate).before(beginDate)) {
                        BigDecimal[] movement = PeriodEndTransform.getMovement(row, rowMeta);
                        qty = qty.add(movement[0]).subtract(movement[2]);
                        amount = amount.add(movement[1]).subtract(movement[3]);
                        // Skipping the add to kept is what removes the early row from the output.
                        continue;
                    }
                    kept.add(row);
                }
                // Without an opening row, the folded totals are discarded and the early rows
                // simply disappear.
                if (startRow != null) {
                    // For example, an opening of 10/100 with an early receipt of 4/40 and an early
                    // issue of 1/10 becomes 13/130, and both early rows are gone.
                    StockDetailDailyReportUtils.setRowValue(startRow, rowMeta, "periodinqtybak",
                            StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(startRow, rowMeta, "periodinqtybak").add(qty));
                    StockDetailDailyReportUtils.setRowValue(startRow, rowMeta, "periodinamountbak",
                            StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(startRow, rowMeta, "periodinamountbak").add(amount));
                }
                // Emitting only after the loop ensures that the opening row, which sits in kept,
                // already carries the folded totals.
                for (RowX row : kept) {
                    collector.collect(row);
                }
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }
}
