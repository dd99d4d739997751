/*
 * Adds balance and age-range columns to each matched stock row. getResultRowMeta appends
 * hasbaseqty, hasstandardamount and hasactualamount to the source layout, plus a qty,
 * standardamount and actualamount triple for each range. map copies the row and fills the balance
 * columns from baseqty and the two amounts. It then sets every range column to zero and fills only
 * the range that rangeflag names.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.util.ArrayUtils;

/**
 * 匹配完成后的数据集，对结存数量、金额赋值
 *
 */
public class HasBaseqtyAmountDataSetMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;
	/**
	 * 区间天数。
	 */
	private String[] intervalDays;

	public HasBaseqtyAmountDataSetMapFunction(RowMeta rowMeta, String[] intervalDays) {
		this.rowMeta = rowMeta;
		this.intervalDays = intervalDays;
	}

	public Object[] map(Row row) {
		// getResultRowMeta builds a new RowMeta on every call, so this happens once per mapped
		// row.
		RowMeta resultRowMeta = getResultRowMeta();

		Object[] newRow = new Object[resultRowMeta.getFieldCount()];

		for (String fieldName : rowMeta.getFieldNames()) {
			int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
			newRow[fieldIndex] = row.get(fieldName);
		}

		BigDecimal baseqty = row.getBigDecimal("baseqty");
		BigDecimal standardamount = row.getBigDecimal("standardamount");
		BigDecimal actualamount = row.getBigDecimal("actualamount");

		// 结存数量
		int hasbaseqtyIndex = resultRowMeta.getFieldIndex("hasbaseqty");
		newRow[hasbaseqtyIndex] = baseqty;
		// 结存金额-标准成本
		int hasstandardamountIndex = resultRowMeta.getFieldIndex("hasstandardamount");
		newRow[hasstandardamountIndex] = standardamount;
		// 结存金额-实际成本
		int hasactualamountIndex = resultRowMeta.getFieldIndex("hasactualamount");
		newRow[hasactualamountIndex] = actualamount;
		
		// 默认０，不管是否有区间值，都设置默认值
		for (int i = 0; i < intervalDays.length - 1; i++) {
			String prefixField = "range" + i;
			// 数量
			int qtyIndex = resultRowMeta.getFieldIndex(prefixField+"qty");
			newRow[qtyIndex] = BigDecimal.ZERO;
			// 标准成本
			int standardamountIndex = resultRowMeta.getFieldIndex(prefixField+"standardamount");
			newRow[standardamountIndex] = BigDecimal.ZERO;
			// 实际成本
			int actualamountIndex = resultRowMeta.getFieldIndex(prefixField+"actualamount");
			newRow[actualamountIndex] = BigDecimal.ZERO;
		}
		
		// 区间标志，有值得需要赋值
		Integer rangeflag = row.getInteger("rangeflag");
		// A null or -1 rangeflag leaves every range at zero; any other value must lie between 0
		// and intervalDays.length - 2 so that it names an existing range column.
		if (rangeflag != null && rangeflag != -1) {
			String prefixField = "range" + rangeflag;

			int rangeqtyIndex = resultRowMeta.getFieldIndex(prefixField + "qty");
			int rangestandardamountIndex = resultRowMeta.getFieldIndex(prefixField+"standardamount");
			int rangeactualamountIndex = resultRowMeta.getFieldIndex(prefixField+"actualamount");
			// 区间数量
			BigDecimal interrangeqty = row.getBigDecimal("interrangeqty");
			// The range gets the share of the row's standard and actual amounts that matches
			// interrangeqty out of baseqty.
			BigDecimal interrangestdamt = rangeShare(standardamount, interrangeqty, baseqty);
			BigDecimal interrangectuamt = rangeShare(actualamount, interrangeqty, baseqty);
			// 数量、金额
			newRow[rangeqtyIndex] = interrangeqty;
			newRow[rangestandardamountIndex] = interrangestdamt;
			newRow[rangeactualamountIndex] = interrangectuamt;
		}

		return newRow;
	}

	/**
	 * Returns the amount unchanged when any input is null, when baseqty is zero (which avoids
	 * dividing by zero) or when the range holds the whole quantity. Otherwise it returns amount *
	 * rangeqty / baseqty rounded HALF_UP to the amount's scale; for example, 100.00 with 1 of 3
	 * gives 300.00 / 3 → 33.33.
	 */
	private static BigDecimal rangeShare(BigDecimal amount, BigDecimal rangeqty, BigDecimal baseqty) {
		if (amount == null || rangeqty == null || baseqty == null || baseqty.signum() == 0
				|| rangeqty.compareTo(baseqty) == 0) {
			return amount;
		}
		return amount.multiply(rangeqty).divide(baseqty, amount.scale(), RoundingMode.HALF_UP);
	}

	/**
	 * Column order is the source fields, then the three balance columns, then the range triples in
	 * ascending range number.
	 */
	public RowMeta getResultRowMeta() {
		// 获取元数据字段
		RowMeta sourceRowMeta = rowMeta;
		Field[] fields = sourceRowMeta.getFields();
		Field[] intervalRangeFields = {
					new Field("hasbaseqty", DataType.BigDecimalType),
					new Field("hasstandardamount", DataType.BigDecimalType),
					new Field("hasactualamount", DataType.BigDecimalType) };
		List<Field> hasRangefields = new ArrayList<Field>(16);
		for (int i = 0; i < intervalDays.length - 1; i++) {
		// 新增字段
			String prefixField = "range" + i;
			hasRangefields.add(new Field(prefixField + "qty", DataType.BigDecimalType));
			hasRangefields.add(new Field(prefixField + "standardamount", DataType.BigDecimalType));
			hasRangefields.add(new Field(prefixField + "actualamount", DataType.BigDecimalType));
		}

		return new RowMeta((Field[]) ArrayUtils.concatAll(fields, intervalRangeFields, hasRangefields.toArray(new Field[0])));
	}

}
