/*
 * Maps each row through CostRecordFieldUnUnionMapFunction, which is fed the currency maps, the
 * local currency id and the amount precision from the report parameters. It then keeps only the
 * rows that pass the filter built from the no-statistical setting.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostRecordFieldUnUnionMapFunction;
import kd.sdk.annotation.SdkDeprecated;

public class CostRecordFieldUnUnionDataxTransform implements IDataXTransform {

	private StockAgeReportBplatParam reportParam;

	@SdkDeprecated
	public CostRecordFieldUnUnionDataxTransform(StockAgeReportBplatParam reportParam) {
		this.reportParam = reportParam;
	}


	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData = srcData.map(new CostRecordFieldUnUnionMapFunction(srcData.getRowMeta(),reportParam.getCostAccountCurrencyMap(),
				reportParam.getCurrencyAmtprecisionMap(), reportParam.getLocalcurrency().getLong("id"), reportParam.getAmountPrecision()));
		// The filter runs after the map, so it tests the mapped field values.
		String filterStr = StockAgeReportUtil.getNoStatisticalFilterStr(reportParam.getNostatistical());
		srcData = srcData.filter(filterStr);
		return srcData;
	}

}
