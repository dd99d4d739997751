/*
 * Computes one unit price for all the rows of a group, as the sum of actualamount divided by the
 * sum of baseqty. Every input row is emitted again with actualprice, oldallamount (the group's
 * amount total) and newcopy appended. The rows are held in a list because the price is known only
 * after the whole group has been read.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.common.util.ArrayUtils;

/**
 * 计算范围内的单价：范围内实际金额合计 / 数量合计，每行带上单价、范围金额合计（oldallamount）
 */
public class CalActualpriceReduceGroupFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;

	public CalActualpriceReduceGroupFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		// The three fields are appended in the same order that reduce fills indexes size, size+1
		// and size+2.
		return new RowMeta(ArrayUtils.concatAll(rowMeta.getFields(), new Field[] {new Field("actualprice", DataType.BigDecimalType),
				new Field("oldallamount", DataType.BigDecimalType), new Field("newcopy", DataType.StringType)}));
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector out) {
		List<RowX> list = new ArrayList<>();
		BigDecimal qty = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		for (RowX rowX : rows) {
			list.add(rowX);
			BigDecimal baseqty = rowX.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
			BigDecimal actualamount = rowX.getBigDecimal(rowMeta.getFieldIndex("actualamount"));
			// Null quantities and amounts are skipped rather than treated as errors, so they add
			// nothing to the totals.
			qty = baseqty == null ? qty : qty.add(baseqty);
			amount = actualamount == null ? amount : amount.add(actualamount);
		}
		// A zero total quantity gives a price of 0 instead of a division error. Otherwise the
		// price is rounded half-up to 10 places; for example, 100 / 3 gives 33.3333333333.
		BigDecimal price = qty.signum() == 0 ? BigDecimal.ZERO : amount.divide(qty, 10, RoundingMode.HALF_UP);
		int size = rowMeta.getFieldCount();
		for (RowX rowX : list) {
			RowX result = new RowX(size + 3);
			System.arraycopy(rowX.values(), 0, result.values(), 0, size);
			result.set(size, price);
			result.set(size + 1, amount);
			// Every row emitted here is marked "0" in newcopy.
			result.set(size + 2, "0");
			out.collect(result);
		}
	}
}
