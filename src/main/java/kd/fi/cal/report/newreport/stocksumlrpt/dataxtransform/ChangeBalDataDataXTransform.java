/*
 * Reshapes closing-balance rows for the stock summary report in two stages. First, rows are
 * reduced per calorg, costaccount and material, using the period list, the cost-account map and
 * the quantity and amount keys. Second, a regroup by the "A" calculation-type columns plus the
 * shown key columns is applied, and its form depends on the detail flag, the cost-subelement total
 * flag and the balance-compression database parameter. The compression parameter is fetched on
 * every call.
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
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeBalDataDataGroupReduceFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementQtyReduceFunction;

public class ChangeBalDataDataXTransform implements IDataXTransform {

	private ReportDataCtx ctx;

	private List<Integer> periodNumberList;

	private boolean showdetail;

	private boolean costsubelementHasTotal;

	private Map<Long, Integer> costaccountIdSysMap;

	/** 数量字段 */
	private Set<String> qtyFieldKeySet;

	/** 金额字段 */
	private Set<String> amtFieldKeySet;

	/** 单价字段 */
	private Set<String> priceFieldKeySet;

	/**
	 * Field keys walked in the non-detail aggregation; keys also in priceFieldKeySet, and
	 * periodinamount, get no aggregate in that loop.
	 */
	private Set<String> allQtyAmtPriceFieldKeySet;

	public ChangeBalDataDataXTransform(ReportDataCtx ctx, List<Integer> periodNumberList, boolean showdetail,
			boolean costsubelementHasTotal, Map<Long, Integer> costaccountIdSysMap, Set<String> qtyFieldKeySet,
			Set<String> amtFieldKeySet, Set<String> priceFieldKeySet, Set<String> allQtyAmtPriceFieldKeySet) {
		this.ctx = ctx;
		this.periodNumberList = periodNumberList;
		this.showdetail = showdetail;
		this.costsubelementHasTotal = costsubelementHasTotal;
		this.costaccountIdSysMap = costaccountIdSysMap;
		this.qtyFieldKeySet = qtyFieldKeySet;
		this.amtFieldKeySet = amtFieldKeySet;

		this.priceFieldKeySet = priceFieldKeySet;
		this.allQtyAmtPriceFieldKeySet = allQtyAmtPriceFieldKeySet;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// The reduce function is built with the incoming row meta, because srcData is only
		// reassigned after this whole expression runs.
		srcData = srcData.groupBy(new String[] { "calorg", "costaccount",
				"material" }).reduceGroup(new ChangeBalDataDataGroupReduceFunction(srcData.getRowMeta(),
						periodNumberList, costaccountIdSysMap, qtyFieldKeySet, amtFieldKeySet));

		String groupSelect = null;
		Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> {
			return "A".equals(((BigTableColConf) colConf).getCalType());
		});
		StringBuilder builderUnDetail = new StringBuilder();
		if (allKeyCols != null && allKeyCols.size() > 0) {
			allKeyCols.addAll(ctx.getShowKeyCols());
			for (String keyCol : allKeyCols) {
				builderUnDetail.append(keyCol);
				builderUnDetail.append(",");
			}
		}
		// The key string is built before any branch is chosen, so an empty "A" column set throws
		// here even on the path that never uses it. No entryid is added, so rows from different
		// entries merge.
		groupSelect = builderUnDetail.substring(0, builderUnDetail.length() - 1);

		/* 期末金额调节参数.启用存货期末余额关系平衡 */
		boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
		if (!showdetail) {
			if (balCompress) {// 期末金额调节参数.勾选了“存货期末余额关系平衡”（压缩模式）
				// periodinamount opens the aggregation chain and is skipped in the loop below, so
				// it is summed once.
				srcData = srcData.groupBy(groupSelect.split(",")).sum("periodinamount");
				for (String fieldKey : allQtyAmtPriceFieldKeySet) {
					if (priceFieldKeySet != null && priceFieldKeySet.contains(fieldKey)) {// 单价字段跳过
						continue;
					}
					if ("periodinamount".equals(fieldKey)) {
						continue;
					}
					// In compression mode every remaining non-price field is summed, quantities
					// included.
					srcData = srcData.sum(fieldKey);
				}
			} else {// 期末金额调节参数.没有勾选了“存货期末余额关系平衡”（非压缩模式）
				srcData = srcData.groupBy(groupSelect.split(",")).sum("periodinamount");
				for (String fieldKey : allQtyAmtPriceFieldKeySet) {
					if (priceFieldKeySet != null && priceFieldKeySet.contains(fieldKey)) {// 单价字段跳过
						continue;
					}
					if ("periodinamount".equals(fieldKey)) {
						continue;
					}
					if (qtyFieldKeySet != null && qtyFieldKeySet.contains(fieldKey)) {
						// Quantity keys for begin, end, in or out take the max, not the sum. For
						// example, two rows holding 5 give 5, where a sum would give 10.
						if (fieldKey.contains("periodbegin") || fieldKey.contains("periodend")
								|| fieldKey.contains("periodin") || fieldKey.contains("periodout")) {
							srcData = srcData.max(fieldKey);
						} else {
							srcData = srcData.sum(fieldKey);
						}
					} else {
						srcData = srcData.sum(fieldKey);
					}
				}
			}
		} else if (costsubelementHasTotal) {// 显示成本要素，但不显示成本要素合计
			// Detail with totals: the cost elements of each key group are merged using the
			// quantity keys.
			srcData = srcData.groupBy(groupSelect.split(
					",")).reduceGroup(new ChangeCostelementGroupReduceFunction(srcData.getRowMeta(), qtyFieldKeySet));
		} else if (balCompress) {// 期末金额调节参数.勾选了“存货期末余额关系平衡”（压缩模式）
									// 处理数量，去掉最小维度重复的数量
			srcData = srcData.groupBy(groupSelect.split(",")).reduceGroup(new ChangeCostelementQtyReduceFunction(srcData.getRowMeta()));
		}

		// With detail shown, no totals and compression off, rows leave after the first-stage
		// reduce only.
		return srcData;
	}
}
