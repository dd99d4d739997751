/*
 * Prepares amount-recalculation rows. StockAgeReportUtil.setNoUpdateCalFields runs first. Null
 * baseqty and actualamount become zero, and OUT rows have both negated. The values are then routed
 * either to the standard columns or to the actual columns according to accounttype. Currency and
 * precision come from the shared setCurrency, with the report's local currency and amount
 * precision as fallbacks.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * 金额重算数据（余额、成本记录、调整单、差异单）：出库数量和金额取反，币别和精度，
 * 标准成本账簿的数量金额记入标准数量、标准金额，其余记入实际数量、实际金额
 */
public class CostRecordFieldUnionMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	private StockAgeReportBplatParam reportParam;

	public CostRecordFieldUnionMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this.rowMeta = rowMeta;
		this.reportParam = reportParam;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		StockAgeReportUtil.setNoUpdateCalFields(rowMeta, rowX);
		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		int actualamountIndex = rowMeta.getFieldIndex("actualamount");
		BigDecimal baseqty = zero(rowX.getBigDecimal(baseqtyIndex));
		BigDecimal amount = zero(rowX.getBigDecimal(actualamountIndex));
		// Only the exact value OUT is negated here. Rows with any other or a null calbilltype keep
		// their sign, unlike the detail rows, which negate everything that is not IN.
		if ("OUT".equals(rowX.getString(rowMeta.getFieldIndex("calbilltype")))) {
			baseqty = baseqty.negate();
			amount = amount.negate();
		}
		// Example: a standard-cost OUT row with quantity 5 and amount 50 ends with baseqty -5,
		// actualqty 0, actualamount 0, standardbaseqty -5 and standardamount -50. baseqty carries
		// the signed quantity for both account types.
		boolean standard = AccountTypeEnum.STANDARDCOST.getValue().equals(rowX.getString(rowMeta.getFieldIndex("accounttype")));
		rowX.set(baseqtyIndex, baseqty);
		rowX.set(rowMeta.getFieldIndex("actualqty"), standard ? BigDecimal.ZERO : baseqty);
		rowX.set(actualamountIndex, standard ? BigDecimal.ZERO : amount);
		rowX.set(rowMeta.getFieldIndex("standardbaseqty"), standard ? baseqty : BigDecimal.ZERO);
		rowX.set(rowMeta.getFieldIndex("standardamount"), standard ? amount : BigDecimal.ZERO);
		// When the report has no local currency the fallback is null, so rows whose cost account
		// is not mapped get a null currency.
		Long localcurrency = reportParam.getLocalcurrency() == null ? null : reportParam.getLocalcurrency().getLong("id");
		CostRecordFieldUnUnionMapFunction.setCurrency(rowMeta, rowX, reportParam.getCostAccountCurrencyMap(),
				reportParam.getCurrencyAmtprecisionMap(), localcurrency, reportParam.getAmountPrecision());
		return rowX;
	}

	/**
	 * Null-to-zero helper, so negate and the column writes never see null.
	 */
	private static BigDecimal zero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
