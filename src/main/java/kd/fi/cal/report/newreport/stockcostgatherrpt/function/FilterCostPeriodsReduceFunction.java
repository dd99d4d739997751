/*
 * Rolls rows booked before the query start date into the opening balance, so the receive and send
 * columns hold only movements inside the queried range. For each such row it adds received minus
 * sent to bgn_qty and bgn_amount. It then zeroes every rec/sed quantity and amount column,
 * including the per-type columns. Rows on or after the start date, or with a null bookdate or
 * start date, pass through unchanged, and every row is emitted, modified in place.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.function;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * 成本记录从开始日期所在期间的期初取数，开始日期之前的收发转入期初，收发列只留查询日期内的数据
 */
public class FilterCostPeriodsReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private StockCostGatherRptParam reportParam;

    public FilterCostPeriodsReduceFunction(RowMeta rowMeta, StockCostGatherRptParam reportParam) {
        this.rowMeta = rowMeta;
        this.reportParam = reportParam;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Date startdate = reportParam.getStartdate();
        int bookdateIdx = rowMeta.getFieldIndex("bookdate");
        for (RowX rowX : rows) {
            Date bookdate = rowX.getDate(bookdateIdx);
            if (bookdate != null && startdate != null && bookdate.before(startdate)) {
                // The opening must be computed before the zeroing loop below, or it would read
                // zeros. For example, rec_qty 10, sed_qty 4 and bgn_qty 2 give bgn_qty 8.
                addTo(rowX, "bgn_qty", get(rowX, "rec_qty").subtract(get(rowX, "sed_qty")));
                addTo(rowX, "bgn_amount", get(rowX, "rec_amount").subtract(get(rowX, "sed_amount")));
                for (String field : rowMeta.getFieldNames()) {
                    // The prefix and suffix test matches rec_qty as well as columns such as
                    // rec01_amount. It does not match the bgn or end columns, so the opening
                    // balance just written survives.
                    if ((field.startsWith("rec") || field.startsWith("sed")) && (field.endsWith("_qty") || field.endsWith("_amount"))) {
                        rowX.set(rowMeta.getFieldIndex(field), BigDecimal.ZERO);
                    }
                }
            }
            collector.collect(rowX);
        }
    }

    /**
     * Missing values read as zero, so addTo also works when the target column is null.
     */
    private BigDecimal get(RowX rowX, String field) {
        return CostRecordMapFunction.nullToZero(rowX.getBigDecimal(rowMeta.getFieldIndex(field)));
    }

    private void addTo(RowX rowX, String field, BigDecimal value) {
        rowX.set(rowMeta.getFieldIndex(field), get(rowX, field).add(value));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
