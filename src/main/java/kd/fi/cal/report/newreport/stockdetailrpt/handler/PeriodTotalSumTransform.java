/*
 * Produces period total rows for the stock detail report: rows are grouped by the given key
 * fields, and each group is passed to PeriodTotalSumReduceGroupFunc along with the report's
 * show-total and top-sum-row settings.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.PeriodTotalSumReduceGroupFunc;

public class PeriodTotalSumTransform implements IDataXTransform {

	private String[] group;

	private StockDetailRptParam param;

	private String model;

	public PeriodTotalSumTransform(String[] group, StockDetailRptParam param, ReportDataCtx ctx, String model) {
		this.group = group;
		this.param = param;
		this.model = model;
	}

	public DataSetX doTransform(DataSetX srcData) {
		boolean showtotal = param.isShowtotal();
		boolean topsumrow = param.isTopsumrow();
		// The reducer receives the row meta from before grouping, plus the in/out and period-end
		// field key sets, so these must describe srcData's columns.
		srcData = srcData.groupBy(group).reduceGroup(
				new PeriodTotalSumReduceGroupFunc(srcData.getRowMeta(), showtotal, topsumrow, model,
						param.getPeriodInOutFieldKeySet(), param.getPeriodEndFieldKeySet()));
		return srcData;
	}
}
