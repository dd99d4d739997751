/*
 * Adds summary rows to the stock summary data set and tags each row with ordercol, ordercol1 and
 * linetype for sorting and display. When the report groups by period, the input is summed by the
 * "3" group columns into summary rows. Otherwise three kinds of row are built from the material
 * rows: a per-period subtotal, a yearly total that adds the initial bill's yearly in and out
 * figures, and an all-period total whose begin and end come from the earliest and latest period.
 * Each kind gets zero mgid columns up to the hierarchy level, is reshaped to the input's columns,
 * unioned and sorted. An optional grand total row is then placed first or last according to the
 * top-sum-row setting.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * @Descriptiion: 表体汇总处理，包括普通分录行、本期小计、本年累计、全部合计等
 */
public class AddMaterialGroupTotalDataxTransform implements IDataTransform {
    private StockGatherSumReportParam reportParam;
    /**
     * ctx supplies the shown key columns, which decide the sort prefix and, through
     * BplatReportUtil, the group and select columns.
     */
    private ReportDataCtx ctx;
    /**
     * Any of the three key sets may be null; each loop over them skips a null set.
     */
    private Set<String> qtyFieldKeySet;
    private Set<String> amtFieldKeySet;
    private Set<String> priceFieldKeySet;

    public AddMaterialGroupTotalDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
        this.qtyFieldKeySet = reportParam.getQtyFieldKeySet();
        this.amtFieldKeySet = reportParam.getAmtFieldKeySet();
        this.priceFieldKeySet = reportParam.getPriceFieldKeySet();
    }


    @Override
    public DataSet doTransform(DataSet dataSet) {
        int hierarchylevel = reportParam.getHierarchylevel();
        boolean topSumRow = reportParam.isTopSumRow();
        boolean isGroupByPeriod = reportParam.isGroupByPeriod();
        // mgid1 is always zeroed, even at depth 0, and each deeper level adds one zero column;
        // depth 3 gives ",0 as mgid1,0 as mgid2,0 as mgid3".
        StringBuilder materialGroupFieldZero = new StringBuilder(",0 as mgid1");
        for (int i = 1; i <= hierarchylevel; i++) {
            if (i != 1) {
                materialGroupFieldZero.append(",0 as mgid");
                materialGroupFieldZero.append(i);
            }
        }
        String mgZeroStr = materialGroupFieldZero.toString();
        StringBuilder orderStr = new StringBuilder();
        // Cost account and org lead the sort only when they are shown key columns; year, month and
        // period always follow.
        if (BplatReportUtil.hasGroupByName(this.ctx.getShowKeyCols(), "costaccount")) {
            orderStr.append("costaccount");
            orderStr.append(",");
        }
        if (BplatReportUtil.hasGroupByName(this.ctx.getShowKeyCols(), "calorg")) {
            orderStr.append("calorg");
            orderStr.append(",");
        }
        orderStr.append("year,month,periodnumber");
        // Summary rows carry higher ordercol values than detail rows. With topSumRow both order
        // columns sort descending, so summaries come before the details of the same period;
        // otherwise they come after.
        if (topSumRow)
            orderStr.append(",ordercol desc");
        else
            orderStr.append(",ordercol");
        if (topSumRow)
            orderStr.append(",ordercol1 desc");
        else
            orderStr.append(",ordercol1");

        DataSet totalDataSet = null;
        if (isGroupByPeriod) {
            //1.汇总行+全部合计行
            //1.1 按汇总维度分组求和数量和金额
            DataSet allTotalDataSet = dataSet.copy();
            // Each summary row sums quantities and amounts per "3" group key; prices are not
            // summed here.
            GroupbyDataSet allTotalGrouper = allTotalDataSet.groupBy(BplatReportUtil.getGroupCols("3", this.reportParam, this.ctx).split(","));
            if (qtyFieldKeySet != null) {
                for (String fieldKey : qtyFieldKeySet) {
                    allTotalGrouper = allTotalGrouper.sum(fieldKey);
                }
            }
            if (this.amtFieldKeySet != null) {
                for (String fieldKey : this.amtFieldKeySet) {
                    allTotalGrouper = allTotalGrouper.sum(fieldKey);
                }
            }
            allTotalDataSet = allTotalGrouper.max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
            //1.2 补充物料分组零值字段，并与原数据集字段保持一致
            allTotalDataSet = allTotalDataSet.select(BplatReportUtil.getFinalSelectFields("3", this.reportParam, this.ctx) + mgZeroStr);
            // Reselecting by the input's field names puts the summary columns in the input's order
            // so the union lines up.
            allTotalDataSet = allTotalDataSet.select(dataSet.getRowMeta().getFieldNames());
            //过滤掉币种为0的汇总行
            allTotalDataSet = allTotalDataSet.filter("currency != 0");
            //1.3 合并明细行与汇总行并排序
            dataSet = dataSet.addField("0", "ordercol")
                    .addField("0", "ordercol1")
                    .addField("case when material = 0 then 3 else 0 end", "linetype")
                    .union(allTotalDataSet
                            .addField("1", "ordercol")
                            .addField("2", "ordercol1")
                            .addField("6", "linetype")
                    )
                    .orderBy(orderStr.toString().split(","));
            if (reportParam.isShowtotalflag()) {//全部合计行
                //1.4 对汇总行整体求和得到全部合计
                totalDataSet = allTotalDataSet.copy();
                // A groupBy with no columns collapses all rows into one.
                GroupbyDataSet totalGrouper = totalDataSet.groupBy();
                if (this.qtyFieldKeySet != null) {
                    for (String fieldKey : this.qtyFieldKeySet) {
                        totalGrouper = totalGrouper.sum(fieldKey);
                    }
                }
                if (this.amtFieldKeySet != null) {
                    for (String fieldKey : this.amtFieldKeySet) {
                        totalGrouper = totalGrouper.sum(fieldKey);
                    }
                }
                if (this.priceFieldKeySet != null) {
                    for (String fieldKey : this.priceFieldKeySet) {
                        totalGrouper = totalGrouper.sum(fieldKey);
                    }
                }
                totalDataSet = totalGrouper.finish();
                totalDataSet = totalDataSet.select(BplatReportUtil.getAllTotalSelectFields(this.reportParam, this.ctx) + mgZeroStr);
                // ordercol 2 and linetype 7 mark the grand total row.
                totalDataSet = totalDataSet.addField("2", "ordercol")
                        .addField("3", "ordercol1")
                        .addField("7", "linetype");
                totalDataSet = totalDataSet.select(dataSet.getRowMeta().getFieldNames());
                // The grand total's position comes from the union order alone, because the sort
                // ran before this row was added.
                if (topSumRow) {
                    dataSet = totalDataSet.union(dataSet);
                } else {
                    dataSet = dataSet.union(totalDataSet);
                }
            }
        } else {
            //2.本期小计行+本年累计行+全部合计行
            //2.1本期小计：汇总物料明细行
            DataSet periodTotalDataSet = dataSet.copy();
            // Only rows with a nonzero material are summed, so material-0 rows, which linetype
            // marks as 3, add nothing to the period subtotal.
            GroupbyDataSet periodGrouper = periodTotalDataSet.where("material <> 0").groupBy(BplatReportUtil.getGroupCols("1", this.reportParam, this.ctx).split(","));
            if (this.qtyFieldKeySet != null) {
                for (String fieldKey : this.qtyFieldKeySet) {
                    periodGrouper = periodGrouper.sum(fieldKey);
                }
            }
            if (this.amtFieldKeySet != null) {
                for (String fieldKey : this.amtFieldKeySet) {
                    periodGrouper = periodGrouper.sum(fieldKey);
                }
            }
            periodTotalDataSet = periodGrouper.max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
            //2.2补充物料分组零值字段
            periodTotalDataSet = periodTotalDataSet.select(BplatReportUtil.getFinalSelectFields("1", this.reportParam, this.ctx) + mgZeroStr);
            //2.3本年累计：在本期小计基础上按年汇总
            DataSet yearTotalDataSet = periodTotalDataSet.copy();
            // Yearly totals regroup the period subtotals by the "2" columns and sum only the
            // period in and out keys; begin and end keys are not aggregated and are set to 0 in
            // the join select below.
            GroupbyDataSet yearGrouper = yearTotalDataSet.groupBy(BplatReportUtil.getGroupCols("2", this.reportParam, this.ctx).split(","));
            if (this.qtyFieldKeySet != null) {
                for (String fieldKey : this.qtyFieldKeySet) {
                    //求和本期入库数量和出库数量
                    if (fieldKey.contains("periodin") || fieldKey.contains("periodout"))
                        yearGrouper = yearGrouper.sum(fieldKey);
                }
            }
            if (this.amtFieldKeySet != null) {
                for (String fieldKey : this.amtFieldKeySet) {
                    //求和本期入库成本和出库成本
                    if (fieldKey.contains("periodin") || fieldKey.contains("periodout"))
                        yearGrouper = yearGrouper.sum(fieldKey);
                }
            }
            yearTotalDataSet = yearGrouper.max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
            //2.4查询初始化单的本年累计数据
            DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill", "id,costaccount,calorg,period.periodyear as year," +
                    "entryentity.yearinqty as yearinqty," +
                    "entryentity.yearincost as yearinactualcost," +
                    "entryentity.yearissueqty as yearissueqty," +
                    "entryentity.yearissuecost as yearissueactualcost", new QFilter[]{BplatReportUtil.getInitBillFilter(this.reportParam, true)}, null);
            // One row per cost account, org and year, so each year row gets only its own account's
            // initial-bill figures.
            beginDataSet = beginDataSet.groupBy(new String[]{"costaccount", "calorg", "year"}).sum("yearinqty").sum("yearinactualcost").sum("yearissueqty").sum("yearissueactualcost").finish();
            //附加初始化单数据
            List<String> yearJoinSelectList = new ArrayList<>();
            yearJoinSelectList.add("costaccount");
            yearJoinSelectList.add("calorg");
            yearJoinSelectList.add("year");
            if (this.qtyFieldKeySet != null) {
                for (String fieldKey : this.qtyFieldKeySet) {
                    // On yearly rows, begin and end are 0, and in and out add the initial bill's
                    // yearly figures. A yearly in quantity of 80 with an initial yearinqty of 20
                    // shows 100.
                    if (fieldKey.contains("periodbegin") || fieldKey.contains("periodend")) {
                        yearJoinSelectList.add("0 as " + fieldKey);
                    } else if (fieldKey.contains("periodin")) {
                        yearJoinSelectList.add(fieldKey + "+yearinqty as " + fieldKey);
                    } else if (fieldKey.contains("periodout")) {
                        yearJoinSelectList.add(fieldKey + "+yearissueqty as " + fieldKey);
                    } else
                        yearJoinSelectList.add(fieldKey);
                }
            }
            if (this.amtFieldKeySet != null) {
                for (String fieldKey : this.amtFieldKeySet) {
                    if (fieldKey.contains("periodbegin") || fieldKey.contains("periodend")) {
                        yearJoinSelectList.add("0 as " + fieldKey);
                    } else if (fieldKey.contains("periodin")) {
                        yearJoinSelectList.add(fieldKey + "+yearinactualcost as " + fieldKey);
                    } else if (fieldKey.contains("periodout")) {
                        yearJoinSelectList.add(fieldKey + "+yearissueactualcost as " + fieldKey);
                    } else
                        yearJoinSelectList.add(fieldKey);
                }
            }
            yearJoinSelectList.add("qtyprecision");
            yearJoinSelectList.add("baseunit");
            yearJoinSelectList.add("currency");
            // The left join keeps yearly rows that have no matching initial bill row.
            yearTotalDataSet = yearTotalDataSet.join(beginDataSet, JoinType.LEFT)
                    .on("costaccount", "costaccount").on("calorg", "calorg").on("year", "year")
                    .select(yearJoinSelectList.toArray(new String[0]))
                    .finish();

            //2.5补充物料分组零值字段
            yearTotalDataSet = yearTotalDataSet.select(BplatReportUtil.getFinalSelectFields("2", this.reportParam, this.ctx) + mgZeroStr);
            //2.6全部合计：按全期间汇总
            DataSet allTotalDataSet = periodTotalDataSet.copy();
            // The all-period total groups the period subtotals by the "3" columns, so each period
            // counts once.
            GroupbyDataSet allTotalGrouper = allTotalDataSet.groupBy(BplatReportUtil.getGroupCols("3", this.reportParam, this.ctx).split(","));
            if (this.qtyFieldKeySet != null) {
                for (String fieldKey : this.qtyFieldKeySet) {
                    //取最早期间的期初数量、最晚期间的期末数量，求和本期入库数量和出库数量
                    if (fieldKey.contains("periodbegin"))
                        allTotalGrouper = allTotalGrouper.minP("periodnumber", fieldKey);
                    else if (fieldKey.contains("periodin") || fieldKey.contains("periodout"))
                        allTotalGrouper = allTotalGrouper.sum(fieldKey);
                    else if (fieldKey.contains("periodend"))
                        allTotalGrouper = allTotalGrouper.maxP("periodnumber", fieldKey);

                }
            }
            if (this.amtFieldKeySet != null) {
                for (String fieldKey : this.amtFieldKeySet) {
                    //取最早期间的期初成本、最晚期间的期末成本，求和本期入库成本和出库成本
                    if (fieldKey.contains("periodbegin"))
                        allTotalGrouper = allTotalGrouper.minP("periodnumber", fieldKey);
                    else if (fieldKey.contains("periodin") || fieldKey.contains("periodout"))
                        allTotalGrouper = allTotalGrouper.sum(fieldKey);
                    else if (fieldKey.contains("periodend"))
                        allTotalGrouper = allTotalGrouper.maxP("periodnumber", fieldKey);
                }
            }
            // The all-period in value is recomputed as end + out - begin so it balances with the
            // chosen begin and end. Begin 10, end 30 and out 50 give an in value of 70; all other
            // keys pass through unchanged.
            List<String> allTotalSelectList = new ArrayList<>();
            allTotalSelectList.add("costaccount");
            allTotalSelectList.add("calorg");
            if (this.qtyFieldKeySet != null) {
                for (String fieldKey : this.qtyFieldKeySet) {
                    if (fieldKey.contains("periodin")) {
                        String endKey = fieldKey.replace("periodin", "periodend");
                        String outKey = fieldKey.replace("periodin", "periodout");
                        String beginKey = fieldKey.replace("periodin", "periodbegin");
                        allTotalSelectList.add(endKey + "+" + outKey + "-" + beginKey + " as " + fieldKey);
                    } else allTotalSelectList.add(fieldKey);
                }
            }
            if (this.amtFieldKeySet != null) {
                for (String fieldKey : this.amtFieldKeySet) {
                    if (fieldKey.contains("periodin")) {
                        String endKey = fieldKey.replace("periodin", "periodend");
                        String outKey = fieldKey.replace("periodin", "periodout");
                        String beginKey = fieldKey.replace("periodin", "periodbegin");
                        allTotalSelectList.add(endKey + "+" + outKey + "-" + beginKey + " as " + fieldKey);
                    } else allTotalSelectList.add(fieldKey);
                }
            }
            allTotalSelectList.add("qtyprecision");
            allTotalSelectList.add("baseunit");
            allTotalSelectList.add("currency");
            // The begin and end keys chosen by period, the summed in and out keys, and the max
            // precision with its base unit feed this select.
            allTotalDataSet = allTotalGrouper.max("qtyprecision").maxP("qtyprecision", "baseunit").finish().select(allTotalSelectList.toArray(new String[0]));
            //2.7补充物料分组零值字段
            allTotalDataSet = allTotalDataSet.select(BplatReportUtil.getFinalSelectFields("3", this.reportParam, this.ctx) + mgZeroStr);
            //2.8与原数据集字段保持一致后合并明细行与汇总行并排序
            periodTotalDataSet = periodTotalDataSet.select(dataSet.getRowMeta().getFieldNames());
            allTotalDataSet = allTotalDataSet.select(dataSet.getRowMeta().getFieldNames());
            yearTotalDataSet = yearTotalDataSet.select(dataSet.getRowMeta().getFieldNames());
            // Within equal period keys, ordercol 0 to 3 orders detail rows, period subtotals,
            // yearly totals and all-period totals; linetypes 0 or 3, then 4, 5 and 6, mark them.
            dataSet = dataSet.addField("0", "ordercol")
                    .addField("0", "ordercol1")
                    .addField("case when material = 0 then 3 else 0 end", "linetype")
                    .union(periodTotalDataSet
                            .addField("1", "ordercol")
                            .addField("2", "ordercol1")
                            .addField("4", "linetype")
                    )
                    .union(yearTotalDataSet
                            .addField("2", "ordercol")
                            .addField("3", "ordercol1")
                            .addField("5", "linetype")
                    )
                    .union(allTotalDataSet
                            .addField("3", "ordercol")
                            .addField("4", "ordercol1")
                            .addField("6", "linetype")
                    )
                    .orderBy(orderStr.toString().split(","));

            if (this.reportParam.isShowtotalflag()) {//全部合计行
                //2.9对全期间汇总行整体求和得到全部合计
                totalDataSet = allTotalDataSet.copy();
                GroupbyDataSet totalGrouper = totalDataSet.groupBy();
                if (this.qtyFieldKeySet != null) {
                    for (String fieldKey : this.qtyFieldKeySet) {
                        totalGrouper = totalGrouper.sum(fieldKey);
                    }
                }
                if (this.amtFieldKeySet != null) {
                    for (String fieldKey : this.amtFieldKeySet) {
                        totalGrouper = totalGrouper.sum(fieldKey);
                    }
                }
                if (this.priceFieldKeySet != null) {
                    for (String fieldKey : this.priceFieldKeySet) {
                        totalGrouper = totalGrouper.sum(fieldKey);
                    }
                }
                totalDataSet = totalGrouper.finish();
                totalDataSet = totalDataSet.select(BplatReportUtil.getAllTotalSelectFields(this.reportParam, this.ctx) + mgZeroStr);
                // ordercol 4 and linetype 7 mark the grand total; it is placed by the union that
                // follows, first with topSumRow and last otherwise.
                totalDataSet = totalDataSet.addField("4", "ordercol")
                        .addField("5", "ordercol1")
                        .addField("7", "linetype");
                //与合并后的数据集字段保持一致以便union
                totalDataSet = totalDataSet.select(dataSet.getRowMeta().getFieldNames());
                if (topSumRow) {
                    dataSet = totalDataSet.union(dataSet);
                } else {
                    dataSet = dataSet.union(totalDataSet);
                }
            }
        }
        return dataSet;
    }
}
