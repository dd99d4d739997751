/*
 * Passes initial bill rows through CostRecordFieldUnUnionDataxTransform, which takes only the
 * report parameter. This gives them the same layout as the cost record rows they are combined
 * with.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 期初单：与成本记录的入库明细同样处理币别、精度和不参与统计的单据
 */
public class CalInitBillFieldDataxTransform implements IDataXTransform {

	private StockAgeReportBplatParam reportParam;

	public CalInitBillFieldDataxTransform(StockAgeReportBplatParam reportParam) {
		this.reportParam = reportParam;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		return new CostRecordFieldUnUnionDataxTransform(reportParam).doTransform(srcData);
	}

}
