/*
 * Copies a row's baseqty, standardamount and actualamount into the columns of the range named by
 * its rangeflag. For example, rangeflag 2 fills range2qty, range2standardamount and
 * range2actualamount. Rows whose flag has no matching columns are returned unchanged.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 区间数据：按区间标志把入库数量、标准金额、实际金额放到该区间的 rangeN 字段
 */
public class HasRangePrefixFieldMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;

	public HasRangePrefixFieldMapFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		Integer rangeflag = rowX.getInteger(rowMeta.getFieldIndex("rangeflag"));
		// A null flag or -1 means the row belongs to no range and is passed through untouched.
		if (rangeflag != null && rangeflag != -1) {
			String prefixField = "range" + rangeflag;
			// Only the qty column is tested through the non-strict lookup, which returns a
			// negative index when the field is absent. Once it exists, the two amount columns are
			// looked up strictly and must exist as well.
			int qtyIndex = rowMeta.getFieldIndex(prefixField + "qty", false);
			if (qtyIndex >= 0) {
				rowX.set(qtyIndex, rowX.get(rowMeta.getFieldIndex("baseqty")));
				rowX.set(rowMeta.getFieldIndex(prefixField + "standardamount"), rowX.get(rowMeta.getFieldIndex("standardamount")));
				rowX.set(rowMeta.getFieldIndex(prefixField + "actualamount"), rowX.get(rowMeta.getFieldIndex("actualamount")));
			}
		}
		return rowX;
	}
}
