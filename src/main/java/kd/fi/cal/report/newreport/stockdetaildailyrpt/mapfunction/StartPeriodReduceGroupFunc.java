/*
 * Collapses one group of report rows into a single opening-balance row while passing all other
 * rows through unchanged. Rows tagged "balance", as produced by the two begin-detail map
 * functions, are summed by opening quantity and opening amount, and every other row goes straight
 * to the collector. After the loop, one new row is built from the group key values of the last row
 * read and from the sums. Its year and month come from the last balance row or, failing that, from
 * the earliest period in the report parameter. The row is tagged "period" and given priority "0".
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

public class StartPeriodReduceGroupFunc extends GroupReduceFunction {

    private RowMeta rowMeta;
    /**
     * Text written into billtypename of the summary row.
     */
    private String showField;
    private StockDetailDailyRptParam param;

    public StartPeriodReduceGroupFunc(RowMeta rowMeta,String showField,StockDetailDailyRptParam param) {
        this.rowMeta = rowMeta;
        this.showField = showField;
        this.param = param;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        BigDecimal periodbeginqtySum = BigDecimal.ZERO;
        BigDecimal periodbeginactualcostSum = BigDecimal.ZERO;
        // Sorted ascending so that index 0 is the earliest period; an empty list makes get(0)
        // throw IndexOutOfBoundsException.
        List<Integer> PeriodNumber = param.getPeriodNumber();
        Collections.sort(PeriodNumber);
        Integer yearPeriod = PeriodNumber.get(0);
        Iterator<RowX> iterator = iterable.iterator();
        Integer year=0;
        Integer month=0;

        // 分组字段赋值
        Long material =null;
        Long costaccount = null;
        Long calorg = null;
        Long baseunit = null;
        Long currency = null;
        // 赋值物料分组
        Long materialgroup = 0L;
        while (iterator.hasNext()){
            // Key values are overwritten by each row, so the summary row takes them from the last
            // row read; with no rows they stay null and materialgroup stays 0. Values must be
            // numeric text, or parseLong throws NumberFormatException.
            RowX row = iterator.next();
            // 分组实际关联数据
            material = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"material") == null ? 0L :
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"material").toString());
            costaccount = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"costaccount") == null ? 0L :
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"costaccount").toString());
            calorg = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"calorg") == null ? 0L :
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"calorg").toString());
            baseunit = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"baseunit")== null ? 0L :
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"baseunit").toString());
            currency = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"currency")== null ? 0L :
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"currency").toString());
            materialgroup = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"materialgroup")== null ? 0L :
                    Long.parseLong(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"materialgroup").toString());
            // 控制期初和当期收发记录分开，不相互影响
            String bizEntityObject = (String) StockDetailDailyReportUtils.getRowValue(row,rowMeta,"bizentityobject");
            // Balance rows from BeginInDetailMapFunction and BeginOutDetailMapFunction net out
            // here: opening quantities of -5 and 8 sum to 3. Only these rows set year and month,
            // so the last one read decides them.
            if("balance".equals(bizEntityObject)){
                // 期初记录
                year = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"year") == null ? 0
                        : Integer.parseInt(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"year").toString());
                month = StockDetailDailyReportUtils.getRowValue(row,rowMeta,"month") == null ? 0
                        : Integer.parseInt(StockDetailDailyReportUtils.getRowValue(row,rowMeta,"month").toString());

                BigDecimal periodbeginqty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodbeginqty");
                BigDecimal periodbeginactualcost = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodbeginactualcost");
                periodbeginqtySum = periodbeginqtySum.add(periodbeginqty);
                periodbeginactualcostSum = periodbeginactualcostSum.add(periodbeginactualcost);
            }else{
                // 收发数据，其他的字段不做处理
                collector.collect(row);
            }
        }
        RowX row = new RowX(rowMeta.getFieldCount());
        // A year of 0, meaning no balance row or one without a year, falls back to the earliest
        // report period: 202403 gives year 2024 and, below, month 3.
        int yearint = year == null ? 0 : Integer.parseInt(year.toString());
        int yearPeriodint = yearPeriod == null ? 0 : Integer.parseInt(yearPeriod.toString());
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"year",
                yearint == 0 ? yearPeriodint/100 : yearint );
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"yearshow",
                yearint==0 ? String.valueOf(yearPeriodint/100):String.valueOf(yearint));
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"material",material);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"materialgroup",materialgroup);
        int monthint = month == null ? 0 : Integer.parseInt(month.toString());
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"month",
                monthint == 0 ? yearPeriodint % 100 : monthint);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"period",
                monthint == 0 ? yearPeriodint % 100 : monthint);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"costaccount",costaccount);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"calorg",calorg);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"baseunit",baseunit);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"currency",currency);

        // The opening fields are zeroed, and the sums go to periodinqtybak and periodinamountbak
        // instead.
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"periodinqty",BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"periodbeginqty",BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"periodinamount",BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"periodbeginactualcost",BigDecimal.ZERO);

        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"periodinqtybak",periodbeginqtySum);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"periodinamountbak",periodbeginactualcostSum);
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"billtypename",showField);
        // Tagging the row as "period" sets the summary row apart from the "balance" rows consumed
        // above.
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"bizentityobject","period");
        // 期初数据优先级为0
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"priorityorder_first","0");
        StockDetailDailyReportUtils.setRowValue(row,rowMeta,"priorityorder","0");
        // Emitted after all pass-through rows of the group, and emitted even when the group had no
        // balance row, in which case both sums are zero.
        collector.collect(row);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
