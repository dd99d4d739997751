/*
 * Collapses a multi-period stock summary into one row per group for the report's period range.
 * When sum key columns exist, only rows with linetype '0' are kept. Quantity and amount fields are
 * aggregated by period. periodnumber is replaced by a "start-end" label, year and month are set to
 * 0, and fields are reordered to match the input.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

public class GroupByPeriodDataxTransform implements IDataTransform {

	private StockGatherSumReportParam reportParam;

	private ReportDataCtx ctx;

	/** 数量字段 */
	private Set<String> qtyFieldKeySet;

	/** 金额字段 */
	private Set<String> amtFieldKeySet;

	public GroupByPeriodDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
		this.reportParam = reportParam;
		this.ctx = ctx;
		this.qtyFieldKeySet = reportParam.getQtyFieldKeySet();
		this.amtFieldKeySet = reportParam.getAmtFieldKeySet();
	}

	@Override
	public DataSet doTransform(DataSet dataSet) {
		Set<String> sumKeyColsSet = ctx.getSumKeyCols();
		// Sum key columns mean the input also holds other linetype values. Filtering keeps only
		// '0' rows, and removing the column keeps it out of the grouping and the output.
		if (sumKeyColsSet != null && sumKeyColsSet.size() > 0) {// 只保留linetype为0的行
			dataSet = dataSet.filter("linetype='0'");
			dataSet = dataSet.removeFields(new String[] { "linetype" });// 删除linetype
		}

		GroupbyDataSet periodGrouper;
		// The group columns come from the parameter object and context, and periodnumber must stay
		// out of them so several periods fold into one row.
		periodGrouper = dataSet
				.groupBy(BplatReportUtil.getGroupIsGroupByPeriodStr(reportParam, ctx).split(","));
		// 期初取最小期间的值，本期收发累加，期末取最大期间的值
		if (qtyFieldKeySet != null) {
			for (String fieldKey : qtyFieldKeySet) {
				if (fieldKey.contains("periodbegin")) {
					// minP keeps the value from the row with the lowest periodnumber, and maxP
					// below keeps it from the highest. For example, periods 1 to 3 with opening
					// 10, 12, 15 give an opening of 10.
					periodGrouper = periodGrouper.minP("periodnumber", fieldKey, fieldKey);
				} else if (fieldKey.contains("periodin") || fieldKey.contains("periodout")) {
					periodGrouper = periodGrouper.sum(fieldKey);
				} else if (fieldKey.contains("periodend")) {
					periodGrouper = periodGrouper.maxP("periodnumber", fieldKey, fieldKey);
				}
			}
		}

		if (amtFieldKeySet != null) {
			for (String fieldKey : amtFieldKeySet) {
				if (fieldKey.contains("periodbegin")) {
					periodGrouper = periodGrouper.minP("periodnumber", fieldKey, fieldKey);
				} else if (fieldKey.contains("periodin") || fieldKey.contains("periodout")) {
					periodGrouper = periodGrouper.sum(fieldKey);
				} else if (fieldKey.contains("periodend")) {
					periodGrouper = periodGrouper.maxP("periodnumber", fieldKey, fieldKey);
				}
			}
		}

		DataSet resultDataSet = periodGrouper.finish();
		// With start number P1 and end number P3, this label reads "P1-P3".
		resultDataSet = resultDataSet.addField("concat(concat('" + reportParam.getStartPeriod().getString("number") + "','-'),'"
				+ reportParam.getEndPeriod().getString("number") + "')", "periodnumber").addField("0", "year")
				.addField("0", "month");// 把year month都设置为0
		// dataSet now refers to the input after linetype removal, so the closing reorder uses
		// field names without linetype.
		resultDataSet = resultDataSet.select(BplatReportUtil.getFinalSelectFields(reportParam, ctx).split(","));
		boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
		boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
		// The group column is added as 0 only when neither flag is set, so the input-order select
		// can find it.
		if (!notShowMaterialGroup && !hasMaterialGroup) {
			resultDataSet = resultDataSet.addField("0", "group");
		}
		// 按输入数据集的字段顺序输出
		resultDataSet = resultDataSet.select(dataSet.getRowMeta().getFieldNames());
		dataSet = resultDataSet;
		return dataSet;
	}
}
