/*
 * Reads and writes row values by field name through the row meta, so callers need no column
 * indexes. A field absent from the layout reads as null and a write to it is silently dropped,
 * which lets one transform run on layouts that lack some fields.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 存货收发明细表行数据读写工具：按字段名读写行值，行结构中没有的字段读为空、写时忽略
 */
public class StockDetailUtils {

	public static Object getRowValue(RowX row, RowMeta rowMeta, String field) {
		int index = rowMeta.getFieldIndex(field);
		return index < 0 ? null : row.get(index);
	}

	public static Object getRowValue(Row row, RowMeta rowMeta, String field) {
		int index = rowMeta.getFieldIndex(field);
		return index < 0 ? null : row.get(index);
	}

	public static void setRowValue(RowX row, RowMeta rowMeta, String field, Object value) {
		int index = rowMeta.getFieldIndex(field);
		if (index >= 0) {
			row.set(index, value);
		}
	}

	/**
	 * Null or missing fields read as zero. Other non-BigDecimal values are parsed from their
	 * string form, so Integer 5 gives 5 and non-numeric text throws NumberFormatException.
	 */
	public static BigDecimal getBigDecimalDefaultOrValue(RowX row, RowMeta rowMeta, String field) {
		Object value = getRowValue(row, rowMeta, field);
		if (value == null) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public static String getStringDefaultOrValue(RowX row, RowMeta rowMeta, String field) {
		Object value = getRowValue(row, rowMeta, field);
		return value == null ? "" : value.toString();
	}
}
