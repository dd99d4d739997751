/*
 * Fills the in/out quantity, amount and unit-price columns of cost-record rows from their raw cost
 * fields, then stamps fixed source labels on them. reduce takes every row in a group and emits it
 * once, changed in place; it never merges rows. The bill type (IN, OUT or anything else) decides
 * which quantity and amount columns are filled and which opposite-direction columns are zeroed.
 * The account type picks standard cost when it is D and actual cost otherwise. Every get and set
 * resolves its field through the same rowMeta, which is also the output schema.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 核算成本记录的数据处理，处理出入库成本类字段
 *
 */
public class CostRecordReduceFunc extends GroupReduceFunction {
    /**
     * Resolves each field name to its slot on every read and write, and is returned unchanged as
     * the result schema, so the output columns equal the input columns.
     */
    private RowMeta rowMeta;
    /**
     * Field keys of the period in/out columns; reduce uses them only through substring tests on
     * each key.
     */
    private Set<String> periodInOutFieldKeySet;
    //本期入数量、本期入金额等备份字段集合
    private Set<String> periodInQtyBakPeriodInAmountBakSet;


    /**
     * Keeps copies of the key sets, so the zeroing loops in reduce also clear the opposite-direction
     * fixed in/out fields and the two fixed backups. A null set stays null and turns its loop off.
     */
    public CostRecordReduceFunc(RowMeta rowMeta, Set<String> periodInOutFieldKeySet, Set<String> periodInQtyBakPeriodInAmountBakSet) {
        this.rowMeta = rowMeta;

        this.periodInOutFieldKeySet = periodInOutFieldKeySet == null ? null : new HashSet<>(periodInOutFieldKeySet);


        this.periodInQtyBakPeriodInAmountBakSet = periodInQtyBakPeriodInAmountBakSet == null ? null : new HashSet<>(periodInQtyBakPeriodInAmountBakSet);


    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> it = iterable.iterator();
        while (it.hasNext()) {
            RowX row = it.next();
            // A null bill type becomes an empty string, so the equals checks below cannot throw.
            // Any type other than IN or OUT skips all quantity, amount and zeroing work, but the
            // row still gets a unit price and labels and is emitted.
            String calBillType = kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getRowValue(row, rowMeta, "calbilltype") == null ? "" : (String) kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getRowValue(row, rowMeta, "calbilltype");
            String accountType = kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getRowValue(row, rowMeta, "accounttype") == null ? "" : (String) kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getRowValue(row, rowMeta, "accounttype");
            BigDecimal baseqty = kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "baseqty");
            BigDecimal standardcost = kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "standardcost");
            BigDecimal actualcost = kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "actualcost");
            BigDecimal unitstandardcost = kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "unitstandardcost");
            BigDecimal unitactualcost = kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "unitactualcost");
            Date auditdate = kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getRowValue(row, rowMeta, "auditdate") == null ? null : (Date) kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getRowValue(row, rowMeta, "auditdate");
            // The period value is parsed from its string form, so a non-numeric value throws
            // NumberFormatException; a null period becomes 0.
            Integer period = kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getRowValue(row, rowMeta, "period") == null ? 0 : Integer.parseInt(kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getRowValue(row, rowMeta, "period").toString());
            // Year stays a string here because it is written only to the display field yearshow.
            String year = kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getRowValue(row, rowMeta, "year") == null ? "" : kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.getRowValue(row, rowMeta, "year").toString();

            // Example: an IN row with baseqty 5 gets periodinqty 5 and periodinqtybak 5. Then
            // every listed key containing "out" that exists in the schema is set to zero.
            if (calBillType.equals("IN")) {
                kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "periodinqty", baseqty);
                //本期入数量备份字段数量同步设置
                kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "periodinqtybak", baseqty);
                if (periodInOutFieldKeySet != null) {
                    for (String key : periodInOutFieldKeySet) {
                        // The test matches "out" anywhere in the key, not as a prefix. The schema
                        // check below skips keys with no column, so the set may list more keys
                        // than the row has.
                        if (key.contains("out")) {
                            if (rowMeta.getFieldIndex(key, false) >= 0) {
                                kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, key, BigDecimal.ZERO);
                            }
                        }
                    }
                }
            }

            // An OUT row copies baseqty into periodoutqty and zeroes the listed in-direction keys.
            // It also zeroes the in-direction backups, so no inbound quantity or amount is left on
            // an outbound row.
            if (calBillType.equals("OUT")) {
                kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "periodoutqty", baseqty);
                if (periodInOutFieldKeySet != null) {
                    for (String key : periodInOutFieldKeySet) {
                        if (key.contains("in")) {
                            if (rowMeta.getFieldIndex(key, false) >= 0) {
                                kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, key, BigDecimal.ZERO);
                            }
                        }
                    }
                }

                //出库时备份字段中的入库类字段置0
                if (periodInQtyBakPeriodInAmountBakSet != null) {
                    // Every backup key containing "in", periodinqtybak and periodinamountbak
                    // included, is set to zero.
                    for (String key : periodInQtyBakPeriodInAmountBakSet) {
                        if (key.contains("in")) {
                            if (rowMeta.getFieldIndex(key, false) >= 0) {
                                kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, key, BigDecimal.ZERO);
                            }
                        }
                    }
                }

            }

            // Example with accounttype D, standardcost 50 and actualcost 48: an IN row gets
            // periodinamount 50 and periodinamountbak 50. With any other account type it gets 48.
            // OUT rows fill only periodoutamount and have no backup amount.
            if (calBillType.equals("IN")) {
                if (accountType.equals("D")) {
                    kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "periodinamount", standardcost);
                    kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "periodinamountbak", standardcost);
                } else {
                    kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "periodinamount", actualcost);
                    kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "periodinamountbak", actualcost);

                }
            } else if (calBillType.equals("OUT")) {
                if (accountType.equals("D")) {
                    kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "periodoutamount", standardcost);
                } else {
                    kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "periodoutamount", actualcost);
                }
            }
            // A null account type was turned into an empty string above, so it counts as not D and
            // takes the actual-cost unit price.
            if (accountType.equals("D")) {
                //核算维度单价，accounttype为D时取单位标准成本，否则取单位实际成本
                kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "unitprice", unitstandardcost);
            } else {
                kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "unitprice", unitactualcost);
            }
            // These labels are written on every row whatever its bill type, so later stages can
            // tell cost-record rows from rows of other sources.
            kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "bizentityobject", "cal_costrecord_subentity");
            kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "srcobject", "costrecord");
            //核算成本排序优先级
            kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "priorityorder_first", "1");
            //核算成本审核日期
            kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "audittime", auditdate);
            // The period number read above is copied into month, and year into yearshow, so these
            // rows carry the same display columns that other rows use.
            kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "month", period);
            kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils.setRowValue(row, rowMeta, "yearshow", year);
            // The same RowX object that was read is emitted, one output row per input row.
            collector.collect(row);
        }

    }

    @Override
    public RowMeta getResultRowMeta() {
        // The schema passed to the constructor is returned as is, because reduce only overwrites
        // existing columns.
        return rowMeta;
    }




}
