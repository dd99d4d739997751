/*
 * Prepares balance rows from cal_bal before the start period by passing them unchanged through
 * CostRecordFieldUnionDataxTransform, using the same parameters and context. Any change to that
 * transform also changes how these balances are prepared.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 新余额表（cal_bal）起始期间前的期末结存：与成本记录的金额重算数据同样处理币别、精度和标准成本单价
 */
public class CalBalPerPeriodEndFieldDataxTransform implements IDataXTransform {

	private StockAgeReportBplatParam reportParam;

	private ReportDataCtx ctx;

	public CalBalPerPeriodEndFieldDataxTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx) {
		this.reportParam = reportParam;
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		return new CostRecordFieldUnionDataxTransform(reportParam, ctx).doTransform(srcData);
	}

}
