/*
 * Prepares outbound rows for the stock summary report. When detail display and the cost-subelement
 * total flag are both set, rows are grouped by the "A" calculation-type columns, the shown key
 * columns and entryid. Each group's cost elements are merged by
 * ChangeCostelementGroupReduceFunction using the quantity keys. Every row then goes through
 * OutConDataMapFuction with the quantity and amount field keys.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.OutConDataMapFuction;

/**
 * 
 * <p>
 * 出库处理
 * 
 */
public class OutConNoinDataxTransform implements IDataXTransform {

	private ReportDataCtx ctx;

	private boolean showdetail;

	private boolean costsubelementHasTotal;

	/** 数量字段 */
	private Set<String> qtyFieldKeySet;

	/** 金额字段 */
	private Set<String> amtFieldKeySet;

	public OutConNoinDataxTransform(ReportDataCtx ctx, boolean showdetail, boolean costsubelementHasTotal,
			Set<String> qtyFieldKeySet, Set<String> amtFieldKeySet) {
		this.ctx = ctx;
		this.showdetail = showdetail;
		this.costsubelementHasTotal = costsubelementHasTotal;
		this.qtyFieldKeySet = qtyFieldKeySet;
		this.amtFieldKeySet = amtFieldKeySet;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		if (showdetail && costsubelementHasTotal) {// 显示成本要素且成本要素不合计时，期初数据需要合并所有成本要素的数据，才能和最终结果集匹配
			String groupSelect = null;
			// Only "A" columns are selected here; show key columns and entryid are appended to the
			// same set, so no two entry lines merge.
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
			// Trims the final comma, so "calorg,entryid," becomes "calorg,entryid". With no "A"
			// column the builder is empty and substring(0, -1) throws.
			groupSelect = builderUnDetail.substring(0, builderUnDetail.length() - 1);
			srcData = srcData.groupBy(groupSelect.split(",")).reduceGroup(new ChangeCostelementGroupReduceFunction(
					srcData.getRowMeta(), qtyFieldKeySet));
		}

		// Applied on both paths; if the merge ran, the map function receives the reduced set's row
		// meta.
		srcData = srcData.map(new OutConDataMapFuction(srcData.getRowMeta(), qtyFieldKeySet, amtFieldKeySet));

		return srcData;
	}
}
