/*
 * Prepares inbound rows for the stock summary report. When detail display and the cost-subelement
 * total flag are both set, rows are grouped by the "A" calculation-type columns, the shown key
 * columns and entryid. ChangeCostelementGroupReduceFunction then merges each group's cost
 * elements. Every row is then mapped by InConDataMapFuction with the quantity and amount field
 * keys.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.InConDataMapFuction;

public class InConNoinDataxTransform implements IDataXTransform {

	private ReportDataCtx ctx;

	private boolean showdetail;

	private boolean costsubelementHasTotal;

	/** 数量字段 */
	private Set<String> qtyFieldKeySet;

	/** 金额字段 */
	private Set<String> amtFieldKeySet;

	public InConNoinDataxTransform(ReportDataCtx ctx, boolean showdetail, boolean costsubelementHasTotal,
			Set<String> qtyFieldKeySet, Set<String> amtFieldKeySet) {
		this.ctx = ctx;
		this.showdetail = showdetail;
		this.costsubelementHasTotal = costsubelementHasTotal;
		this.qtyFieldKeySet = qtyFieldKeySet;
		this.amtFieldKeySet = amtFieldKeySet;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		if (showdetail && costsubelementHasTotal) {// 显示成本要素明细时，先合并所有成本要素的数据
			String groupSelect = null;
			// Starts from the "A" columns; the shown key columns and entryid are added to this set
			// so merging stays inside each entry line.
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
			// Drops the trailing comma. An empty "A" column set leaves the builder empty, and
			// substring(0, -1) then throws.
			groupSelect = builderUnDetail.substring(0, builderUnDetail.length() - 1);
			srcData = srcData.groupBy(groupSelect.split(",")).reduceGroup(new ChangeCostelementGroupReduceFunction(
					srcData.getRowMeta(), qtyFieldKeySet));
		}

		// Runs whether or not the merge happened; after a merge it receives the reduced row meta,
		// because srcData was reassigned above.
		srcData = srcData.map(new InConDataMapFuction(srcData.getRowMeta(), qtyFieldKeySet, amtFieldKeySet));

		return srcData;
	}

}
