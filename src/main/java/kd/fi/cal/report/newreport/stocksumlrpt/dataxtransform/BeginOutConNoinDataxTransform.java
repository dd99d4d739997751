/*
 * Prepares opening-period outbound rows for the stock summary report, in the same order of steps
 * as the inbound case. With detail shown and the cost-subelement total flag set, rows are grouped
 * by the "A" calculation-type columns, the shown key columns and entryid, then merged using the
 * quantity field keys. Every row then goes through BeginOutConDataMapFuction, followed by
 * BeginConDataReduceFuction with the period number list.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.function.BeginConDataReduceFuction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.BeginOutConDataMapFuction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;

/**
 * 
 * <p>
 * 期初出库处理
 *
 */
public class BeginOutConNoinDataxTransform implements IDataXTransform {
	private StockGatherSumReportParam reportParam;

	private ReportDataCtx ctx;

	public BeginOutConNoinDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
		this.reportParam = reportParam;
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// 显示成本要素明细，但期初库存中不显示成本要素合计，不需特殊处理，由加工层直接加工即可
		if (reportParam.isShowdetail() && reportParam.isCostsubelementHasTotal()) {// 显示成本要素且成本要素不合计时，期初数据需要合并所有成本要素的数据，才能和最终结果集匹配
			String groupSelect = null;
			// The set holds only "A" columns at first; show key columns and entryid are added
			// below, so merging never crosses entry lines.
			Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> {
				return "A".equals(((BigTableColConf) colConf).getCalType());
			});
			StringBuilder builderUnDetail = new StringBuilder();
			if (allKeyCols != null && allKeyCols.size() > 0) {
				allKeyCols.addAll(ctx.getShowKeyCols());
				allKeyCols.add("entryid");// 此处需要把没有参与运算维度也加入到groupby中，然后在groupby结果的基础上按照报表需求做聚合计算
				for (String keyCol : allKeyCols) {
					builderUnDetail.append(keyCol);
					builderUnDetail.append(",");
				}
			}
			// Removes the last comma from the joined keys. With no "A" columns the builder is
			// empty and substring(0, -1) throws.
			groupSelect = builderUnDetail.substring(0, builderUnDetail.length() - 1);
			srcData = srcData.groupBy(groupSelect.split(",")).reduceGroup(new ChangeCostelementGroupReduceFunction(
					srcData.getRowMeta(), reportParam.getQtyFieldKeySet()));
		}

		srcData = srcData.map(new BeginOutConDataMapFuction(srcData.getRowMeta()));
		// Reads the row meta after the map step, because srcData already refers to the mapped set.
		srcData = srcData.reduceGroup(
				new BeginConDataReduceFuction(srcData.getRowMeta(), reportParam.getPeriodNumberList()));
		return srcData;
	}

}
