/*
 * Rewrites each cost adjustment row in place and emits it, one output row per input row, adding or
 * dropping none. A calbilltype of "A" becomes "IN" and anything else becomes "OUT". Extension
 * fields of the opposite direction are zeroed. periodinamount and periodoutamount receive
 * adjustamt only for certain accounttype, difftype and createtype combinations, and every row gets
 * fixed tags and derived display fields. The constructor removes the fixed fields from both key
 * sets, so the zeroing loops never touch them.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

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

/**
 * 成本调整
 */
public class CostAdjustReduceFunc extends GroupReduceFunction {

    private RowMeta rowMeta;

    /**
     * Written into billtypename of every emitted row.
     */
    private String billTypeName;

    private Set<String> periodInOutFieldKeySet;

    private Set<String> periodInQtyBakPeriodInAmountBakSet;

    public CostAdjustReduceFunc(RowMeta rowMeta, String name, Set<String> periodInOutFieldKeySet, Set<String> periodInQtyBakPeriodInAmountBakSet) {
        this.rowMeta = rowMeta;
        this.billTypeName = name;
        // periodinamount and periodoutamount are excluded here because reduce sets them
        // explicitly; the fixed quantity and price fields are neither zeroed nor set, so they keep
        // their incoming values. Null sets stay null and their loops are skipped.
        Set<String> fixedInOutFields = new HashSet<>(Arrays.asList("periodinqty","periodoutqty","periodoutamount","periodinamount","periodinprice","periodoutprice"));
        this.periodInOutFieldKeySet = periodInOutFieldKeySet == null ? null : periodInOutFieldKeySet.stream().filter(k -> !fixedInOutFields.contains(k)).collect(Collectors.toSet());
        Set<String> fixedBakFields = new HashSet<>(Arrays.asList("periodinqtybak","periodinamountbak"));
        this.periodInQtyBakPeriodInAmountBakSet = periodInQtyBakPeriodInAmountBakSet == null ? null : periodInQtyBakPeriodInAmountBakSet.stream().filter(k -> !fixedBakFields.contains(k)).collect(Collectors.toSet());
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        for (Iterator<RowX> iterator = iterable.iterator(); iterator.hasNext(); ) {
            RowX rowX = iterator.next();
            // Nulls become empty strings, so the checks below fall to their default branches; a
            // null calbilltype is treated as not "A" and becomes OUT.
            String biztype = StockDetailUtils.getRowValue(rowX, rowMeta, "calbilltype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "calbilltype");
            String accounttype = StockDetailUtils.getRowValue(rowX, rowMeta, "accounttype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "accounttype");
            String difftype = StockDetailUtils.getRowValue(rowX, rowMeta, "difftype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "difftype");
            String createtype = StockDetailUtils.getRowValue(rowX, rowMeta, "createtype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "createtype");
            BigDecimal adjustamt = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "adjustamt");
            // auditdate is cast to Date and period parsed as an integer, so other types or
            // non-numeric text throw.
            Date auditdate = StockDetailUtils.getRowValue(rowX, rowMeta, "auditdate") == null ? null : (Date) StockDetailUtils.getRowValue(rowX, rowMeta, "auditdate");
            Integer period = StockDetailUtils.getRowValue(rowX, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(rowX, rowMeta, "period").toString());
            String year = StockDetailUtils.getRowValue(rowX, rowMeta, "year") == null ? "" : StockDetailUtils.getRowValue(rowX, rowMeta, "year").toString();
            //按调整方向重设calbilltype，并清零相反方向的扩展字段
            if ("A".equals(biztype)) {
                // The index check skips keys absent from rowMeta; "out" is a plain substring test
                // on the key.
                StockDetailUtils.setRowValue(rowX, rowMeta, "calbilltype", "IN");
                if (periodInOutFieldKeySet != null) {
                    for (String key : periodInOutFieldKeySet) {
                        if (key.contains("out") && rowMeta.getFieldIndex(key,false) >= 0) {
                            StockDetailUtils.setRowValue(rowX, rowMeta, key, BigDecimal.ZERO);
                        }
                    }
                }
            } else {
                // Any value but "A", including "B" and empty, takes this branch; keys containing
                // "in" are zeroed in both sets, but the backup set is touched only here.
                StockDetailUtils.setRowValue(rowX, rowMeta, "calbilltype", "OUT");
                if (periodInOutFieldKeySet != null) {
                    for (String key : periodInOutFieldKeySet) {
                        if (key.contains("in") && rowMeta.getFieldIndex(key,false) >= 0) {
                            StockDetailUtils.setRowValue(rowX, rowMeta, key, BigDecimal.ZERO);
                        }
                    }
                }
                if (periodInQtyBakPeriodInAmountBakSet != null) {
                    for (String key : periodInQtyBakPeriodInAmountBakSet) {
                        if (key.contains("in") && rowMeta.getFieldIndex(key,false) >= 0) {
                            StockDetailUtils.setRowValue(rowX, rowMeta, key, BigDecimal.ZERO);
                        }
                    }
                }
            }
            // Inbound amount gets adjustamt only for A with accounttype D, difftype not B and
            // createtype not C1, or A with accounttype not D and difftype B. Example: A, D, "", ""
            // gives adjustamt; A, D, B gives 0.
            if ("A".equals(biztype) && "D".equals(accounttype) && !"B".equals(difftype) && !"C1".equals(createtype)) {
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", adjustamt);
            }else if ("A".equals(biztype) && !"D".equals(accounttype) && "B".equals(difftype)) {
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", adjustamt);
            } else {
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", BigDecimal.ZERO);
            }

            // Mirrors the inbound rule for "B"; a calbilltype neither "A" nor "B" is marked OUT
            // yet gets a zero periodoutamount.
            if ("B".equals(biztype) && "D".equals(accounttype) && !"B".equals(difftype) && !"C1".equals(createtype)) {
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", adjustamt);
            }else if ("B".equals(biztype) && !"D".equals(accounttype) && "B".equals(difftype)) {
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", adjustamt);
            } else {
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
            }

            // Unlike periodinamount, the backup amount takes adjustamt for every "A" row whatever
            // its other types, and the backup quantity is always zero.
            if ("A".equals(biztype)) {
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamountbak", adjustamt);
            } else {
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamountbak", BigDecimal.ZERO);
            }
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinqtybak", BigDecimal.ZERO);
            StockDetailUtils.setRowValue(rowX, rowMeta, "bizentityobject", "cal_costadjust_subentity");
            StockDetailUtils.setRowValue(rowX, rowMeta, "srcobject", "costadjustbill");
            StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", billTypeName);
            StockDetailUtils.setRowValue(rowX, rowMeta, "priorityorder_first", "1");//设置排序码
            // month receives the parsed period (0 if null), and yearshow the year as text (empty
            // if null).
            StockDetailUtils.setRowValue(rowX, rowMeta, "audittime", auditdate);
            StockDetailUtils.setRowValue(rowX, rowMeta, "month", period);
            StockDetailUtils.setRowValue(rowX, rowMeta, "yearshow", year);
            // The same RowX object, now modified, is emitted.
            collector.collect(rowX);

        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Same meta as the input, since rows are emitted with their original layout.
        return rowMeta;
    }
}
