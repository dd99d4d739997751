/*
 * Rounds amount columns half-up to the row's amtprecision, using 2 when it is null. Without
 * amountField, actualamount and standardamount are each rounded in place. With amountField,
 * actualamount is overwritten by the rounded value of that field and standardamount is left
 * unchanged. The static round is shared with CalrangeAmountGroupReduceFunction.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 金额按行上的金额精度四舍五入：未指定字段时处理实际金额和标准金额，指定字段时实际金额取该字段舍入后的值
 */
public class DealDataAmtPrecisonMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	/**
	 * A field name looked up strictly in rowMeta, or null to select the two-column mode.
	 */
	private String amountField;

	public DealDataAmtPrecisonMapFunction(RowMeta rowMeta, String amountField) {
		this.rowMeta = rowMeta;
		this.amountField = amountField;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		Integer amtprecision = rowX.getInteger(rowMeta.getFieldIndex("amtprecision"));
		int scale = amtprecision == null ? 2 : amtprecision;
		int actualamountIndex = rowMeta.getFieldIndex("actualamount");
		if (amountField == null) {
			int standardamountIndex = rowMeta.getFieldIndex("standardamount");
			rowX.set(actualamountIndex, round(rowX.getBigDecimal(actualamountIndex), scale));
			rowX.set(standardamountIndex, round(rowX.getBigDecimal(standardamountIndex), scale));
		} else {
			rowX.set(actualamountIndex, round(rowX.getBigDecimal(rowMeta.getFieldIndex(amountField)), scale));
		}
		return rowX;
	}

	/**
	 * A null value becomes zero at scale 0, not at the requested scale. HALF_UP rounds ties away
	 * from zero, so 2.345 becomes 2.35 and -2.345 becomes -2.35 at scale 2.
	 */
	static BigDecimal round(BigDecimal value, int scale) {
		return value == null ? BigDecimal.ZERO : value.setScale(scale, RoundingMode.HALF_UP);
	}
}
