/*
 * For costing organizations that do not include differences, moves the standard amount of
 * standard-cost-book rows into the actual amount and zeroes the standard amount. The field list is
 * rewritten in place, so the row layout and field order stay the same.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.enums.AccountTypeEnum;

/**
 * 不包含差异的核算组织按标准成本计算区间金额：标准成本账簿行的标准金额并入实际金额，各区间按结存单价分摊
 */
public class StandardRangePriceDataxTransform implements IDataXTransform {

	private StockAgeReportBplatParam reportParam;

	public StandardRangePriceDataxTransform(StockAgeReportBplatParam reportParam) {
		this.reportParam = reportParam;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		Set<Long> calOrgIds = reportParam.getContainDifferFalseCalOrgIdSet();
		// The QFilter is rendered as text and embedded as the condition of the case expressions.
		// Both case expressions therefore test exactly the same rows.
		QFilter standard = new QFilter("accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue()).and("calorg", "in", calOrgIds);
		String[] fields = srcData.getRowMeta().getFieldNames();
		for (int i = 0; i < fields.length; i++) {
			if ("actualamount".equals(fields[i])) {
				// The actual and standard amounts are moved together. For example, an actual
				// amount of 100 with a standard amount of 20 becomes 120 and 0, so the total is
				// unchanged.
				fields[i] = "case when " + standard + " then actualamount + standardamount else actualamount end as actualamount";
			} else if ("standardamount".equals(fields[i])) {
				fields[i] = "case when " + standard + " then 0.0 else standardamount end as standardamount";
			}
		}
		return srcData.select(fields);
	}
}
