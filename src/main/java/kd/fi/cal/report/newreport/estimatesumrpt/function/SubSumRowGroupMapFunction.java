/*
 * Collapses one group of estimate-summary rows into a single subtotal row laid out like the input
 * rows. reduce looks up each column index from the RowMeta given to the constructor, then walks
 * the group once. On that pass it picks identifying values, tracks the highest quantity and amount
 * precisions, and adds up the ten quantity and amount columns. It writes these into a fresh RowX,
 * and columns it does not fill on purpose get a default by type, so the subtotal row carries no
 * stray detail values. Sum-key columns come from the report parameter, and getResultRowMeta hands
 * back the same RowMeta, so the output schema equals the input schema.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

public class SubSumRowGroupMapFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Layout of both the input and the output rows; every index in reduce comes from it, and the
     * output row is sized to its field count.
     */
    private RowMeta rowMeta;
    /**
     * Name of an extra column whose value is carried into the subtotal row; may be null, in which
     * case reduce skips that column.
     */
    private String mgFieldName;
    private EstimateSumRptParam rptparam;
    private boolean groupbyperiod; //是否按期间汇总
    public SubSumRowGroupMapFunction(RowMeta rowMeta,EstimateSumRptParam rptparam,String mgFieldName) {
        this.rowMeta = rowMeta;
        this.mgFieldName = mgFieldName;
        this.rptparam = rptparam;
        // Read once here; when true, reduce also fills periodnumber with the start-end range taken
        // from the parameter.
        this.groupbyperiod = rptparam.isGroupbyperiod();
    }
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX SubSumRowX = new RowX(rowMeta.getFieldCount());
        // Maps a sum-key column index to the first non-null value seen in the group; a null value
        // marks a column still waiting for one.
        Map<Integer, Object> subFieldMap = new HashMap<>(16);
        //确定小计行分组字段值
        for (String sumKeyField : rptparam.getSumkeycols().split(",")) {
            if (!"".equals(sumKeyField)) {
                int filedIdx = rowMeta.getFieldIndex(sumKeyField);
                subFieldMap.put(filedIdx, null);
            }
        }
        // -1 means no such column was asked for; later steps test for it before reading or
        // counting that column.
        int mgFieldIdx = -1;
        if (mgFieldName != null) {
            mgFieldIdx = rowMeta.getFieldIndex(mgFieldName);
        }
        int calorgIdx = rowMeta.getFieldIndex("calorg");
        int costaccountIdx = rowMeta.getFieldIndex("costaccount");
        int materialNumIdx = rowMeta.getFieldIndex("materialnum");
        int periodIdx = rowMeta.getFieldIndex("period");
        int periodTypeIdx = rowMeta.getFieldIndex("periodtype");
        int precisionIdx = rowMeta.getFieldIndex("precision");
        int baseunitIdx = rowMeta.getFieldIndex("baseunit");
        int amtPrecisionIdx = rowMeta.getFieldIndex("amtprecision");
        int currencyIdx = rowMeta.getFieldIndex("currency");

        int beforeperiodqtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
        int beforeperiodamountIdx = rowMeta.getFieldIndex("beforeperiodamount");
        int periodinqtyIdx = rowMeta.getFieldIndex("periodinqty");
        int periodinamountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodwriteoffqtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
        int periodwriteoffamountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
        int periodnotwriteoffqtyIdx = rowMeta.getFieldIndex("periodnotwriteoffqty");
        int periodnotwriteoffamountIdx = rowMeta.getFieldIndex("periodnotwriteoffamount");
        int periodendqtyIdx = rowMeta.getFieldIndex("periodendqty");
        int periodendamountIdx = rowMeta.getFieldIndex("periodendamount");
        //汇总赋值
        Long calorg = null;
        Long costaccount = null;
        // The material number column shows a localized subtotal label instead of any row's value.
        String materialnum =
                ResManager.loadKDString("小计", "SalesEstimateGroupQueryPlugin_18", "fi-cal-report");
        Long period = null;
        Long periodtype = null;
        // Precisions start at 0 and grow to the group maximum; the unit and currency follow the
        // row that raised the maximum.
        int precision = 0;
        int amtprecision = 0;
        Long baseunit = null;
        Long currency = null;

        // Running totals start at zero, so an empty group would yield a row of zero amounts with
        // null identifiers.
        BigDecimal beforeperiodqty = BigDecimal.ZERO;
        BigDecimal beforeperiodamount = BigDecimal.ZERO;
        BigDecimal periodinqty = BigDecimal.ZERO;
        BigDecimal periodinamount = BigDecimal.ZERO;
        BigDecimal periodwriteoffqty = BigDecimal.ZERO;
        BigDecimal periodwriteoffamount = BigDecimal.ZERO;
        BigDecimal periodnotwriteoffqty = BigDecimal.ZERO;
        BigDecimal periodnotwriteoffamount = BigDecimal.ZERO;
        BigDecimal periodendqty = BigDecimal.ZERO;
        BigDecimal periodendamount = BigDecimal.ZERO;


        // Overwritten on every row, so it ends as the last row's value.
        Long mgField = null;
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            if (mgFieldIdx != -1) {
                mgField = rowX.getLong(mgFieldIdx);
            }
            if (calorg == null) {
                calorg = rowX.getLong(calorgIdx);
            }
            if (costaccount == null) {
                costaccount = rowX.getLong(costaccountIdx);
            }

            if (period == null) {
                period = rowX.getLong(periodIdx);
            }
            if (periodtype == null) {
                periodtype = rowX.getLong(periodTypeIdx);
            }

            // A row whose precision is 0 also takes over baseunit, without changing precision.
            if (rowX.getInteger(precisionIdx) == 0) {
                baseunit = rowX.getLong(baseunitIdx);
            }
            // Strictly greater, so on a tie the earlier row's unit stays; e.g. precisions 2, 4, 4
            // give precision 4 and the unit of the second row.
            if (rowX.getInteger(precisionIdx) > precision) {
                precision = rowX.getInteger(precisionIdx);
                baseunit = rowX.getLong(baseunitIdx);
            }

            // Same rule for amount precision and currency; if every row has amtprecision 0,
            // currency stays null.
            if (rowX.getInteger(amtPrecisionIdx) > amtprecision) {
                amtprecision = rowX.getInteger(amtPrecisionIdx);
                currency = rowX.getLong(currencyIdx);
            }
            // Only keys already in the map are replaced, so the map's size does not change while
            // its entries are being iterated.
            for (Map.Entry<Integer, Object> entry : subFieldMap.entrySet()) {
                Integer subFieldIdx = entry.getKey();
                Object field = entry.getValue();
                if (field == null) {
                    subFieldMap.put(subFieldIdx, rowX.get(subFieldIdx));
                }
            }
            // Each amount column must be non-null in every row, since BigDecimal.add throws on a
            // null argument.
            beforeperiodqty = beforeperiodqty.add(rowX.getBigDecimal(beforeperiodqtyIdx));
            beforeperiodamount = beforeperiodamount.add(rowX.getBigDecimal(beforeperiodamountIdx));
            periodinqty = periodinqty.add(rowX.getBigDecimal(periodinqtyIdx));
            periodinamount = periodinamount.add(rowX.getBigDecimal(periodinamountIdx));
            periodwriteoffqty = periodwriteoffqty.add(rowX.getBigDecimal(periodwriteoffqtyIdx));
            periodwriteoffamount =
                    periodwriteoffamount.add(rowX.getBigDecimal(periodwriteoffamountIdx));

            periodnotwriteoffqty =
                    periodnotwriteoffqty.add(rowX.getBigDecimal(periodnotwriteoffqtyIdx));
            periodnotwriteoffamount =
                    periodnotwriteoffamount.add(rowX.getBigDecimal(periodnotwriteoffamountIdx));
            periodendqty = periodendqty.add(rowX.getBigDecimal(periodendqtyIdx));
            periodendamount = periodendamount.add(rowX.getBigDecimal(periodendamountIdx));

        }
        // Sum-key values are written first, so the fixed columns set below overwrite them if a
        // sum-key name matches one of those columns.
        for (Map.Entry<Integer, Object> entry : subFieldMap.entrySet()) {
            Integer subFieldIdx = entry.getKey();
            Object field = entry.getValue();
            SubSumRowX.set(subFieldIdx, field);
        }
        // Skipped when the last row had no value, which leaves that column as the new RowX holds
        // it.
        if (mgField != null) {
            SubSumRowX.set(mgFieldIdx, mgField);
        }

        SubSumRowX.set(calorgIdx, calorg);
        SubSumRowX.set(costaccountIdx, costaccount);
        SubSumRowX.set(materialNumIdx, materialnum);
        SubSumRowX.set(periodIdx, period);
        SubSumRowX.set(periodTypeIdx, periodtype);
        SubSumRowX.set(precisionIdx, precision);
        SubSumRowX.set(baseunitIdx, baseunit);
        SubSumRowX.set(amtPrecisionIdx, amtprecision);
        SubSumRowX.set(currencyIdx, currency);

        SubSumRowX.set(beforeperiodqtyIdx, beforeperiodqty);
        SubSumRowX.set(beforeperiodamountIdx, beforeperiodamount);
        SubSumRowX.set(periodinqtyIdx, periodinqty);
        SubSumRowX.set(periodinamountIdx, periodinamount);
        SubSumRowX.set(periodwriteoffqtyIdx, periodwriteoffqty);
        SubSumRowX.set(periodwriteoffamountIdx, periodwriteoffamount);
        SubSumRowX.set(periodnotwriteoffqtyIdx, periodnotwriteoffqty);
        SubSumRowX.set(periodnotwriteoffamountIdx, periodnotwriteoffamount);
        SubSumRowX.set(periodendqtyIdx, periodendqty);
        SubSumRowX.set(periodendamountIdx, periodendamount);
        // Collects every index already written, so the loop at the end leaves those columns alone.
        Set<Integer> existFieldIdSet = new HashSet<>(16);
        if (mgFieldIdx != -1) {
            existFieldIdSet.add(mgFieldIdx);
        }
        // The period range label is built from the parameter's numbers, e.g. start 1 and end 3
        // give "1-3".
        if (groupbyperiod){
            int periodnumberIdx = rowMeta.getFieldIndex("periodnumber");
            int startPeriodNumber = rptparam.getStartPeriodNumber();
            int endPeriodNumber = rptparam.getEndPeriodNumber();
            String periodnumber = startPeriodNumber + "-" + endPeriodNumber;
            SubSumRowX.set(periodnumberIdx,periodnumber);
            existFieldIdSet.add(periodnumberIdx);
        }
        existFieldIdSet.add(calorgIdx);
        existFieldIdSet.add(costaccountIdx);
        existFieldIdSet.add(materialNumIdx);
        existFieldIdSet.add(periodIdx);
        existFieldIdSet.add(periodTypeIdx);
        existFieldIdSet.add(precisionIdx);
        existFieldIdSet.add(baseunitIdx);
        existFieldIdSet.add(amtPrecisionIdx);
        existFieldIdSet.add(currencyIdx);

        existFieldIdSet.add(beforeperiodqtyIdx);
        existFieldIdSet.add(beforeperiodamountIdx);
        existFieldIdSet.add(periodinqtyIdx);
        existFieldIdSet.add(periodinamountIdx);
        existFieldIdSet.add(periodwriteoffqtyIdx);
        existFieldIdSet.add(periodwriteoffamountIdx);
        existFieldIdSet.add(periodnotwriteoffqtyIdx);
        existFieldIdSet.add(periodnotwriteoffamountIdx);
        existFieldIdSet.add(periodendqtyIdx);
        existFieldIdSet.add(periodendamountIdx);
        existFieldIdSet.addAll(subFieldMap.keySet());

        // Every other column is reset by type: empty string, 0, 0L, BigDecimal zero, or null for
        // any other type, so no detail value leaks into the subtotal.
        for (int fieldIdx = 0; fieldIdx < rowMeta.getFieldCount(); fieldIdx++) {
            if (!existFieldIdSet.contains(fieldIdx)) {
                DataType fieldtype = rowMeta.getField(fieldIdx).getDataType();
                if (fieldtype instanceof StringType) {
                    SubSumRowX.set(fieldIdx, "");
                } else if (fieldtype instanceof IntegerType) {
                    SubSumRowX.set(fieldIdx, 0);
                } else if (fieldtype instanceof LongType) {
                    SubSumRowX.set(fieldIdx, 0L);
                } else if (fieldtype instanceof BigDecimalType) {
                    SubSumRowX.set(fieldIdx, BigDecimal.ZERO);
                } else {
                    SubSumRowX.set(fieldIdx, null);
                }
            }
        }
        // One row is emitted per call, whatever the group size.
        collector.collect(SubSumRowX);
    }

    /**
     * Returns the constructor's RowMeta unchanged, declaring that the subtotal row has the input
     * layout.
     */
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
