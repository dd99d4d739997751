/*
 * Turns one group of stock-detail rows into the rows shown for one reporting period: opening rows,
 * document rows with running ending balances, optional per-bill subtotal rows, and a period-end
 * summary row. The constructor strips the fixed field keys from four key sets, so reduce handles
 * those fixed fields itself and treats what remains as dynamic fields. reduce wraps the group in a
 * DataSet, sorts it by the order fields, then makes two passes. The first pass sums opening
 * balances; the second walks documents, carrying running totals through many local variables.
 * Output rows are buffered and emitted only if group-wide filters on start period, show conditions
 * and zero in/out all pass.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * A GroupReduceFunction whose fields are configuration set once in the constructor and only read
 * in reduce. All running totals and carried "pre" state are locals of reduce, so nothing carries
 * over from one group to the next.
 */
public class CombinePeriodReduceFunc extends GroupReduceFunction {
    /**
     * serial id
     */
    private static final long serialVersionUID = 1L;
    /**
     * rowmeta 结构
     */
    private RowMeta rowMeta;
    /**
     * 排序字段
     */
    private String[] order;

    /**
     * 参数
     */
    private StockDetailRptParam param;
    /**
     * 不作为本期单据处理的业务对象
     */
    private List<String> ignore;

    /** 本期出入库字段主键集合 */
    private Set<String> periodInOutFieldKeySet;

    /** 期初数量|金额计算辅助字段主键集合 */
    private Set<String> periodInQtyBakPeriodInAmountBakSet;

    /** 期初字段主键集合 */
    private Set<String> periodBeginFieldKeySet;

    /** 期末字段主键集合 */
    private Set<String> periodEndFieldKeySet;

    /**
     * Stores the references as given, except the four key sets. Each key set is copied into a new
     * set without its fixed keys. For example, periodInOutFieldKeySet {"periodinqty",
     * "periodinqty_x"} becomes {"periodinqty_x"}. A null set stays null, and reduce then skips
     * every loop over that set.
     */
    public CombinePeriodReduceFunc(RowMeta rowMeta,
                                   String[] order,
                                   StockDetailRptParam param,
                                   List<String> ignore,
                                   Set<String> periodInOutFieldKeySet,
                                   Set<String> periodInQtyBakPeriodInAmountBakSet,
                                   Set<String> periodBeginFieldKeySet,
                                   Set<String> periodEndFieldKeySet) {
        this.rowMeta = rowMeta;
        this.order = order;
        this.param = param;
        this.ignore = ignore;
        // 过滤掉固有字段，只保留动态字段
        Set<String> fixedInOutFields = new HashSet<>(Arrays.asList("periodinqty","periodoutqty","periodoutamount","periodinamount","periodinprice","periodoutprice"));
        // Collectors.toSet builds a new set, so the caller's set is left unchanged; filtering
        // against fixedInOutFields keeps reduce from writing these six columns a second time.
        this.periodInOutFieldKeySet = periodInOutFieldKeySet == null ?
                null :
                periodInOutFieldKeySet.stream().filter(k -> !fixedInOutFields.contains(k)).collect(Collectors.toSet());
        Set<String> fixedBakFields = new HashSet<>(Arrays.asList("periodinqtybak","periodinamountbak"));
        this.periodInQtyBakPeriodInAmountBakSet = periodInQtyBakPeriodInAmountBakSet == null ?
                null :
                periodInQtyBakPeriodInAmountBakSet.stream().filter(k -> !fixedBakFields.contains(k)).collect(Collectors.toSet());
        Set<String> fixedBeginFields = new HashSet<>(Arrays.asList("periodbeginqty","periodbeginactualcost"));
        this.periodBeginFieldKeySet = periodBeginFieldKeySet == null ?
                null :
                periodBeginFieldKeySet.stream().filter(k -> !fixedBeginFields.contains(k)).collect(Collectors.toSet());
        Set<String> fixedEndFields = new HashSet<>(Arrays.asList("periodendprice","periodendamount","periodendqty"));
        this.periodEndFieldKeySet = periodEndFieldKeySet == null ?
                null :
                periodEndFieldKeySet.stream().filter(k -> !fixedEndFields.contains(k)).collect(Collectors.toSet());
    }

    /**
     * Runs the opening pass first, because the running ending balances of the document pass start
     * from its sums. Then it runs the document pass, flushes the last bill subtotal in detail
     * mode, evaluates the show conditions, and collects the buffered rows followed by the opening
     * and period-end rows. Either everything for the group is collected or nothing is.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Overwritten by every non-begin row in the document pass, so after the loop these hold
        // the last such row's values. They are then copied onto the subtotal, opening and end
        // rows. If no such row exists they keep these defaults.
        Integer year = 0;
        Integer month = 0;
        Integer period = 0;
        Long material = null;
        Long costaccount = null;
        Long calorg = null;
        Long baseunit = null;
        Long currency = null;
        Long materialgroup = 0L;
        String materialmodelnum = null;

        // Rebuilt on every reduce call from param, mapping a cost account id string to its
        // {startYear, startPeriod}.
        Map<String, int[]> accountYearAndStartPeriod = getAccountYearAndStartPeriod(param.getAccountAndStartPeriod());
        // 期初累计字段Map
        Map<String, BigDecimal> beginSumMap = new HashMap<>();
        // 期末取期初字段Map(key=期末字段主键，value=期初值)
        Map<String, BigDecimal> endStartMap = new HashMap<>();
        // beginSumMap collects the dynamic opening keys and dynamic bak keys, each starting at
        // zero. Keys containing "price" are never added, so no price field is ever summed.
        if (periodBeginFieldKeySet != null) {
            // 期初字段初始化为0
            for (String key : periodBeginFieldKeySet) {
                if (!key.contains("price")) {
                    beginSumMap.put(key, BigDecimal.ZERO);
                }
            }
        }
        // A key that is in both sets is put once, so it gets a single running sum.
        if (periodInQtyBakPeriodInAmountBakSet != null) {
            // 期初辅助字段初始化为0
            for (String key : periodInQtyBakPeriodInAmountBakSet) {
                if (!key.contains("price")) {
                    beginSumMap.put(key, BigDecimal.ZERO);
                }
            }
        }
        // endStartMap holds the opening value each dynamic ending field starts from; it is filled
        // after the opening pass.
        if (periodEndFieldKeySet != null) {
            for (String key : periodEndFieldKeySet) {
                if (!key.contains("price")) {
                    endStartMap.put(key, BigDecimal.ZERO);
                }
            }
        }

        // 期初入库数量
        BigDecimal periodbeginqtySum = BigDecimal.ZERO;
        // 期初入库金额
        BigDecimal periodbeginactualcostSum = BigDecimal.ZERO;
        // 期末起始值，取期初余额
        BigDecimal periodendqty_startend = BigDecimal.ZERO;
        // The pre_ copies carry the ending balance forward from one bill subtotal to the next;
        // sum_periodend* become the end row's ending value when the period has no in/out at all.
        BigDecimal periodendamount_startend = BigDecimal.ZERO;
        BigDecimal pre_periodendqty_startend = BigDecimal.ZERO;
        BigDecimal pre_periodendamount_startend = BigDecimal.ZERO;
        BigDecimal sum_periodendqty = BigDecimal.ZERO;
        BigDecimal sum_periodendamt = BigDecimal.ZERO;
        // The opening pass iterates curDataSet.copy(), so the sorted curDataSet itself remains
        // available for the document pass that follows.
        DataSet curDataSet = createDataSet(iterable, this.rowMeta);
        // 按排序字段排序
        curDataSet = curDataSet.orderBy(order);
        /* 期初余额 */
        // 以期初库存和其他出入库中的期初为准
        for (Row row : curDataSet.copy()) {
            // Only "balance" rows and the two begin cost record types count toward the opening
            // balance; all other rows are skipped here.
            String bizEntityObject = (String) StockDetailUtils.getRowValue(row, this.rowMeta, "bizentityobject");
            // 判断单据类型 期初库存 或者 其他出入库中的期初
            if (!"balance".equals(bizEntityObject)
                    && !"cal_costrecord_begin_out".equals(bizEntityObject)
                    && !"cal_costrecord_begin_in".equals(bizEntityObject)) {
                continue;
            }

            // 先设置期初字段值
            BigDecimal periodbeginqty = row.getBigDecimal("periodbeginqty");
            // For balance rows the opening values come from periodbeginqty and
            // periodbeginactualcost.
            BigDecimal periodbeginactualcost = row.getBigDecimal("periodbeginactualcost");
            // 其他出入库中的期初，取对应的辅助字段：期初数量/金额
            if ("cal_costrecord_begin_out".equals(bizEntityObject)
                    || "cal_costrecord_begin_in".equals(bizEntityObject)) {
                // Begin cost records carry their opening quantity and amount in the bak columns
                // instead, so those columns replace the values read above.
                periodbeginqty = row.getBigDecimal("periodinqtybak");
                periodbeginactualcost = row.getBigDecimal("periodinamountbak");
            }
            periodbeginqtySum = periodbeginqtySum.add(periodbeginqty);
            periodbeginactualcostSum = periodbeginactualcostSum.add(periodbeginactualcost);
            // 累计期初余额作为期末起始值
            periodendqty_startend = periodendqty_startend.add(periodbeginqty);
            periodendamount_startend = periodendamount_startend.add(periodbeginactualcost);
            // Kept equal to the running sum, so after this loop both pre_ values hold the full
            // opening total that the first bill subtotal starts from.
            pre_periodendqty_startend = periodendqty_startend;
            pre_periodendamount_startend = periodendamount_startend;
            sum_periodendqty = sum_periodendqty.add(periodbeginqty);
            sum_periodendamt = sum_periodendamt.add(periodbeginactualcost);

            // 累计期初余额中的值
            for (Map.Entry<String, BigDecimal> entry : beginSumMap.entrySet()) {
                // Each dynamic key takes its value from the row only when it matches the row kind.
                // An opening key reads the row on a balance row; a bak key reads the row on a
                // begin cost record; every other pairing adds zero. So a balance row never adds
                // into a bak key, and a begin record never adds into an opening key.
                String key = entry.getKey();
                BigDecimal srcVal = null;
                // 可能存在期初辅助字段设置的情况
                if (periodBeginFieldKeySet != null && periodBeginFieldKeySet.contains(key)
                    // 其他出入库的期初取辅助字段
                    && !"cal_costrecord_begin_out".equals(bizEntityObject)
                    && !"cal_costrecord_begin_in".equals(bizEntityObject)) {
                    // A null column value counts as zero, so a missing value never breaks the
                    // running sum.
                    srcVal = row.getBigDecimal(key) == null ? BigDecimal.ZERO : row.getBigDecimal(key);
                } else {
                    if (periodInQtyBakPeriodInAmountBakSet != null && periodInQtyBakPeriodInAmountBakSet.contains(key)
                        && ("cal_costrecord_begin_out".equals(bizEntityObject)
                            || "cal_costrecord_begin_in".equals(bizEntityObject))) {
                        srcVal = row.getBigDecimal(key) == null ? BigDecimal.ZERO : row.getBigDecimal(key);
                    } else {
                        // 其他情况设置为0
                        srcVal = BigDecimal.ZERO;
                    }
                }
                // Map.Entry.setValue writes through to beginSumMap while it is being iterated,
                // which is allowed because the key set itself does not change.
                entry.setValue(entry.getValue().add(srcVal));
            }
        }

        /*
         * 期末起始值取期初字段或期初辅助字段的累计值
         */
        for (Map.Entry<String, BigDecimal> entry : endStartMap.entrySet()) {
            // Derives the opening key and the bak key from the ending key by name. For example,
            // "periodendqty_x" gives beginKey "periodbeginqty_x" and bakKey "periodinqtybak_x".
            // "periodendamount_x" gives "periodbeginamount_x" and "periodinamountbak_x".
            // String.replace replaces every occurrence of the text, not just the first.
            String endKey = entry.getKey();
            String beginKey = endKey.replace("periodend", "periodbegin");
            // 期初辅助字段通过bak后缀区分
            String bakKey = endKey.contains("qty")
                    ? endKey.replace("periodend", "periodin").replace("qty", "qtybak")
                    : endKey.replace("periodend", "periodin").replace("amount", "amountbak");
            // 存在期初字段时取期初累计值
            if (beginSumMap.containsKey(beginKey)) {
                // An opening sum takes precedence over a bak sum; if neither key was summed, the
                // ending start value stays zero.
                entry.setValue(beginSumMap.get(beginKey));
            } else {
                // 否则取期初辅助字段累计值
                if(beginSumMap.containsKey(bakKey)){
                    entry.setValue(beginSumMap.get(bakKey));
                }
            }
        }

        // 期末数量
        BigDecimal preQty = periodbeginqtySum;
        // 期末金额
        BigDecimal preMoney = periodbeginactualcostSum;
        // Holds rows whose costsubelement equals one specific id; in detail mode such a row is
        // output in place of a bill that has no amounts.
        RowX material_detail_pre = null;
        RowX matreial_detail_cur = null;
        // Both ids start at 0, so the first document row is never treated as a change of bill.
        Long preEntryId = 0L;
        Long curEntryId = 0L;
        Long curId = 0L;
        Long preId = 0L;
        // 本期入库数量
        BigDecimal sum_periodinqty = BigDecimal.ZERO;
        // 本期入库金额
        BigDecimal sum_periodinamount = BigDecimal.ZERO;
        // 本期出库数量
        BigDecimal sum_periodoutqty = BigDecimal.ZERO;
        // 本期出库金额
        BigDecimal sum_periodoutamount = BigDecimal.ZERO;

        // inOutSumMap holds group totals for dynamic in/out fields plus the non-bak columns that
        // match bak keys. Its key set also decides which in/out columns feed the dynamic ending
        // balances.
        Map<String,BigDecimal> inOutSumMap = new HashMap<>();
        // 转为set方便快速判断
        Set<String> rowMetaFieldSet = new HashSet<>(16);
        // rowMetaFieldSet lets later loops skip keys that have no column in this row layout, so
        // those keys are never read or written.
        for (Field f : rowMeta.getFields()) {
            rowMetaFieldSet.add(f.getName());
        }
        if (this.periodInOutFieldKeySet != null) {
            for (String key : periodInOutFieldKeySet) {
                if (!key.contains("price")) {
                    inOutSumMap.put(key, BigDecimal.ZERO);
                }
            }
        }
        // A bak key ending in "bak" loses those three characters, so "xqtybak" gives "xqty". The
        // result is summed only if that column exists in the row layout. A key that does not end
        // in "bak" is used unchanged.
        if (this.periodInQtyBakPeriodInAmountBakSet != null) {
            for (String key : this.periodInQtyBakPeriodInAmountBakSet) {
                if (key.contains("price")) {
                    continue;
                }
                // 去掉bak后缀得到对应的实际字段
                String writeKey = key.endsWith("bak") ? key.substring(0, key.length() - 3) : key;
                if (rowMetaFieldSet.contains(writeKey)) {
                    inOutSumMap.put(writeKey, BigDecimal.ZERO);
                }
            }
        }

        // preEndMap holds the running value of each dynamic ending field, starting from the
        // opening value found for it in endStartMap.
        Map<String,BigDecimal> preEndMap = new HashMap<>();
        if (this.periodEndFieldKeySet != null) {
            for (String key : periodEndFieldKeySet) {
                // 初始化数据
                if (!key.contains("price")) {
                    preEndMap.put(key, endStartMap.getOrDefault(key, BigDecimal.ZERO));
                }
            }
        }

        // 按单据累计的出入库数量
        BigDecimal sum_in_qty = BigDecimal.ZERO;
        // The sum_in/out and sum_in/out_qty totals run from the last subtotal onward. The pre_
        // versions hold those totals as they stood after the previous row, which is what a bill
        // subtotal reports.
        BigDecimal sum_out_qty = BigDecimal.ZERO;
        // 按单据累计的出入库金额
        BigDecimal sum_in = BigDecimal.ZERO;
        BigDecimal sum_out = BigDecimal.ZERO;
        // These hold the current row's bill attributes; the pre_ copies below hold the previous
        // row's, for writing into that bill's subtotal row once the bill id changes.
        Integer cur_index_adj = null;
        Long costElementId = null;
        Long costSubElementId = null;
        Object bizdate = null;
        Object auditdate = null;
        Object bookdate = null;
        Object billno = null;
        boolean bill_in_out = false;
        boolean bill_in_out_amt = false;
        BigDecimal pre_sum_in_qty = BigDecimal.ZERO;
        BigDecimal pre_sum_out_qty = BigDecimal.ZERO;
        BigDecimal pre_sum_in = BigDecimal.ZERO;
        BigDecimal pre_sum_out = BigDecimal.ZERO;
        Integer pre_cur_index_adj = null;
        Long pre_costElementId = null;
        Long pre_costSubElementId = null;
        Object pre_bizdate = null;
        Object pre_auditdate = null;
        Object pre_bookdate = null;
        Object pre_billno = null;
        Object pre_bizEntryEntity = null;
        // pre_in_out and pre_in_out_amt are ORed in after every detail-mode row and never reset,
        // so once any bill has movement they stay true for the rest of the group.
        boolean pre_in_out = false;
        boolean pre_in_out_amt = false;
        int order_seq = 0;
        boolean qty_flag = false;
        boolean amount_flag = false;
        // inOut is true from the start when zero in/out is shown. Otherwise it turns true only
        // once a document row with a nonzero quantity or amount is seen. If none is seen, the
        // group emits nothing.
        boolean inOut = !param.isNoshowzeroinout();
        // Turned true by a document or balance row at or after its cost account's start period; if
        // no row qualifies, the group emits nothing.
        boolean startPeriodLegal = false;
        boolean noshowzeroinout = param.isNoshowzeroinout();

        // Output rows are buffered because the show conditions depend on the final ending balance,
        // which is known only after the last row.
        List<RowX> cur = new ArrayList<>();

        /* 本期单据 */
        for (Row r : curDataSet) {
            // Copies the Row into a mutable RowX in rowMeta order, so ending values can be written
            // into it before it is buffered.
            RowX row = getRowx(r);
            String bizEntityObject = (String) StockDetailUtils.getRowValue(row, this.rowMeta, "bizentityobject");
            // 其他出入库中的期初已在上面处理
            if ("cal_costrecord_begin_out".equals(bizEntityObject)
                    || "cal_costrecord_begin_in".equals(bizEntityObject)) {
                // Begin cost records were already counted in the opening pass and are not
                // documents of this period.
                continue;
            }

            // month is read from the "period" column and period from the "month" column.
            // Start-period checks compare month, while the subtotal and end rows write period into
            // both their month and period columns.
            year = StockDetailUtils.getRowValue(row, this.rowMeta, "year") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, this.rowMeta, "year").toString());
            month = StockDetailUtils.getRowValue(row, this.rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, this.rowMeta, "period").toString());
            period = StockDetailUtils.getRowValue(row, this.rowMeta, "month") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, this.rowMeta, "month").toString());
            // A missing value becomes 0 (or 0L), and a non-null value goes through toString and
            // parse, so a value that is not numeric throws NumberFormatException.
            material = StockDetailUtils.getRowValue(row, this.rowMeta, "material") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, this.rowMeta, "material").toString());
            costaccount = StockDetailUtils.getRowValue(row, this.rowMeta, "costaccount") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, this.rowMeta, "costaccount").toString());
            calorg = StockDetailUtils.getRowValue(row, this.rowMeta, "calorg") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, this.rowMeta, "calorg").toString());
            baseunit = StockDetailUtils.getRowValue(row, this.rowMeta, "baseunit") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, this.rowMeta, "baseunit").toString());
            currency = StockDetailUtils.getRowValue(row, this.rowMeta, "currency") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, this.rowMeta, "currency").toString());
            materialgroup = StockDetailUtils.getRowValue(row, this.rowMeta, "materialgroup") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, this.rowMeta, "materialgroup").toString());
            materialmodelnum = StockDetailUtils.getRowValue(row, this.rowMeta, "materialmodelnum") == null ? null : StockDetailUtils.getRowValue(row, this.rowMeta, "materialmodelnum").toString();
            /* 本期单据 */
            if (!ignore.contains(bizEntityObject)) {
                // The in quantity is read from the bak column, while the out quantity is read from
                // the plain out column.
                BigDecimal periodinqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, this.rowMeta, "periodinqtybak");
                BigDecimal periodoutqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, this.rowMeta, "periodoutqty");
                curEntryId = StockDetailUtils.getRowValue(row, this.rowMeta, "entryid") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, this.rowMeta, "entryid").toString());
                bizdate = StockDetailUtils.getRowValue(row, this.rowMeta, "bizdate");
                auditdate = StockDetailUtils.getRowValue(row, this.rowMeta, "audittime");
                bookdate = StockDetailUtils.getRowValue(row, this.rowMeta, "bookdate");
                cur_index_adj = StockDetailUtils.getRowValue(row, this.rowMeta, "cur_index_adjust") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, this.rowMeta, "cur_index_adjust").toString());
                curId = StockDetailUtils.getRowValue(row, this.rowMeta, "billid") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, this.rowMeta, "billid").toString());
                billno = StockDetailUtils.getRowValue(row, this.rowMeta, "billno");
                // In detail mode, a row that repeats the previous row's nonzero entry id
                // contributes zero quantity, so the entry's quantity is counted once; its amounts
                // are still counted.
                if ((param.isShowDetail()) && curEntryId != 0L && curEntryId.compareTo(preEntryId) == 0) {
                    periodinqty = BigDecimal.ZERO;
                    periodoutqty = BigDecimal.ZERO;
                }
                // A new bill id clears the per-bill movement flags before this row's values can
                // set them again.
                if (param.isShowDetail() && curId.compareTo(preId) != 0 && bill_in_out) {
                    bill_in_out = false;
                }
                if (param.isShowDetail() && curId.compareTo(preId) != 0 && bill_in_out_amt) {
                    bill_in_out_amt = false;
                }
                BigDecimal periodinamount = BigDecimal.ZERO;
                // Standard cost difference bills take the in amount from periodinamount; every
                // other document takes it from periodinamountbak.
                if ("cal_stdcostdiffbill".equals(bizEntityObject)){
                    periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, this.rowMeta, "periodinamount");
                } else {
                    periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, this.rowMeta, "periodinamountbak");
                }
                BigDecimal periodoutamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, this.rowMeta, "periodoutamount");
                // With zero in/out hidden, inOut becomes true on the first row with any nonzero
                // quantity or amount; once true it stays true for the group.
                if (noshowzeroinout) {
                    if (BigDecimal.ZERO.compareTo(periodinqty) != 0 || BigDecimal.ZERO.compareTo(periodinamount) != 0 || BigDecimal.ZERO.compareTo(periodoutqty) != 0 || BigDecimal.ZERO.compareTo(periodoutamount) != 0) {
                        inOut = true;
                    }
                } else {
                    inOut = true;
                }
                // bill_in_out marks any quantity or amount movement on the bill; bill_in_out_amt
                // marks amount movement only, and decides whether the substitute costsubelement
                // row is needed.
                if ((BigDecimal.ZERO.compareTo(periodinqty) != 0) || BigDecimal.ZERO.compareTo(periodinamount) != 0 || BigDecimal.ZERO.compareTo(periodoutqty) != 0 || BigDecimal.ZERO.compareTo(periodoutamount) != 0) {
                    bill_in_out = true;
                }
                if ((BigDecimal.ZERO.compareTo(periodinamount) != 0 || BigDecimal.ZERO.compareTo(periodoutamount) != 0)) {
                    bill_in_out_amt = true;
                }

                if (param.isShowDetail()) {
                    // Only read in detail mode; in summary mode these stay at their last values or
                    // null and are never written out.
                    costElementId = StockDetailUtils.getRowValue(row, this.rowMeta, "costelement") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, this.rowMeta, "costelement").toString());
                    costSubElementId = StockDetailUtils.getRowValue(row, this.rowMeta, "costsubelement") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, this.rowMeta, "costsubelement").toString());
                    Long costsubelement = StockDetailUtils.getRowValue(row, this.rowMeta, "costsubelement") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, this.rowMeta, "costsubelement").toString());
                    // Remembers the latest row carrying this costsubelement id; the first one seen
                    // also seeds material_detail_pre.
                    if (costsubelement == 773175233367685120L) {
                        matreial_detail_cur = row;
                        if (material_detail_pre == null) {
                            material_detail_pre = matreial_detail_cur;
                        }
                    }
                }
                // 判断是否已到成本账簿的起始期间
                String costAccountStr = costaccount.toString();
                // For a start of year Y, period 3: a row in year Y, month 2 does not qualify;
                // month 3 does; any year after Y does. An account missing from the map leaves
                // startPeriodLegal unchanged.
                if (accountYearAndStartPeriod != null && accountYearAndStartPeriod.get(costAccountStr) != null) {
                    int[] yearAndPeriod = accountYearAndStartPeriod.get(costAccountStr);
                    int startYear = yearAndPeriod[0];
                    int startPeriod = yearAndPeriod[1];
                    if (year > startYear || (year == startYear && startPeriod <= month)) {
                        startPeriodLegal = true;
                    }
                }
                // Net movement of this row, in minus out.
                BigDecimal curPeriodQty = periodinqty.subtract(periodoutqty);
                BigDecimal curPeriodMoney = periodinamount.subtract(periodoutamount);

                // 当前行期末 = 上一行期末 + 本期入 - 本期出
                StockDetailUtils.setRowValue(row,this.rowMeta,"periodendqty", preQty.add(curPeriodQty));
                // The running balance is written into the row and read back as the carry. For
                // example, carry 10, in 5, out 2 writes 13, and 13 becomes the next row's starting
                // point.
                StockDetailUtils.setRowValue(row,this.rowMeta,"periodendamount", preMoney.add(curPeriodMoney));
                preQty = StockDetailUtils.getBigDecimalDefaultOrValue(row,this.rowMeta,"periodendqty");
                preMoney = StockDetailUtils.getBigDecimalDefaultOrValue(row,this.rowMeta,"periodendamount");
                // 期末字段设置为上期期末+本期入-本期出
                if (this.periodEndFieldKeySet != null) {
                    // Each dynamic ending key is rolled forward from its own in and out columns.
                    // For example, "periodendqty_x" uses "periodinqty_x" and "periodoutqty_x".
                    // "periodendamount_x" uses "periodinamount_x" and "periodoutamount_x". A
                    // column is read only if its key is in inOutSumMap; otherwise it counts as
                    // zero.
                    for (String key : this.periodEndFieldKeySet) {
                        if (!key.contains("price") && rowMetaFieldSet.contains(key)) {
                            String inQtyKey = key.replace("end", "in").replace("amount", "qty");
                            String outQtyKey = key.replace("end", "out").replace("amount", "qty");
                            String inAmtKey = key.replace("end", "in").replace("qty", "amount");
                            String outAmtKey = key.replace("end", "out").replace("qty", "amount");
                            BigDecimal inVal = inOutSumMap.containsKey(key.contains("qty") ? inQtyKey : inAmtKey) ? StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, key.contains("qty") ? inQtyKey : inAmtKey) : BigDecimal.ZERO;
                            BigDecimal outVal = inOutSumMap.containsKey(key.contains("qty") ? outQtyKey : outAmtKey) ? StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, key.contains("qty") ? outQtyKey : outAmtKey) : BigDecimal.ZERO;
                            BigDecimal preVal = preEndMap.getOrDefault(key, BigDecimal.ZERO);
                            BigDecimal curEndVal = preVal.add(inVal).subtract(outVal);
                            StockDetailUtils.setRowValue(row,this.rowMeta,key, curEndVal);
                            // Stores the new value so the next row, or the next subtotal,
                            // continues from it.
                            preEndMap.put(key, curEndVal);
                        }
                    }
                }

                // 累计本期出入
                sum_periodinqty = sum_periodinqty.add(periodinqty);
                // Group-wide totals for the period-end row; unlike sum_in/sum_out they are never
                // reduced when a subtotal is made.
                sum_periodinamount = sum_periodinamount.add(periodinamount);
                sum_periodoutqty = sum_periodoutqty.add(periodoutqty);
                sum_periodoutamount = sum_periodoutamount.add(periodoutamount);
                // 累计收发存金额和数量
                for (Map.Entry<String,BigDecimal> entry : inOutSumMap.entrySet()) {
                    // Adds this row's value to each tracked in/out column that exists in the row
                    // layout; the totals go to the subtotal, opening and end rows.
                    String key = entry.getKey();
                    if (!rowMetaFieldSet.contains(key)) {
                        continue;
                    }
                    BigDecimal val = StockDetailUtils.getBigDecimalDefaultOrValue(row, this.rowMeta, key);
                    entry.setValue(entry.getValue().add(val));
                }

                // These include the current row before the bill-change check. So when a subtotal
                // is made, pre_sum_* covers the finished bill and subtracting it leaves only the
                // current row.
                sum_in_qty = sum_in_qty.add(periodinqty);
                sum_out_qty = sum_out_qty.add(periodoutqty);
                sum_in = sum_in.add(periodinamount);
                sum_out = sum_out.add(periodoutamount);
                if (param.isShowDetail()) {
                    // In detail mode only rows with a nonzero amount become output rows;
                    // quantity-only rows appear just through subtotals.
                    if (BigDecimal.ZERO.compareTo(periodinamount) != 0 || BigDecimal.ZERO.compareTo(periodoutamount) != 0) {
                        cur.add(row);
                    }
                    // A change of nonzero bill id closes the previous bill; preId 0 means no bill
                    // has been seen yet.
                    if (preId != 0L && Long.compare(preId, curId) != 0) {
                        // If the closed bill moved no amount, the remembered costsubelement row
                        // stands in for it, so the bill still shows a line.
                        if (!pre_in_out_amt && BigDecimal.ZERO.compareTo(pre_sum_in) == 0 && BigDecimal.ZERO.compareTo(pre_sum_out) == 0 && (material_detail_pre) != null) {
                            cur.add(material_detail_pre);
                        }
                        // pre_in_out never resets, so once any bill has moved, every later change
                        // of bill produces a subtotal row.
                        if (pre_in_out) {
                            // A fresh row sized to the layout; fields not set below keep RowX's
                            // initial values.
                            RowX detail_id_row = new RowX(rowMeta.getFieldCount());
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"year", year);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"yearshow", String.valueOf(year));
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"material", material);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"month", period);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"period", period);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"costaccount", costaccount);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"calorg", calorg);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"baseunit", baseunit);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"currency", currency);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"materialgroup", materialgroup);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"materialmodelnum", materialmodelnum);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"periodinqty", pre_sum_in_qty);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"periodinamount", pre_sum_in);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"periodoutqty", pre_sum_out_qty);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"periodoutamount", pre_sum_out);
                            // If the bill moved no quantity, the carried balance is repeated;
                            // otherwise ending = carried + in − out. For example, carried 100, in
                            // 20, out 5 gives 115.
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"periodendqty", (BigDecimal.ZERO.compareTo(pre_sum_in_qty) == 0 && BigDecimal.ZERO.compareTo(pre_sum_out_qty) == 0) ? pre_periodendqty_startend : (pre_sum_in_qty.add(pre_periodendqty_startend).subtract(pre_sum_out_qty)));
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"periodendamount", (BigDecimal.ZERO.compareTo(pre_sum_in) == 0 && BigDecimal.ZERO.compareTo(pre_sum_out) == 0) ? pre_periodendamount_startend : pre_sum_in.add(pre_periodendamount_startend).subtract(pre_sum_out));
                            // Writes the group-level running totals of the de-bak'd columns;
                            // getFieldIndex below zero means the layout has no such column.
                            if (this.periodInQtyBakPeriodInAmountBakSet != null) {
                                for (String key : this.periodInQtyBakPeriodInAmountBakSet) {
                                    if (key.contains("price")) {
                                        continue;
                                    }
                                    // 去掉bak后缀得到对应的实际字段
                                    String writeKey = key.endsWith("bak") ? key.substring(0, key.length() - 3) : key;
                                    if (rowMeta.getFieldIndex(writeKey) < 0) {
                                        continue;
                                    }
                                    StockDetailUtils.setRowValue(detail_id_row, this.rowMeta, writeKey, inOutSumMap.getOrDefault(writeKey, BigDecimal.ZERO));
                                }
                            }
                            // 本期入出
                            if (this.periodInOutFieldKeySet != null) {
                                for (String key : this.periodInOutFieldKeySet) {
                                    if (!key.contains("price") && rowMetaFieldSet.contains(key)) {
                                        // 本期入出直接取累计值
                                        StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,key, inOutSumMap.getOrDefault(key,BigDecimal.ZERO));
                                    }
                                }
                            }

                            // Dynamic ending fields take the running values from preEndMap as they
                            // stand after the current row was added.
                            if (this.periodEndFieldKeySet != null) {
                                for (String key : this.periodEndFieldKeySet) {
                                    if (!key.contains("price") && rowMetaFieldSet.contains(key)) {
                                        StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,key, preEndMap.getOrDefault(key, BigDecimal.ZERO));
                                    }
                                }
                            }
                            // Marks the row as a subtotal of the previous row's entity. Priority
                            // "1" sits between the opening row's "0" and the end row's "2".
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"bizentityobject", "period_all_detail_" + pre_bizEntryEntity);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"priorityorder_first", "1");
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"priorityorder", "0");
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"billtypename", "periodEndName");
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"bookdate", pre_bookdate);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"bizdate", pre_bizdate);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"audittime", pre_auditdate);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"cur_index_adjust", pre_cur_index_adj);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"entryid", preEntryId);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"costelement", pre_costElementId);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"costsubelement", pre_costSubElementId);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"billid", preId);
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"billno", pre_billno);
                            // orderline numbers the subtotal rows 1, 2, 3… within the group, using
                            // a counter shared with the final flush.
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,"orderline", ++order_seq);


                            cur.add(detail_id_row);
                            // Removes the closed bill's totals, so the running sums now cover only
                            // rows after this subtotal.
                            sum_in_qty = sum_in_qty.subtract(pre_sum_in_qty);
                            sum_in = sum_in.subtract(pre_sum_in);
                            sum_out_qty = sum_out_qty.subtract(pre_sum_out_qty);
                            sum_out = sum_out.subtract(pre_sum_out);
                            // The subtotal's ending values become the starting balance for the
                            // next bill's subtotal.
                            pre_periodendqty_startend = StockDetailUtils.getBigDecimalDefaultOrValue(detail_id_row,this.rowMeta,"periodendqty");
                            pre_periodendamount_startend = StockDetailUtils.getBigDecimalDefaultOrValue(detail_id_row,this.rowMeta,"periodendamount");
                            if (periodEndFieldKeySet != null) {
                                for (String key : this.periodEndFieldKeySet) {
                                    if (!key.contains("price")) {
                                        // 记录单据小计行的期末值
                                        preEndMap.put(key,StockDetailUtils.getBigDecimalDefaultOrValue(detail_id_row,this.rowMeta,key));
                                    }
                                }
                            }
                            material_detail_pre = matreial_detail_cur;
                        }
                    }
                    // Saves this row's bill attributes, which the next subtotal needs if the
                    // following row starts another bill.
                    preEntryId = curEntryId;
                    preId = curId;
                    pre_sum_in = sum_in;
                    pre_sum_out = sum_out;
                    pre_sum_in_qty = sum_in_qty;
                    pre_sum_out_qty = sum_out_qty;
                    pre_bookdate = bookdate;
                    pre_auditdate = auditdate;
                    pre_bizdate = bizdate;
                    pre_bizEntryEntity = bizEntityObject;
                    pre_cur_index_adj = cur_index_adj;
                    pre_costSubElementId = costSubElementId;
                    pre_costElementId = costElementId;
                    pre_billno = billno;
                    pre_in_out = pre_in_out || bill_in_out;
                    pre_in_out_amt = pre_in_out_amt || bill_in_out_amt;
                } else { // 非按单据显示
                    // In summary mode every non-ignored document row is output as is, with its
                    // running ending balance already written.
                    cur.add(row);
                }
            }
            /* 期初余额 */
            else if ("initbalance".equals(bizEntityObject)
                    || "balance".equals(bizEntityObject)) {
                // Balance rows before the account's start period are skipped entirely; this test
                // is the negation of the start-period test used for document rows.
                String costAccountStr = costaccount.toString();
                if (accountYearAndStartPeriod != null && accountYearAndStartPeriod.get(costAccountStr) != null) {
                    int[] yearAndPeriod = accountYearAndStartPeriod.get(costAccountStr);
                    int startYear = yearAndPeriod[0];
                    int startPeriod = yearAndPeriod[1];
                    if (year <= startYear && (year != startYear || startPeriod > month)) {
                        continue;
                    }
                    // A qualifying balance row makes the group eligible for output even if it has
                    // no documents.
                    startPeriodLegal = true;

                    // 初始化余额数据加入结果
                    if ("initbalance".equals(bizEntityObject)) {
                        // Only "initbalance" rows are output; "balance" rows appear only through
                        // the opening sums.
                        cur.add(row);
                    }
                }
            }
        }
        if (param.isShowDetail()) {
            if (!pre_in_out_amt && BigDecimal.ZERO.compareTo(pre_sum_in) == 0 && BigDecimal.ZERO.compareTo(pre_sum_out) == 0 && material_detail_pre != null) {
                cur.add(material_detail_pre);
            }
            if (pre_in_out) {
                RowX detail_id_row = new RowX(rowMeta.getFieldCount());
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"year", year);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"yearshow", String.valueOf(year));
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"material", material);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"month", period);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"period", period);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"costaccount", costaccount);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"calorg", calorg);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"baseunit", baseunit);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"currency", currency);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"materialgroup", materialgroup);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"materialmodelnum", materialmodelnum);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"periodinqty", pre_sum_in_qty);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"periodinamount", pre_sum_in);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"periodoutqty", pre_sum_out_qty);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"periodoutamount", pre_sum_out);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"periodendqty", (BigDecimal.ZERO.compareTo(pre_sum_in_qty) == 0 && BigDecimal.ZERO.compareTo(pre_sum_out_qty) == 0) ? pre_periodendqty_startend : pre_sum_in_qty.add(pre_periodendqty_startend).subtract(pre_sum_out_qty));
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"periodendamount", (BigDecimal.ZERO.compareTo(pre_sum_in) == 0 && BigDecimal.ZERO.compareTo(pre_sum_out) == 0) ? pre_periodendamount_startend : pre_sum_in.add(pre_periodendamount_startend).subtract(pre_sum_out));
                if (this.periodInQtyBakPeriodInAmountBakSet != null) {
                    for (String key : this.periodInQtyBakPeriodInAmountBakSet) {
                        if (key.contains("price")) {
                            continue;
                        }
                        // 去掉bak后缀得到对应的实际字段
                        String writeKey = key.endsWith("bak") ? key.substring(0, key.length() - 3) : key;
                        if (rowMeta.getFieldIndex(writeKey) < 0) {
                            continue;
                        }
                        StockDetailUtils.setRowValue(detail_id_row, this.rowMeta, writeKey, inOutSumMap.getOrDefault(writeKey, BigDecimal.ZERO));
                    }
                }

                // 本期入出
                if (this.periodInOutFieldKeySet != null) {
                    for (String key : this.periodInOutFieldKeySet) {
                        if (!key.contains("price") && rowMetaFieldSet.contains(key)) {
                            // 本期入出直接取累计值
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,key, inOutSumMap.getOrDefault(key,BigDecimal.ZERO));
                        }
                    }
                }
                if (this.periodEndFieldKeySet != null) {
                    for (String key : this.periodEndFieldKeySet) {
                        if (!key.contains("price") && rowMetaFieldSet.contains(key)) {
                            // 取最后的期末值
                            StockDetailUtils.setRowValue(detail_id_row, this.rowMeta,key, preEndMap.getOrDefault(key,BigDecimal.ZERO));
                        }
                    }
                }
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"bizentityobject", "period_all_detail_" + pre_bizEntryEntity);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"priorityorder_first", "1");
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"priorityorder", "0");
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"billtypename", "periodEndName");
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"bookdate", pre_bookdate);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"bizdate", pre_bizdate);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"audittime", pre_auditdate);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"cur_index_adjust", pre_cur_index_adj);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"entryid", preEntryId);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"costelement", pre_costElementId);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"costsubelement", pre_costSubElementId);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"billid", preId);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"billno", pre_billno);
                StockDetailUtils.setRowValue(detail_id_row,this.rowMeta,"orderline", ++order_seq);
                cur.add(detail_id_row);
            }
        }
        /* 当期及期初期末校验 */
        String amountShowCondition = param.getAmountShowCondition();
        String qtyShowCondition = param.getQtyShowCondition();

        // preQty and preMoney hold the running balance after the last document row, or the opening
        // sums if there were no documents.
        BigDecimal periodendqty = preQty;
        BigDecimal periodendamount = preMoney;
        if (qtyShowCondition != null && "A".equals(qtyShowCondition)) {// 等于0
            if (BigDecimal.ZERO.compareTo(periodendqty) == 0) {
                qty_flag = true;
            }
        } else if (qtyShowCondition != null && "B".equals(qtyShowCondition)) {//不等于0
            if (BigDecimal.ZERO.compareTo(periodendqty) != 0) {
                qty_flag = true;
            }
        } else if (qtyShowCondition != null && "C".equals(qtyShowCondition)) {// 大于0
            if (BigDecimal.ZERO.compareTo(periodendqty) < 0) {
                qty_flag = true;
            }
        } else if (qtyShowCondition != null && "D".equals(qtyShowCondition)) {//小于0
            if (BigDecimal.ZERO.compareTo(periodendqty) > 0) {
                qty_flag = true;
            }
        }

        if (amountShowCondition != null && "A".equals(amountShowCondition)) {// 等于0
            if (BigDecimal.ZERO.compareTo(periodendamount) == 0) {
                amount_flag = true;
            }
        } else if (amountShowCondition != null && "B".equals(amountShowCondition)) {//不等于0
            if (BigDecimal.ZERO.compareTo(periodendamount) != 0) {
                amount_flag = true;
            }
        } else if (amountShowCondition != null && "C".equals(amountShowCondition)) {// 大于0
            if (BigDecimal.ZERO.compareTo(periodendamount) < 0) {
                amount_flag = true;
            }
        } else if (amountShowCondition != null && "D".equals(amountShowCondition)) {//小于0
            if (BigDecimal.ZERO.compareTo(periodendamount) > 0) {
                amount_flag = true;
            }
        }
        if (amountShowCondition == null || StringUtils.isEmpty(amountShowCondition)) {
            amount_flag = true;
        }
        if (qtyShowCondition == null || StringUtils.isEmpty(qtyShowCondition)) {
            qty_flag = true;
        }
        // Buffered rows are emitted only if the group passed every check: start period, both show
        // conditions and the in/out rule.
        for (RowX row : cur) { //输出其他非期末数据
            if ((startPeriodLegal) && (qty_flag) && (amount_flag) && (inOut)) {
                collector.collect(row);
            }
        }
        //期初期末
        if (startPeriodLegal && qty_flag && amount_flag && inOut) {
            // Opening row: its quantity and amount are the opening sums, and its in columns are
            // zero.
            RowX startPeriodRow = new RowX(rowMeta.getFieldCount());
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"year", year);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"yearshow", String.valueOf(year));
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"material", material);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"month", month);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"period", month);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"costaccount", costaccount);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"calorg", calorg);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"baseunit", baseunit);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"currency", currency);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"materialgroup", materialgroup);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"materialmodelnum", materialmodelnum);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"periodinqty", BigDecimal.ZERO);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"periodinamount", BigDecimal.ZERO);
            // The opening sums are also written to the bak columns, where begin cost records keep
            // their opening values.
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"periodinqtybak", periodbeginqtySum);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"periodinamountbak", periodbeginactualcostSum);
            // periodendqty_startend was built from the same additions as periodbeginqtySum, so
            // this row ends where it begins.
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"periodendqty", periodendqty_startend);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"periodendamount", periodendamount_startend);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"periodbeginqty", periodbeginqtySum);
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"periodbeginactualcost", periodbeginactualcostSum);
            // Dynamic opening and bak keys both take their values from beginSumMap. A key present
            // in both sets is written twice with the same value.
            if (this.periodInQtyBakPeriodInAmountBakSet != null) {
                for (String key : this.periodInQtyBakPeriodInAmountBakSet) {
                    if (!key.contains("price") && rowMetaFieldSet.contains(key)) {
                        StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta, key, beginSumMap.getOrDefault(key, BigDecimal.ZERO));
                    }
                }
            }
            if (this.periodBeginFieldKeySet != null) {
                for (String key : this.periodBeginFieldKeySet) {
                    if (!key.contains("price") && rowMetaFieldSet.contains(key)) {
                        StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta, key, beginSumMap.getOrDefault(key, BigDecimal.ZERO));
                    }
                }
            }
            if (this.periodEndFieldKeySet != null) {
                for (String key : this.periodEndFieldKeySet) {
                    if (!key.contains("price") && rowMetaFieldSet.contains(key)) {
                        StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta, key, endStartMap.getOrDefault(key, BigDecimal.ZERO));
                    }
                }
            }
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"billtypename", "startPeriodName");
            // Priority "0" on both levels marks the opening row, ahead of the subtotal ("1") and
            // period-end ("2") rows.
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"bizentityobject", "period");

            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"priorityorder_first", "0");
            //单据内部排序
            StockDetailUtils.setRowValue(startPeriodRow, this.rowMeta,"priorityorder", "0");
            collector.collect(startPeriodRow);

            // Period-end row: it carries the period's in/out totals and the final ending balance.
            RowX periodEndRow = new RowX(rowMeta.getFieldCount());
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"year", year);
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"yearshow", String.valueOf(year));
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"material", material);
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"month", period);
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"period", period);

            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"costaccount", costaccount);
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"calorg", calorg);
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"baseunit", baseunit);
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"currency", currency);
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"materialgroup", materialgroup);
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"materialmodelnum", materialmodelnum);
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"periodinqty", sum_periodinqty);
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"periodinamount", sum_periodinamount);

            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"periodoutqty", sum_periodoutqty);
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"periodoutamount", sum_periodoutamount);
            // With no in/out in the period, the ending value is the opening total; otherwise
            // opening + in − out. For example, opening 50, in 30, out 10 gives 70.
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"periodendqty", (BigDecimal.ZERO.compareTo(sum_periodinqty) == 0 && BigDecimal.ZERO.compareTo(sum_periodoutqty) == 0) ? sum_periodendqty : sum_periodinqty.add(periodendqty_startend).subtract(sum_periodoutqty));
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"periodendamount", (BigDecimal.ZERO.compareTo(sum_periodinamount) == 0 && BigDecimal.ZERO.compareTo(sum_periodoutamount) == 0) ? sum_periodendamt : sum_periodinamount.add(periodendamount_startend).subtract(sum_periodoutamount));
            if (this.periodInOutFieldKeySet != null) {
                for (String key : this.periodInOutFieldKeySet) {
                    if (!key.contains("price") && rowMetaFieldSet.contains(key)) {
                        // 本期入出直接取累计值
                        StockDetailUtils.setRowValue(periodEndRow, this.rowMeta, key, inOutSumMap.getOrDefault(key, BigDecimal.ZERO));
                    }
                }
            }
            // Dynamic ending fields take the final running values left in preEndMap after the last
            // row or subtotal.
            if (this.periodEndFieldKeySet != null) {
                for (String key : this.periodEndFieldKeySet) {
                    if (!key.contains("price") && rowMetaFieldSet.contains(key)) {
                        // 取最后的期末值
                        StockDetailUtils.setRowValue(periodEndRow, this.rowMeta, key, preEndMap.getOrDefault(key, BigDecimal.ZERO));
                    }
                }
            }
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"bizentityobject", "period_all");
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"priorityorder_first", "2");
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"priorityorder", "1");
            StockDetailUtils.setRowValue(periodEndRow, this.rowMeta,"billtypename", "periodEndName");

            collector.collect(periodEndRow);
        }
    }

    /**
     * Wraps the group's rows in an Algo DataSet so they can be sorted and copied; RowXIterator
     * hands each RowX to it as its values array.
     */
    public DataSet createDataSet(Iterable<RowX> iterable,
                                 RowMeta rowMeta) {
        // Algo.create takes a name string; it is used only to create the DataSet.
        Algo algo = Algo.create("kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.PeriodEndReduceGroupFunc");
        Iterator<RowX> funcIterator = iterable.iterator();
        return algo.createDataSet(new RowXIterator(funcIterator), rowMeta);
    }
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Adapts an Iterator of RowX to the Iterator of Object[] that Algo.createDataSet takes,
     * returning each row's values() array in order. Only hasNext and next are defined, so remove
     * keeps Iterator's default.
     */
    private static class RowXIterator implements Iterator<Object[]>, Serializable {
        private static final long serialVersionUID = -8990351274825611328L;
        private Iterator<RowX> iterable;

        RowXIterator(Iterator<RowX> iterable) {
            this.iterable = iterable;
        }
        @Override
        public boolean hasNext() {
            return iterable.hasNext();
        }
        @Override
        public Object[] next() {
            return iterable.next().values();
        }
    }

    /**
     * Reads each column by name, in result-meta order, so the RowX index layout matches rowMeta
     * for setRowValue.
     */
    private RowX getRowx(Row row) {
        Field[] fields = getResultRowMeta().getFields();
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = row.get(fields[i].getName());
        }

        return new RowX(values);
    }

    /**
     * Each entry is "account#startYear#startPeriod"; a null or empty part becomes 0. For example,
     * "A#7#3" maps key "A" to {7, 3}. A repeated account keeps the last entry's values.
     */
    private Map<String, int[]> getAccountYearAndStartPeriod(List<String> list) {
        Map<String, int[]> accountYearAndStartPeriod = new HashMap<>(16);
        for (String accountAndYearAndStartPeriod : list) {
            String[] cur = accountAndYearAndStartPeriod.split("#");
            String costAccount = cur[0];
            int startYear = (cur[1] == null || StringUtils.isEmpty(cur[1])) ? 0 : Integer.parseInt(cur[1]);
            int startPeriod = (cur[2] == null || StringUtils.isEmpty(cur[2])) ? 0 : Integer.parseInt(cur[2]);
            accountYearAndStartPeriod.put(costAccount, new int[]{startYear, startPeriod});
        }
        return accountYearAndStartPeriod;
    }
}
