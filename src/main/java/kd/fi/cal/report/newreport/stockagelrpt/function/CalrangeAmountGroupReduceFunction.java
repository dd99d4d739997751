/*
 * Rounds each row's calrangeamount in a group to that row's amtprecision, using 2 when the
 * precision is null. The rounding difference, oldallamount minus the rounded sum, is then added to
 * the row with the largest absolute baseqty, so the group adds up to oldallamount again. Rows are
 * buffered in a list because the row that takes the difference is known only after the whole group
 * has been read. Rows are emitted afterwards in input order.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 计算范围内金额按金额精度舍入，尾差（范围金额合计 - 舍入后合计）记到数量绝对值最大的行上
 */
public class CalrangeAmountGroupReduceFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;

	public CalrangeAmountGroupReduceFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector out) {
		int amountIndex = rowMeta.getFieldIndex("calrangeamount");
		int qtyIndex = rowMeta.getFieldIndex("baseqty");
		List<RowX> list = new ArrayList<>();
		BigDecimal sum = BigDecimal.ZERO;
		BigDecimal allAmount = BigDecimal.ZERO;
		RowX maxRow = null;
		for (RowX rowX : rows) {
			Integer amtprecision = rowX.getInteger(rowMeta.getFieldIndex("amtprecision"));
			// Rounding goes through DealDataAmtPrecisonMapFunction.round, so a null amount becomes
			// zero before it is summed.
			BigDecimal amount = DealDataAmtPrecisonMapFunction.round(rowX.getBigDecimal(amountIndex), amtprecision == null ? 2 : amtprecision);
			rowX.set(amountIndex, amount);
			sum = sum.add(amount);
			BigDecimal oldallamount = rowX.getBigDecimal(rowMeta.getFieldIndex("oldallamount"));
			// Only the last non-null oldallamount in the group is kept. If every row has null,
			// allAmount stays zero and the adjustment becomes minus the rounded sum.
			allAmount = oldallamount == null ? allAmount : oldallamount;
			BigDecimal qty = rowX.getBigDecimal(qtyIndex);
			// Rows with a null baseqty are never chosen. The strict comparison keeps the first row
			// when absolute quantities tie.
			if (qty != null && (maxRow == null || qty.abs().compareTo(maxRow.getBigDecimal(qtyIndex).abs()) > 0)) {
				maxRow = rowX;
			}
			list.add(rowX);
		}
		// Example: 1.005 and 2.004 round to 1.01 and 2.00, a sum of 3.01. With oldallamount 3.00,
		// the row with the larger absolute quantity gets -0.01. Nothing is adjusted when the
		// largest absolute quantity is zero or no row has a quantity.
		if (maxRow != null && maxRow.getBigDecimal(qtyIndex).signum() != 0) {
			maxRow.set(amountIndex, maxRow.getBigDecimal(amountIndex).add(allAmount.subtract(sum)));
		}
		for (RowX rowX : list) {
			out.collect(rowX);
		}
	}
}
