/*
 * Maps cost adjustment bill rows through CostRecordFieldUnionMapFunction, which is built from the
 * source row meta. Each row is reshaped into the same form as the cost records without any
 * filtering.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostRecordFieldUnionMapFunction;

/**
 * 成本调整单：调整金额作为金额重算数据
 */
public class CostAdjustBillFieldUnionDataxTransform implements IDataXTransform {

	private StockAgeReportBplatParam reportParam;

	public CostAdjustBillFieldUnionDataxTransform(StockAgeReportBplatParam reportParam) {
		this.reportParam = reportParam;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		return srcData.map(new CostRecordFieldUnionMapFunction(srcData.getRowMeta(), reportParam));
	}

}
