/*
 * Fills the last age segment with what remains after the earlier segments are taken out. It starts
 * from the balance in baseqty, standardamount and actualamount and subtracts range0 through
 * range(lastIndex-1). Along the way it writes each segment's amount as standard plus actual, and
 * the overall amount the same way. Null columns count as zero throughout.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 最后一个分段（超过前面全部区间）取结存减去前面各分段，各分段金额 = 标准金额 + 实际金额
 */
public class MoreXDayFieldMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	/**
	 * Column prefix that receives the remainder. The columns prefixField plus qty, standardamount,
	 * actualamount and amount must exist in rowMeta.
	 */
	private String prefixField;
	/**
	 * Number of leading segments subtracted, range0 up to but excluding lastIndex. Zero leaves the
	 * whole balance to the last segment.
	 */
	private int lastIndex;

	public MoreXDayFieldMapFunction(RowMeta rowMeta, String prefixField, int lastIndex) {
		this.rowMeta = rowMeta;
		this.prefixField = prefixField;
		this.lastIndex = lastIndex;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		BigDecimal baseqty = get(rowX, "baseqty");
		BigDecimal standardamount = get(rowX, "standardamount");
		BigDecimal actualamount = get(rowX, "actualamount");
		// The row's total amount is taken from the balance before any subtraction.
		rowX.set(rowMeta.getFieldIndex("amount"), standardamount.add(actualamount));
		// Example: baseqty 100, range0qty 30, range1qty 50 and lastIndex 2 give a remainder of 20
		// in prefixField plus qty. Amounts are reduced the same way. A negative remainder is
		// written as it is.
		for (int i = 0; i < lastIndex; i++) {
			String prevPrefixField = "range" + i;
			BigDecimal rangestandardamount = get(rowX, prevPrefixField + "standardamount");
			BigDecimal rangeactualamount = get(rowX, prevPrefixField + "actualamount");
			baseqty = baseqty.subtract(get(rowX, prevPrefixField + "qty"));
			standardamount = standardamount.subtract(rangestandardamount);
			actualamount = actualamount.subtract(rangeactualamount);
			rowX.set(rowMeta.getFieldIndex(prevPrefixField + "amount"), rangestandardamount.add(rangeactualamount));
		}
		rowX.set(rowMeta.getFieldIndex(prefixField + "qty"), baseqty);
		rowX.set(rowMeta.getFieldIndex(prefixField + "standardamount"), standardamount);
		rowX.set(rowMeta.getFieldIndex(prefixField + "actualamount"), actualamount);
		rowX.set(rowMeta.getFieldIndex(prefixField + "amount"), standardamount.add(actualamount));
		return rowX;
	}

	/**
	 * Strict field lookup, so every range column up to lastIndex must be present in rowMeta.
	 */
	private BigDecimal get(RowX rowX, String field) {
		BigDecimal value = rowX.getBigDecimal(rowMeta.getFieldIndex(field));
		return value == null ? BigDecimal.ZERO : value;
	}
}
