/*
 * Fills in the missing start and end period lines for one group of stock detail rows. reduce
 * passes every incoming row through unchanged. While doing so it records, per year, which periods
 * already have a "period" row and which already have a "period_all" row. Rows whose
 * bizentityobject is listed in ignore are passed through but not counted. reduce then compares the
 * recorded periods with the year and period list that copyMap decodes, and emits a zeroed
 * synthetic row for each missing period: first the start-period rows, then the end-period rows.
 * The synthetic rows take their dimension values from the last counted row of the group.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class StartEndPeriodEmptyReduceFunc extends GroupReduceFunction {

    /**
     * This layout is used both to read incoming rows and to build new ones, and getResultRowMeta
     * returns it, so synthetic rows match the input schema.
     */
    private RowMeta rowMeta;

    /**
     * Rows whose bizentityobject value is in this list are forwarded untouched and left out of the
     * period bookkeeping.
     */
    private List<String> ignore;

    /**
     * The periods the report expects, each encoded as year*100+period; for example, 202403 is
     * period 3 of 2024. copyMap decodes them on every call.
     */
    private List<Integer> periodNumber;

    /**
     * Amount keys set to zero on synthetic rows, except keys that contain "price" or "out".
     */
    private Set<String> periodInOutFieldKeySet;
    //应置为0的字段
    private Set<String> periodInQtyBakPeriodInAmountBakSet;
    /**
     * Period-begin keys set to zero on synthetic rows, except keys that contain "price".
     */
    private Set<String> periodBeginFieldKeySet;

    public StartEndPeriodEmptyReduceFunc(RowMeta rowMeta, List<Integer> periodNumber, List<String> ignore, Set<String> periodInOutFieldKeySet,
                                         Set<String> periodInQtyBakPeriodInAmountBakSet, Set<String> periodBeginFieldKeySet) {
        this.rowMeta = rowMeta;
        this.ignore = ignore;
        this.periodNumber = periodNumber;
        this.periodInOutFieldKeySet = periodInOutFieldKeySet;
        this.periodInQtyBakPeriodInAmountBakSet = periodInQtyBakPeriodInAmountBakSet;
        this.periodBeginFieldKeySet = periodBeginFieldKeySet;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        // Maps each year to the periods that already have a start ("period") row in this group.
        Map<Integer, List<Integer>> cur = new HashMap<>(16);
        // Maps each year to the periods that already have an end ("period_all") row in this group.
        Map<Integer, List<Integer>> curEnd = new HashMap<>(16);
        // This map is rebuilt on every call because the end-period loop below removes periods from
        // its lists in place; periodNumber itself is not changed.
        Map<Integer, List<Integer>> yearAndPeriod = copyMap(periodNumber);

        Long material = 0L;
        Long calorg = 0L;
        Long costaccount = 0L;
        Long baseunit = 0L;
        Long currency = 0L;
        Long materialgroup = 0L;
        String materialmodelnum = null;
        String bizentityobject = null;
        // Every row is collected as it is; this loop only records which periods are present and
        // the dimension values of the last counted row.
        for (Iterator<RowX> it =iterable.iterator() ; it.hasNext();){

            RowX row = it.next();
            String bizEntityObject = (String) StockDetailUtils.getRowValue(row,rowMeta,"bizentityobject");
            // Ignored rows are sent out before any bookkeeping, so they neither fill a period nor
            // supply dimension values for the synthetic rows.
            if (ignore.contains(bizEntityObject)){
                collector.collect(row);
                continue;
            }
            // A missing year or period is read as 0.
            int year = StockDetailUtils.getRowValue(row,rowMeta,"year")==null?0:Integer.parseInt(StockDetailUtils.getRowValue(row,rowMeta,"year").toString());
            Integer curPeriod = StockDetailUtils.getRowValue(row,rowMeta,"period")==null?0:Integer.parseInt(StockDetailUtils.getRowValue(row,rowMeta,"period").toString());
            // These values are overwritten on each counted row, so synthetic rows carry the values
            // of the last counted row. baseunit and materialgroup stay null when absent, while the
            // other ids fall back to 0.
            material = StockDetailUtils.getRowValue(row,rowMeta,"material")==null?0L:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"material").toString());
            costaccount = StockDetailUtils.getRowValue(row,rowMeta,"costaccount")==null?0L:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"costaccount").toString());
            calorg = StockDetailUtils.getRowValue(row,rowMeta,"calorg")==null?0L:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"calorg").toString());
            baseunit = StockDetailUtils.getRowValue(row,rowMeta,"baseunit")==null? null:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"baseunit").toString());
            currency = StockDetailUtils.getRowValue(row,rowMeta,"currency")==null?0L:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"currency").toString());
            materialgroup = StockDetailUtils.getRowValue(row,rowMeta,"materialgroup")==null?null:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"materialgroup").toString());
            materialmodelnum = StockDetailUtils.getRowValue(row,rowMeta,"materialmodelnum")==null?null:StockDetailUtils.getRowValue(row,rowMeta,"materialmodelnum").toString();
            bizentityobject = StockDetailUtils.getStringDefaultOrValue(row,rowMeta,"bizentityobject");

            // The contains check keeps each period only once per year, even when several rows
            // share it.
            if ("period".equals(bizentityobject)) {
                if (!cur.containsKey(year)) {
                    List<Integer> list = new ArrayList<>(16);
                    list.add(curPeriod);
                    cur.put(year, list);
                } else {
                    List<Integer> list = cur.get(year);
                    if (!list.contains(curPeriod)) {
                        list.add(curPeriod);
                    }
                }
            }
            if ("period_all".equals(bizentityobject)) {
                if (!curEnd.containsKey(year)) {
                    List<Integer> list = new ArrayList<>(16);
                    list.add(curPeriod);
                    curEnd.put(year, list);
                } else {
                    List<Integer> list = curEnd.get(year);
                    if (!list.contains(curPeriod)) {
                        list.add(curPeriod);
                    }
                }
            }
            collector.collect(row);
        }
        // For each expected year, every period that has no "period" row gets a synthetic
        // start-period row.
        for (Map.Entry<Integer, List<Integer>> entry : yearAndPeriod.entrySet()) {
            Integer year = entry.getKey();
            // The list is copied so that removing periods here leaves the full list for the
            // end-period pass. For example, if 2024 expects {1,2,3} and cur holds {2}, rows are
            // emitted for periods 1 and 3.
            List<Integer> totalPeriods = new ArrayList<>(entry.getValue());
            List<Integer> curPeriod = cur.get(year);
            if (curPeriod!=null) {
                totalPeriods.removeAll(curPeriod);
            }
            if (totalPeriods==null||totalPeriods.isEmpty()) {
               continue;
            }
            for ( Integer restPeriod : totalPeriods) {
                RowX row = new RowX(rowMeta.getFieldCount());
                StockDetailUtils.setRowValue(row,rowMeta,"year",year);
                StockDetailUtils.setRowValue(row,rowMeta,"yearshow",String.valueOf(year));
                StockDetailUtils.setRowValue(row,rowMeta,"material",material);
                StockDetailUtils.setRowValue(row,rowMeta,"materialgroup",materialgroup);
                StockDetailUtils.setRowValue(row,rowMeta,"baseunit",baseunit);
                StockDetailUtils.setRowValue(row,rowMeta,"currency",currency);
                StockDetailUtils.setRowValue(row,rowMeta,"month",restPeriod);
                StockDetailUtils.setRowValue(row,rowMeta,"period",restPeriod);
                StockDetailUtils.setRowValue(row,rowMeta,"calorg",calorg);
                StockDetailUtils.setRowValue(row,rowMeta,"costaccount",costaccount);
                StockDetailUtils.setRowValue(row,rowMeta,"materialmodelnum",materialmodelnum);
                setExtFieldsZero(row);
                // The billtypename startPeriodName and priority 0 mark the row as a
                // start-of-period line; the end pass below uses priority 1.
                StockDetailUtils.setRowValue(row,rowMeta,"billtypename","startPeriodName");
                StockDetailUtils.setRowValue(row,rowMeta,"bizentityobject","period");
                StockDetailUtils.setRowValue(row,rowMeta,"priorityorder_first","0");
                StockDetailUtils.setRowValue(row,rowMeta,"priorityorder","0");
                collector.collect(row);
            }
        }

        // This is the second pass, for end rows. It removes periods from the map's own lists,
        // which works because yearAndPeriod is not read again in this call and is rebuilt on the
        // next one.
        for (Map.Entry<Integer, List<Integer>> entry : yearAndPeriod.entrySet()) {
            Integer year = entry.getKey();
            List<Integer> totalPeriods = entry.getValue();
            List<Integer> curPeriod = curEnd.get(year);
            if (curPeriod!=null){
                totalPeriods.removeAll(curPeriod);
            }
            if (totalPeriods==null||totalPeriods.isEmpty()){
                continue;
            }
            for ( Integer restPeriod : totalPeriods) {
                RowX row = new RowX(rowMeta.getFieldCount());
                StockDetailUtils.setRowValue(row,rowMeta,"year",year);
                StockDetailUtils.setRowValue(row,rowMeta,"yearshow",String.valueOf(year));
                StockDetailUtils.setRowValue(row,rowMeta,"material",material);
                StockDetailUtils.setRowValue(row,rowMeta,"materialgroup",materialgroup);
                StockDetailUtils.setRowValue(row,rowMeta,"baseunit",baseunit);
                StockDetailUtils.setRowValue(row,rowMeta,"currency",currency);
                StockDetailUtils.setRowValue(row,rowMeta,"month",restPeriod);
                StockDetailUtils.setRowValue(row,rowMeta,"period",restPeriod);
                StockDetailUtils.setRowValue(row,rowMeta,"calorg",calorg);
                StockDetailUtils.setRowValue(row,rowMeta,"costaccount",costaccount);
                StockDetailUtils.setRowValue(row,rowMeta,"materialmodelnum",materialmodelnum);
                setExtFieldsZero(row);
                // The periodEndName label, the "period_all" type and priority 1 set these rows
                // apart from the start rows built above.
                StockDetailUtils.setRowValue(row,rowMeta,"billtypename","periodEndName");
                StockDetailUtils.setRowValue(row,rowMeta,"bizentityobject","period_all");
                StockDetailUtils.setRowValue(row,rowMeta,"priorityorder_first","1");
                StockDetailUtils.setRowValue(row,rowMeta,"priorityorder","1");
                collector.collect(row);
            }

        }

    }

    /**
     * Writes BigDecimal.ZERO into each configured key and skips sets that are null. Price keys are
     * skipped in all three sets, and "out" keys are also skipped in the in/out set, so those
     * fields are left unset. For example, "periodinqty" is set to zero, but "periodoutqty" and
     * "periodinprice" are not.
     */
    private void setExtFieldsZero(RowX row){
        if (periodInOutFieldKeySet!=null) {
            for (String key : periodInOutFieldKeySet) {
                if (key.contains("price") || key.contains("out")) {
                   continue;
                }
                StockDetailUtils.setRowValue(row, rowMeta, key, BigDecimal.ZERO);
            }
        }

        if (periodInQtyBakPeriodInAmountBakSet!=null) {
            for (String key : periodInQtyBakPeriodInAmountBakSet) {
                if (key.contains("price")) {
                    continue;
                }
                StockDetailUtils.setRowValue(row, rowMeta, key, BigDecimal.ZERO);
            }
        }

        if (periodBeginFieldKeySet!=null) {
            for (String key : periodBeginFieldKeySet) {
                if (key.contains("price")) {
                    continue;
                }
                StockDetailUtils.setRowValue(row, rowMeta, key, BigDecimal.ZERO);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     *深拷贝区间对象
     * @return map
     */
    public Map<Integer, List<Integer>> copyMap(List<Integer> periodNumber){
        // Decodes each year*100+period value, so 202403 becomes year 2024, period 3. Repeated
        // values are kept once per year. An empty list gives an empty map, which means no
        // synthetic rows are produced.
        Map<Integer, List<Integer>> copy = new HashMap<>(16);
        for (Integer yearPeriod : periodNumber) {
            int year = yearPeriod / 100;
            int period = yearPeriod % 100;
            if (!copy.containsKey(year)) {
                List<Integer> list = new ArrayList<>(16);
                list.add(period);
                copy.put(year,list);
            } else {
                List<Integer> list = copy.get(year);
                if (!list.contains(period)) {
                    list.add(period);
                }
                copy.put(year,list);
            }
        }
        return copy;
    }
}
