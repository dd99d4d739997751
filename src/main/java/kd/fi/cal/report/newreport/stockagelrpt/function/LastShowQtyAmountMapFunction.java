/*
 * Turns previous-display rows into markers. Each row gets lastshow 1 and zero baseqty,
 * actualamount and standardamount, so merging them with recalculated rows adds no quantity or
 * amount. Currency and amtprecision are resolved through the same setCurrency and fallbacks as
 * CostRecordFieldUnionMapFunction, so both sources carry equal currency values for the same cost
 * account.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 上次展示数据只作展示标志：lastshow 置 1，数量金额置 0，合并时不改变金额重算数据的数量金额；
 * 币别、金额精度与金额重算数据同样取成本账簿的本位币，以便按同一维度合并
 */
public class LastShowQtyAmountMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	private StockAgeReportBplatParam reportParam;

	public LastShowQtyAmountMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this.rowMeta = rowMeta;
		this.reportParam = reportParam;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		// Other quantity columns, such as actualqty and standardbaseqty, are not reset here.
		rowX.set(rowMeta.getFieldIndex("lastshow"), 1);
		rowX.set(rowMeta.getFieldIndex("baseqty"), BigDecimal.ZERO);
		rowX.set(rowMeta.getFieldIndex("actualamount"), BigDecimal.ZERO);
		rowX.set(rowMeta.getFieldIndex("standardamount"), BigDecimal.ZERO);
		// A missing local currency yields a null fallback currency, just as in
		// CostRecordFieldUnionMapFunction.
		Long localcurrency = reportParam.getLocalcurrency() == null ? null : reportParam.getLocalcurrency().getLong("id");
		CostRecordFieldUnUnionMapFunction.setCurrency(rowMeta, rowX, reportParam.getCostAccountCurrencyMap(),
				reportParam.getCurrencyAmtprecisionMap(), localcurrency, reportParam.getAmountPrecision());
		return rowX;
	}
}
