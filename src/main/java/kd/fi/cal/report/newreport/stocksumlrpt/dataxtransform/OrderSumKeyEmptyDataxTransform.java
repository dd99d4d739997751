/*
 * For reports with no summary keys, sorts the detail rows and, when totals are on, adds a single
 * grand-total row at the top or bottom. The total is built from a copy. When rows are not grouped
 * by period, each dimension is first collapsed across periods. Every quantity and amount field is
 * then summed under an empty group key, the total fields are selected and recomputed, and the
 * columns are reordered to match the detail set so that the union lines up.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * 没有汇总依据时：明细行排序，开启合计时增加全部合计行（期初取各维度最早期间，期末取最晚期间，收发累加）
 */
public class OrderSumKeyEmptyDataxTransform implements IDataTransform {

    private StockGatherSumReportParam reportParam;

    private ReportDataCtx ctx;

    public OrderSumKeyEmptyDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        Set<String> qtyFieldKeySet = reportParam.getQtyFieldKeySet();
        Set<String> amtFieldKeySet = reportParam.getAmtFieldKeySet();
        DataSet totalDataSet = null;
        if (reportParam.isShowtotalflag()) {
            // The copy keeps the total pipeline from consuming the set that is sorted and returned
            // below.
            totalDataSet = dataSet.copy();
            if (!reportParam.isGroupByPeriod()) {
                // 先按维度合并各期间
                GroupbyDataSet periodGrouper = totalDataSet.groupBy(BplatReportUtil.getGroupIsGroupByPeriodStr(reportParam, ctx).split(","));
                // Example: one dimension with periods 202401 (begin 10, in 5, end 15) and 202402
                // (begin 15, in 3, end 18) collapses to begin 10, in 8, end 18.
                periodGrouper = groupPeriods(periodGrouper, qtyFieldKeySet);
                periodGrouper = groupPeriods(periodGrouper, amtFieldKeySet);
                totalDataSet = periodGrouper.finish();
            }
            // A groupBy with no fields folds all rows into one.
            GroupbyDataSet totalGrouper = totalDataSet.groupBy();
            totalGrouper = sum(totalGrouper, qtyFieldKeySet);
            totalGrouper = sum(totalGrouper, amtFieldKeySet);
            // 单价按合计金额、数量重算
            totalDataSet = totalGrouper.finish().select(BplatReportUtil.getAllTotalSelectFields(reportParam, ctx).split(","));
            // Uses the same column order as the detail set, which the union needs.
            totalDataSet = totalDataSet.select(dataSet.getRowMeta().getFieldNames());
        }
        dataSet = dataSet.orderBy(BplatReportUtil.getEmptySumKeyOrders(reportParam, ctx).split(","));
        // 合计行在排序之后合并，置顶或置底
        if (totalDataSet != null) {
            // The sort happens before the union, so the total row stays at the chosen end.
            dataSet = reportParam.isTopSumRow() ? totalDataSet.union(dataSet) : dataSet.union(totalDataSet);
        }
        return dataSet;
    }

    private static GroupbyDataSet groupPeriods(GroupbyDataSet grouper, Set<String> fieldKeys) {
        if (fieldKeys != null) {
            for (String fieldKey : fieldKeys) {
                // Order matters: a key that matches periodbegin is never summed, and keys that
                // match none of the three parts are left out of the per-dimension grouping.
                if (fieldKey.contains("periodbegin")) {
                    grouper = grouper.minP("periodnumber", fieldKey, fieldKey);
                } else if (fieldKey.contains("periodin") || fieldKey.contains("periodout")) {
                    grouper = grouper.sum(fieldKey);
                } else if (fieldKey.contains("periodend")) {
                    grouper = grouper.maxP("periodnumber", fieldKey, fieldKey);
                }
            }
        }
        return grouper;
    }

    private static GroupbyDataSet sum(GroupbyDataSet grouper, Set<String> fieldKeys) {
        if (fieldKeys != null) {
            for (String fieldKey : fieldKeys) {
                grouper = grouper.sum(fieldKey);
            }
        }
        return grouper;
    }
}
