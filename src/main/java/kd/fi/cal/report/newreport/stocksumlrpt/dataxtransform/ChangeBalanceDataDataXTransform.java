/*
 * Prepares balance rows for the stock summary report. Rows are first reduced per calorg,
 * costaccount and material by ChangeBalDataDataGroupReduceFunction, using the period list, the
 * cost-account map and the quantity and amount keys. Only when detail display and the
 * cost-subelement total flag are both set, rows are then regrouped by the "A" calculation-type
 * columns plus the shown key columns, and their cost elements are merged.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeBalDataDataGroupReduceFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;

public class ChangeBalanceDataDataXTransform implements IDataXTransform {

	private List<Integer> periodNumberList;

	private ReportDataCtx ctx;

	private boolean showdetail;

	private boolean costsubelementHasTotal;

	private Map<Long, Integer> costaccountIdSysMap;

	/** 数量字段 */
	private Set<String> qtyFieldKeySet;

	/** 金额字段 */
	private Set<String> amtFieldKeySet;

	public ChangeBalanceDataDataXTransform(ReportDataCtx ctx, boolean showdetail, List<Integer> periodNumberList,
			boolean costsubelementHasTotal, Map<Long, Integer> costaccountIdSysMap, Set<String> qtyFieldKeySet,
			Set<String> amtFieldKeySet) {
		this.periodNumberList = periodNumberList;
		this.ctx = ctx;
		this.showdetail = showdetail;
		this.costsubelementHasTotal = costsubelementHasTotal;
		this.costaccountIdSysMap = costaccountIdSysMap;
		this.qtyFieldKeySet = qtyFieldKeySet;
		this.amtFieldKeySet = amtFieldKeySet;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// The first reduce runs in every case; the later regroup works on its output, so it sees
		// the row meta from this stage.
		srcData = srcData.groupBy(new String[] { "calorg", "costaccount",
				"material" }).reduceGroup(new ChangeBalDataDataGroupReduceFunction(srcData.getRowMeta(),
						periodNumberList, costaccountIdSysMap, qtyFieldKeySet, amtFieldKeySet));
		if (showdetail && costsubelementHasTotal) {// 显示成本要素且成本要素不合计时，期初数据需要合并所有成本要素的数据，才能和最终结果集匹配
			String groupSelect = null;
			Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> {
				return "A".equals(((BigTableColConf) colConf).getCalType());
			});
			StringBuilder builderUnDetail = new StringBuilder();
			if (allKeyCols != null && allKeyCols.size() > 0) {
				// Unlike the inbound and outbound transforms, entryid is not added, so rows of
				// different entries sharing these keys merge together.
				allKeyCols.addAll(ctx.getShowKeyCols());
				for (String keyCol : allKeyCols) {
					builderUnDetail.append(keyCol);
					builderUnDetail.append(",");
				}
			}
			// Needs at least one "A" column; otherwise substring(0, -1) throws on the empty
			// builder.
			groupSelect = builderUnDetail.substring(0, builderUnDetail.length() - 1);
			srcData = srcData.groupBy(groupSelect.split(",")).reduceGroup(new ChangeCostelementGroupReduceFunction(
					srcData.getRowMeta(), qtyFieldKeySet));
		}
		return srcData;
	}

}
