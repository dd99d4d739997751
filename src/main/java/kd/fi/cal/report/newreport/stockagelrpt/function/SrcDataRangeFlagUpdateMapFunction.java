/*
 * Rebuilds each row as an object array in rowMeta order, copying every field by name and replacing
 * a null rangeflag with -1 so such rows stand apart from rows that carry a range.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * @Description 源数据rangeFlag为空时更新为-1，区分正常数据
 */
public class SrcDataRangeFlagUpdateMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	
	private RowMeta rowMeta;
	
	public SrcDataRangeFlagUpdateMapFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public Object[] map(Row row) {
		Object[] newRow = new Object[rowMeta.getFieldCount()];
		for(String fieldName : rowMeta.getFieldNames()) {
			int fieldIndex = rowMeta.getFieldIndex(fieldName);
			newRow[fieldIndex] = row.get(fieldName);
			if("rangeflag".equals(fieldName) && null == row.get(fieldName)) {
				newRow[fieldIndex] = -1;
			}
		}
		
		return newRow;
	}

}
