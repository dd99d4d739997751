/*
 * Maps each cost-difference row in a group to an IN or OUT stock detail row in place, taking its
 * amount from the row's own adjustamt column. Business type A becomes IN with outbound period
 * columns zeroed; any other type becomes OUT with inbound period and backup columns zeroed. Period
 * amounts and the backup amount are set from adjustamt by business, account and create type, and
 * fixed source markers are stamped. Every row is collected, including rows whose amounts end up
 * zero.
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

public class CostDiffReduceFunc extends GroupReduceFunction {

    private RowMeta rowMeta;
    /**
     * Written into billtypename of every emitted row.
     */
    private String billTypeName;
    private Set<String> periodInOutFieldKeySet;
    private Set<String> periodInQtyBakPeriodInAmountBakSet;


    public CostDiffReduceFunc(RowMeta rowMeta, String name, Set<String> periodInOutFieldKeySet, Set<String> periodInQtyBakPeriodInAmountBakSet) {
        this.rowMeta = rowMeta;
        this.billTypeName = name;
        Set<String> fixedInOutFields = new HashSet<>(Arrays.asList("periodoutamount",
                "periodinamount"));
        // The fixed amount columns are removed from the zeroing set because reduce writes
        // periodinamount and periodoutamount itself after the zeroing step. A null set stays null
        // and turns off the direction-based zeroing.
        this.periodInOutFieldKeySet = (periodInOutFieldKeySet == null) ? null :
                periodInOutFieldKeySet.stream()
                        .filter(k -> !fixedInOutFields.contains(k))
                        .collect(Collectors.toSet());
        // The two fixed backup columns are excluded for the same reason, since periodinqtybak and
        // periodinamountbak are always set explicitly.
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
            // The incoming row is modified and emitted directly, without a copy.
            RowX rowX = iterator.next();

            String biztype = StockDetailUtils.getRowValue(rowX, rowMeta, "calbilltype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "calbilltype");
            String accounttype = StockDetailUtils.getRowValue(rowX, rowMeta, "accounttype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "accounttype");
            String createtype = StockDetailUtils.getRowValue(rowX, rowMeta, "createtype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "createtype");
            // adjustamt feeds periodinamount, periodoutamount or periodinamountbak depending on
            // the row's types.
            BigDecimal adjustamt = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta,"adjustamt");
            Date auditdate =  StockDetailUtils.getRowValue(rowX, rowMeta, "auditdate") == null ? null : (Date) StockDetailUtils.getRowValue(rowX, rowMeta, "auditdate") ;
            // A null period becomes 0 and a null year an empty string; a period whose text is not
            // an integer makes parseInt throw.
            Integer period= StockDetailUtils.getRowValue(rowX, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(rowX, rowMeta, "period").toString()) ;
            String year =  StockDetailUtils.getRowValue(rowX, rowMeta, "year") == null ? "" : StockDetailUtils.getRowValue(rowX, rowMeta, "year").toString();
            if ("A".equals(biztype)){
                StockDetailUtils.setRowValue(rowX, rowMeta, "calbilltype", "IN" );
                // 月末差异调整单 入库 对应出库期间的数据都强制为0处理
                if (periodInOutFieldKeySet != null) {
                    for (String key : periodInOutFieldKeySet) {
                        if (key.contains("out") && rowMeta.getFieldIndex(key, false) >= 0) {
                            StockDetailUtils.setRowValue(rowX, rowMeta, key, BigDecimal.ZERO);
                        }
                    }
                }
            }else {
                StockDetailUtils.setRowValue(rowX, rowMeta,  "calbilltype", "OUT");
                // 月末差异调整单 出库 对应入库期间的数据都强制为0处理
                if (periodInOutFieldKeySet != null) {
                    for (String key : periodInOutFieldKeySet) {
                        if (key.contains("in") && rowMeta.getFieldIndex(key, false) >= 0) {
                            StockDetailUtils.setRowValue(rowX, rowMeta, key, BigDecimal.ZERO);
                        }
                    }
                }
                if (periodInQtyBakPeriodInAmountBakSet != null) {
                    for (String key : periodInQtyBakPeriodInAmountBakSet) {
                        if (key.contains("in") && rowMeta.getFieldIndex(key, false) >= 0) {
                            StockDetailUtils.setRowValue(rowX, rowMeta, key, BigDecimal.ZERO);
                        }
                    }
                }
            }
            // Example: type B, account type D, create type C2 and adjustamt 8 give OUT,
            // periodinamount 0, periodoutamount 8 and periodinamountbak 0; with create type C1,
            // both period amounts are 0.
            if ("A".equals(biztype) && "D".equals(accounttype)&& !"C1".equals(createtype)){
                // 处理期间差异
                StockDetailUtils.setRowValue(rowX, rowMeta,  "periodinamount", adjustamt);
            }else if("A".equals(biztype) && !"D".equals(accounttype)) {
                // 按单调整
                StockDetailUtils.setRowValue(rowX, rowMeta,  "periodinamount", BigDecimal.ZERO);
            }else {// 其余情况置为0
                StockDetailUtils.setRowValue(rowX, rowMeta,  "periodinamount", BigDecimal.ZERO);
            }
            if("B".equals(biztype) && "D".equals(accounttype) && !"C1".equals(createtype)){
                StockDetailUtils.setRowValue(rowX, rowMeta,  "periodoutamount",adjustamt);
            }else if("B".equals(biztype) && !"D".equals(accounttype)) {
                StockDetailUtils.setRowValue(rowX, rowMeta,  "periodoutamount", BigDecimal.ZERO);
            }else {
                StockDetailUtils.setRowValue(rowX, rowMeta,  "periodoutamount", BigDecimal.ZERO);
            }
            // 核算模式的调整金额
            if ("A".equals(biztype)){
                // Every type A row keeps adjustamt here, even when account or create type zeroed
                // its period in amount.
                StockDetailUtils.setRowValue(rowX, rowMeta,  "periodinamountbak", adjustamt);
            }else {
                StockDetailUtils.setRowValue(rowX, rowMeta,  "periodinamountbak", BigDecimal.ZERO);
            }
            // 数量备用列一律清空
            StockDetailUtils.setRowValue(rowX, rowMeta,  "periodinqtybak", BigDecimal.ZERO);
            // priorityorder and the cost element columns are left as they came in.
            StockDetailUtils.setRowValue(rowX, rowMeta,"bizentityobject","cal_stdcostdiffbill");
            StockDetailUtils.setRowValue(rowX, rowMeta,"srcobject","costadjustbill");
            StockDetailUtils.setRowValue(rowX, rowMeta,"billtypename",billTypeName);
            StockDetailUtils.setRowValue(rowX, rowMeta,"priorityorder_first", "1");
            StockDetailUtils.setRowValue(rowX, rowMeta,"audittime", auditdate);
            StockDetailUtils.setRowValue(rowX, rowMeta,"month", period);
            StockDetailUtils.setRowValue(rowX, rowMeta,"yearshow", year);
            // Collected with no zero-amount or sub-element check.
            collector.collect(rowX);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
