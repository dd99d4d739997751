/*
 * Maps standard cost difference bill rows through CostRecordFieldUnionMapFunction, then drops the
 * rows of costing organizations that do not include differences. This means only organizations
 * that include differences get the difference amounts.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostRecordFieldUnionMapFunction;

/**
 * 标准成本差异单：差异金额作为金额重算数据，只计入包含差异的核算组织
 */
public class CostcostdiffBillFieldUnionDataxTransform implements IDataXTransform {

	private StockAgeReportBplatParam reportParam;

	public CostcostdiffBillFieldUnionDataxTransform(StockAgeReportBplatParam reportParam) {
		this.reportParam = reportParam;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData = srcData.map(new CostRecordFieldUnionMapFunction(srcData.getRowMeta(), reportParam));
		// An empty set is skipped, so no "not in" condition with an empty list is built. In that
		// case every row is kept.
		if (!reportParam.getContainDifferFalseCalOrgIdSet().isEmpty()) {
			// calorg is filtered after the map, so the mapped rows must still carry that field.
			srcData = srcData.filter(new QFilter("calorg", "not in", reportParam.getContainDifferFalseCalOrgIdSet()).toString());
		}
		return srcData;
	}

}
