/*
 * Copies baseqty, standardamount and actualamount into hasbaseqty, hasstandardamount and
 * hasactualamount. This gives later allocation steps working copies to reduce while the original
 * balances stay intact.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 结存数量、金额赋给待分配的 has 字段，区间逐个分配时从中扣减
 */
public class HasBaseqtyAmountMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;

	public HasBaseqtyAmountMapFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		// The raw objects are copied without conversion, so a null source stays null in the has
		// fields.
		rowX.set(rowMeta.getFieldIndex("hasbaseqty"), rowX.get(rowMeta.getFieldIndex("baseqty")));
		rowX.set(rowMeta.getFieldIndex("hasstandardamount"), rowX.get(rowMeta.getFieldIndex("standardamount")));
		rowX.set(rowMeta.getFieldIndex("hasactualamount"), rowX.get(rowMeta.getFieldIndex("actualamount")));
		return rowX;
	}
}
