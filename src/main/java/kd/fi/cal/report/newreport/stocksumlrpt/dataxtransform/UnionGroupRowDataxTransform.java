/*
 * Turns the stock summary report's detail rows into one data set that holds both the detail rows
 * and the subtotal rows. doTransform reads the grouping and display flags from the report
 * parameter. It builds each subtotal level by regrouping a copy of an earlier level on the
 * grouping columns that BplatReportUtil gives for that level. Every row kind is then tagged with
 * constant ordercol, ordercol1 and linetype values, and the parts are unioned and sorted. When the
 * period-grouping flag is off, per-period, yearly and all-period totals are added, and the yearly
 * totals are topped up with year figures from initial bills. An optional grand total row goes
 * either first or last.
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

public class UnionGroupRowDataxTransform implements IDataTransform
{

  /**
   * Supplies the flags that pick each branch (group by period, show detail, show total, total on
   * top) and is passed to BplatReportUtil for every column list.
   */
  private StockGatherSumReportParam reportParam;
  /**
   * Report context, only passed on to BplatReportUtil.
   */
  private ReportDataCtx ctx;
  /**
   * Any of the three key sets may be null. Every loop checks for null first, so a null set just
   * adds no aggregates of that kind.
   */
  private Set<String> qtyFieldKeySet;
  private Set<String> amtFieldKeySet;
  /**
   * Price keys are only summed in the grand total row.
   */
  private Set<String> priceFieldKeySet;

  /**
   * Reads the key sets once, and doTransform then uses these fields instead of asking the
   * parameter again.
   */
  public UnionGroupRowDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx)
  {
    this.reportParam = reportParam;
    this.ctx = ctx;
    qtyFieldKeySet = reportParam.getQtyFieldKeySet();
    amtFieldKeySet = reportParam.getAmtFieldKeySet();
    priceFieldKeySet = reportParam.getPriceFieldKeySet();
  }

  /**
   * Each subtotal level follows the same pattern. Quantities and amounts are summed, qtyprecision
   * takes its maximum, and baseunit comes from the row holding that maximum. Each level starts
   * from a copy() of the set it is built on, because that set is used again later.
   */
  public DataSet doTransform(DataSet dataSet)
  {
    boolean isGroupByPeriod = reportParam.isGroupByPeriod();
    // 非按期间分组时，只保留明细行，并去掉linetype列
    if (!isGroupByPeriod) {
      // Only rows with linetype '0' pass, and every subtotal below is computed from them.
      dataSet = dataSet.filter("linetype='0'");
      StringBuilder selectsBuilder = new StringBuilder();
      String[] selects = dataSet.getRowMeta().getFieldNames();
      for (String fieldName : selects) {
        if (!("linetype".equals(fieldName))) {
          selectsBuilder.append(fieldName).append(",");
        }
      }
      // Cuts the trailing comma, which needs at least one column other than linetype.
      String selectStr = selectsBuilder.substring(0, selectsBuilder.length() - 1);
      // Drops the linetype column, which is added back as a constant when the rows are tagged
      // below.
      dataSet = dataSet.select(selectStr.split(","));
    }
    /*
     * 计算各个维度的合计
     */
    DataSet periodHappenTotalDataSet = dataSet.copy();
    boolean showdetail = reportParam.isShowdetail();
    if (showdetail) {
      // 显示明细时，明细行去掉数量字段，并过滤掉金额全为0的行
      GroupbyDataSet grouper = periodHappenTotalDataSet.groupBy(BplatReportUtil.getGroupCols("0", reportParam, ctx).split(","));
      if (null != qtyFieldKeySet) {
        for (String fieldKey : qtyFieldKeySet) {
          grouper = grouper.sum(fieldKey);
        }
      }
      if (null != amtFieldKeySet) {
        for (String fieldKey : amtFieldKeySet) {
          grouper = grouper.sum(fieldKey);
        }
      }
      // maxP takes baseunit from the row with the highest qtyprecision, so the subtotal shows the
      // unit that belongs to the precision it reports.
      periodHappenTotalDataSet = grouper.max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
      // Detail rows lose their quantity columns, while the totals grouped from the copy keep them.
      dataSet = dataSet.select(BplatReportUtil.getFinalSelectFieldsWithNoQty(reportParam, ctx).split(","));
      // The filter runs after the totals were grouped from the copy. Rows whose four amounts are
      // all zero leave the detail list but still count in the subtotals.
      dataSet = dataSet.filter("periodbeginamount <> 0 or periodinamount <> 0 or periodoutamount <> 0 or periodendamount <> 0");
    }
    else {
      GroupbyDataSet grouper = periodHappenTotalDataSet.groupBy(BplatReportUtil.getGroupCols("0", reportParam, ctx).split(","));
      if (null != qtyFieldKeySet) {
        for (String fieldKey : qtyFieldKeySet) {
          grouper = grouper.sum(fieldKey);
        }
      }
      if (null != amtFieldKeySet) {
        for (String fieldKey : amtFieldKeySet) {
          grouper = grouper.sum(fieldKey);
        }
      }
      periodHappenTotalDataSet = grouper.max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
    }
    // Shapes the level-0 totals to that level's column list, and both branches below build on this
    // set.
    periodHappenTotalDataSet = periodHappenTotalDataSet.select(BplatReportUtil.getFinalSelectFields("0", reportParam, ctx).split(","));

    DataSet totalDataSet = null;
    // These column names, minus linetype and each followed by a comma, become the common prefix of
    // every tagging select below. That gives all parts of the union the same columns in the same
    // order before the three ordering columns are appended.
    String[] dataSetselects = dataSet.getRowMeta().getFieldNames();
    StringBuilder dataSetselectsBuilder = new StringBuilder();
    for (String fieldName : dataSetselects) {
      if (!("linetype".equals(fieldName))) {
        dataSetselectsBuilder.append(fieldName).append(",");
      }
    }

    if (isGroupByPeriod) {
      // All-period total: the level-0 totals regrouped by the level-3 columns.
      DataSet allTotalDataSet = periodHappenTotalDataSet.copy();
      GroupbyDataSet grouper = allTotalDataSet.groupBy(BplatReportUtil.getGroupCols("3", reportParam, ctx).split(","));
      if (null != qtyFieldKeySet) {
        for (String fieldKey : qtyFieldKeySet) {
          grouper = grouper.sum(fieldKey);
        }
      }
      if (null != amtFieldKeySet) {
        for (String fieldKey : amtFieldKeySet) {
          grouper = grouper.sum(fieldKey);
        }
      }
      allTotalDataSet = grouper.max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
      allTotalDataSet = allTotalDataSet.select(BplatReportUtil.getFinalSelectFields("3", reportParam, ctx).split(","));
      StringBuilder periodHappenTotalDataSetsb = new StringBuilder();
      // Ordering values (ordercol/ordercol1/linetype) in this branch: detail 0/0/0, period total
      // 0/1/3, all-period total 1/2/6, grand total 2/3/7.
      periodHappenTotalDataSetsb.append(dataSetselectsBuilder).append("0 as ordercol").append(",").append("1 as ordercol1").append(",").append("3 as linetype");
      periodHappenTotalDataSet = periodHappenTotalDataSet.select(periodHappenTotalDataSetsb.toString().split(","));
      StringBuilder allTotalDataSetsb = new StringBuilder();
      allTotalDataSetsb.append(dataSetselectsBuilder).append("1 as ordercol").append(",").append("2 as ordercol1").append(",").append("6 as linetype");
      allTotalDataSet = allTotalDataSet.select(allTotalDataSetsb.toString().split(","));
      // 明细数据加序列，便于排序
      StringBuilder dataSetsb = new StringBuilder();
      // The incoming linetype is not in the prefix, so every detail row is relabelled linetype 0
      // here.
      dataSetsb.append(dataSetselectsBuilder).append("0 as ordercol").append(",").append("0 as ordercol1").append(",").append("0 as linetype");
      dataSet = dataSet.select(dataSetsb.toString().split(","));
      // The sort runs before any grand total is added, so that row keeps the position the later
      // union gives it.
      dataSet = dataSet.union(periodHappenTotalDataSet).union(allTotalDataSet).orderBy(BplatReportUtil.getOrders(reportParam, ctx).split(","));
      if (reportParam.isShowtotalflag()) {
        // 全部的总合计
        totalDataSet = allTotalDataSet.copy();
        // groupBy with no columns collapses all the all-period rows into a single row, and price
        // columns are summed here too.
        GroupbyDataSet totalgrouper = totalDataSet.groupBy();
        if (null != qtyFieldKeySet) {
          for (String fieldKey : qtyFieldKeySet) {
            totalgrouper = totalgrouper.sum(fieldKey);
          }
        }
        if (null != amtFieldKeySet) {
          for (String fieldKey : amtFieldKeySet) {
            totalgrouper = totalgrouper.sum(fieldKey);
          }
        }
        if (null != priceFieldKeySet) {
          for (String fieldKey : priceFieldKeySet) {
            totalgrouper = totalgrouper.sum(fieldKey);
          }
        }
        totalDataSet = totalgrouper.finish();
        // The next select names every prefix column, so the total-row column list from
        // BplatReportUtil has to contain them.
        totalDataSet = totalDataSet.select(BplatReportUtil.getAllTotalSelectFields(reportParam, ctx).split(","));
        StringBuilder totalDataSetsb = new StringBuilder();
        totalDataSetsb.append(dataSetselectsBuilder).append("2 as ordercol").append(",").append("3 as ordercol1").append(",").append("7 as linetype");
        totalDataSet = totalDataSet.select(totalDataSetsb.toString().split(","));
        boolean topSumRow = reportParam.isTopSumRow();
        // With topSumRow the grand total row comes before all other rows; otherwise it comes after
        // them.
        if (topSumRow) {
          dataSet = totalDataSet.union(dataSet);
        }
        else {
          dataSet = dataSet.union(totalDataSet);
        }
      }
    }
    else {
      // 所有期间合计行的基础上进行期间合计
      DataSet periodTotalDataSet = periodHappenTotalDataSet.copy();
      // Period total: level-0 totals regrouped by the level-1 columns, with every quantity and
      // amount summed.
      GroupbyDataSet grouper = periodTotalDataSet.groupBy(BplatReportUtil.getGroupCols("1", reportParam, ctx).split(","));
      if (null != qtyFieldKeySet) {
        for (String fieldKey : qtyFieldKeySet) {
          grouper = grouper.sum(fieldKey);
        }
      }
      if (null != amtFieldKeySet) {
        for (String fieldKey : amtFieldKeySet) {
          grouper = grouper.sum(fieldKey);
        }
      }
      periodTotalDataSet = grouper.max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
      periodTotalDataSet = periodTotalDataSet.select(BplatReportUtil.getFinalSelectFields("1", reportParam, ctx).split(","));
      // 年度合计：本期收发加上初始化单据中的年度收发
      DataSet yearTotalDataSet = periodTotalDataSet.copy();
      // Only keys containing periodin or periodout are summed for the year. Opening and closing
      // keys are set to 0 in the join select below.
      GroupbyDataSet yeargrouper = yearTotalDataSet.groupBy(BplatReportUtil.getGroupCols("2", reportParam, ctx).split(","));
      if (null != qtyFieldKeySet) {
        for (String fieldKey : qtyFieldKeySet) {
          if (fieldKey.contains("periodin") || fieldKey.contains("periodout")) {
            yeargrouper = yeargrouper.sum(fieldKey);
          }
        }
      }
      if (null != amtFieldKeySet) {
        for (String fieldKey : amtFieldKeySet) {
          if (fieldKey.contains("periodin") || fieldKey.contains("periodout")) {
            yeargrouper = yeargrouper.sum(fieldKey);
          }
        }
      }
      yearTotalDataSet = yeargrouper.max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
      // Reads year receipts and issues from initial bills, limited by getInitBillFilter with its
      // flag set to true.
      DataSet beginDataSet =
          QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill",
              "id,costaccount,calorg,period.periodyear as year,entryentity.yearinqty as yearinqty,entryentity.yearincost as yearinactualcost,"
                  + "entryentity.yearissueqty as yearissueqty,entryentity.yearissuecost as yearissueactualcost",
              new QFilter[] { BplatReportUtil.getInitBillFilter(reportParam, true) }, null);
      // Grouped by cost account, org and year, so initial-bill entries that pass the filter are
      // summed per account, org and year.
      beginDataSet =
          beginDataSet.groupBy(new String[] { "costaccount", "calorg", "year" }).sum("yearinqty").sum("yearinactualcost").sum("yearissueqty").sum("yearissueactualcost").finish();
      // Builds the join output: first the three join keys, then each quantity and amount key
      // rewritten according to its name. Keys with periodbegin or periodend become 0, periodin
      // keys gain the year receipt, and periodout keys gain the year issue. For example,
      // periodinamount becomes periodinamount+yearinactualcost, so 500 from the periods plus 200
      // from the initial bill gives 700.
      List<String> yearJoinSelectList = new ArrayList<String>(16);
      yearJoinSelectList.add("costaccount");
      yearJoinSelectList.add("calorg");
      yearJoinSelectList.add("year");
      if (null != qtyFieldKeySet) {
        for (String fieldKey : qtyFieldKeySet) {
          if (fieldKey.contains("periodbegin") || fieldKey.contains("periodend")) {
            yearJoinSelectList.add("0 as " + fieldKey);
          }
          else if (fieldKey.contains("periodin")) {
            yearJoinSelectList.add(fieldKey + "+yearinqty as " + fieldKey);
          }
          else if (fieldKey.contains("periodout")) {
            yearJoinSelectList.add(fieldKey + "+yearissueqty as " + fieldKey);
          }
          else {
            yearJoinSelectList.add(fieldKey);
          }
        }
      }
      if (null != amtFieldKeySet) {
        for (String fieldKey : amtFieldKeySet) {
          if (fieldKey.contains("periodbegin") || fieldKey.contains("periodend")) {
            yearJoinSelectList.add("0 as " + fieldKey);
          }
          else if (fieldKey.contains("periodin")) {
            yearJoinSelectList.add(fieldKey + "+yearinactualcost as " + fieldKey);
          }
          else if (fieldKey.contains("periodout")) {
            yearJoinSelectList.add(fieldKey + "+yearissueactualcost as " + fieldKey);
          }
          else {
            yearJoinSelectList.add(fieldKey);
          }
        }
      }
      yearJoinSelectList.add("qtyprecision");
      yearJoinSelectList.add("baseunit");
      yearJoinSelectList.add("currency");
      // The LEFT join keeps year rows that have no matching initial bill. The level-2 grouping
      // columns must include costaccount, calorg, year and currency for the join and select to
      // resolve.
      yearTotalDataSet = yearTotalDataSet.join(beginDataSet, JoinType.LEFT).on("costaccount", "costaccount").on("calorg", "calorg").on("year", "year").select(yearJoinSelectList.toArray(new String[0])).finish();
      yearTotalDataSet = yearTotalDataSet.select(BplatReportUtil.getFinalSelectFields("2", reportParam, ctx).split(","));
      // 全部期间总计：期初取最早期间，期末取最晚期间，收发累加
      DataSet allTotalDataSet = periodTotalDataSet.copy();
      // All-period total, built from the period totals rather than the level-0 totals.
      GroupbyDataSet allgrouper = allTotalDataSet.groupBy(BplatReportUtil.getGroupCols("3", reportParam, ctx).split(","));
      if (null != qtyFieldKeySet) {
        for (String fieldKey : qtyFieldKeySet) {
          if (fieldKey.contains("periodbegin")) {
            // minP takes the value from the row with the lowest periodnumber, so opening figures
            // come from the earliest period, and maxP below takes closing figures from the latest.
            // For example, periods 1 to 3 with openings 100, 110 and 115 give 100.
            allgrouper = allgrouper.minP("periodnumber", fieldKey);
          }
          else if (fieldKey.contains("periodin") || fieldKey.contains("periodout")) {
            allgrouper = allgrouper.sum(fieldKey);
          }
          else if (fieldKey.contains("periodend")) {
            allgrouper = allgrouper.maxP("periodnumber", fieldKey);
          }
        }
      }
      if (null != amtFieldKeySet) {
        for (String fieldKey : amtFieldKeySet) {
          if (fieldKey.contains("periodbegin")) {
            allgrouper = allgrouper.minP("periodnumber", fieldKey);
          }
          else if (fieldKey.contains("periodin") || fieldKey.contains("periodout")) {
            allgrouper = allgrouper.sum(fieldKey);
          }
          else if (fieldKey.contains("periodend")) {
            allgrouper = allgrouper.maxP("periodnumber", fieldKey);
          }
        }
      }
      // 收入按 期末 + 发出 - 期初 重新推算
      List<String> allTotalSelectList = new ArrayList<String>();
      // For each periodin key, the matching end, out and begin keys are found by replacing
      // periodin in its name. With begin 100, end 120 and out 30, receipts become 120 + 30 - 100 =
      // 50.
      allTotalSelectList.add("costaccount");
      allTotalSelectList.add("calorg");
      if (null != qtyFieldKeySet) {
        for (String fieldKey : qtyFieldKeySet) {
          if (fieldKey.contains("periodin")) {
            String endKey = fieldKey.replace("periodin", "periodend");
            String outKey = fieldKey.replace("periodin", "periodout");
            String beginKey = fieldKey.replace("periodin", "periodbegin");
            allTotalSelectList.add(endKey + "+" + outKey + "-" + beginKey + " as " + fieldKey);
          }
          else {
            allTotalSelectList.add(fieldKey);
          }
        }
      }
      if (null != amtFieldKeySet) {
        for (String fieldKey : amtFieldKeySet) {
          if (fieldKey.contains("periodin")) {
            String endKey = fieldKey.replace("periodin", "periodend");
            String outKey = fieldKey.replace("periodin", "periodout");
            String beginKey = fieldKey.replace("periodin", "periodbegin");
            allTotalSelectList.add(endKey + "+" + outKey + "-" + beginKey + " as " + fieldKey);
          }
          else {
            allTotalSelectList.add(fieldKey);
          }
        }
      }
      allTotalSelectList.add("qtyprecision");
      allTotalSelectList.add("baseunit");
      allTotalSelectList.add("currency");
      // This select runs on the grouped result, so costaccount, calorg and currency have to be
      // level-3 grouping columns.
      allTotalDataSet = allgrouper.max("qtyprecision").maxP("qtyprecision", "baseunit").finish().select(allTotalSelectList.toArray(new String[0]));
      allTotalDataSet = allTotalDataSet.select(BplatReportUtil.getFinalSelectFields("3", reportParam, ctx).split(","));

      StringBuilder periodHappenTotalDataSetsb = new StringBuilder();
      // Tags in this branch (ordercol/ordercol1/linetype) are: detail 0/0/0, level-0 totals 0/1/3,
      // period totals 1/2/4, year totals 2/3/5, all-period totals 3/4/6 and grand total 4/5/7.
      periodHappenTotalDataSetsb.append(dataSetselectsBuilder).append("0 as ordercol").append(",").append("1 as ordercol1").append(",").append("3 as linetype");
      periodHappenTotalDataSet = periodHappenTotalDataSet.select(periodHappenTotalDataSetsb.toString().split(","));
      StringBuilder periodTotalDataSetsb = new StringBuilder();
      periodTotalDataSetsb.append(dataSetselectsBuilder).append("1 as ordercol").append(",").append("2 as ordercol1").append(",").append("4 as linetype");
      periodTotalDataSet = periodTotalDataSet.select(periodTotalDataSetsb.toString().split(","));
      StringBuilder allTotalDataSetsb = new StringBuilder();
      allTotalDataSetsb.append(dataSetselectsBuilder).append("3 as ordercol").append(",").append("4 as ordercol1").append(",").append("6 as linetype");
      allTotalDataSet = allTotalDataSet.select(allTotalDataSetsb.toString().split(","));
      StringBuilder yearTotalDataSetsb = new StringBuilder();
      yearTotalDataSetsb.append(dataSetselectsBuilder).append("2 as ordercol").append(",").append("3 as ordercol1").append(",").append("5 as linetype");
      yearTotalDataSet = yearTotalDataSet.select(yearTotalDataSetsb.toString().split(","));
      // 明细数据加序列，便于排序
      StringBuilder dataSetsb = new StringBuilder();
      dataSetsb.append(dataSetselectsBuilder).append("0 as ordercol").append(",").append("0 as ordercol1").append(",").append("0 as linetype");
      dataSet = dataSet.select(dataSetsb.toString().split(","));
      // Sorted with the keys from getOrders before any grand total row is added.
      dataSet = dataSet.union(periodHappenTotalDataSet).union(periodTotalDataSet).union(yearTotalDataSet).union(allTotalDataSet)
          .orderBy(BplatReportUtil.getOrders(reportParam, ctx).split(","));

      if (reportParam.isShowtotalflag()) {
        // 全部的总合计
        totalDataSet = allTotalDataSet.copy();
        // Collapses the all-period rows, which hold begin-from-earliest and end-from-latest
        // values, into one row by summing every quantity, amount and price key.
        GroupbyDataSet totalgrouper = totalDataSet.groupBy();
        if (null != qtyFieldKeySet) {
          for (String fieldKey : qtyFieldKeySet) {
            totalgrouper = totalgrouper.sum(fieldKey);
          }
        }
        if (null != amtFieldKeySet) {
          for (String fieldKey : amtFieldKeySet) {
            totalgrouper = totalgrouper.sum(fieldKey);
          }
        }
        if (null != priceFieldKeySet) {
          for (String fieldKey : priceFieldKeySet) {
            totalgrouper = totalgrouper.sum(fieldKey);
          }
        }
        totalDataSet = totalgrouper.finish();
        totalDataSet = totalDataSet.select(BplatReportUtil.getAllTotalSelectFields(reportParam, ctx).split(","));
        StringBuilder totalDataSetsb = new StringBuilder();
        totalDataSetsb.append(dataSetselectsBuilder).append("4 as ordercol").append(",").append("5 as ordercol1").append(",").append("7 as linetype");
        totalDataSet = totalDataSet.select(totalDataSetsb.toString().split(","));
        boolean topSumRow = reportParam.isTopSumRow();
        // The grand total row goes first when topSumRow is set and last otherwise.
        if (topSumRow) {
          dataSet = totalDataSet.union(dataSet);
        }
        else {
          dataSet = dataSet.union(totalDataSet);
        }
      }
    }
    // In every branch the result has the prefix columns followed by ordercol, ordercol1 and
    // linetype, and it replaces the input set.
    return dataSet;
  }

}
