/*
 * Fills gaps in baseqty, actualamount and standardamount within a group by carrying forward the
 * most recent non-zero value. reduce copies each row into a fresh array in arrival order and
 * tracks one carried value per field, so the three fields are filled independently.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * @Description 源数据分组内为空或为零的数量、金额以前面最近的非零值补齐
 */
public class SrcDataRangeFlagUpdateReduceFunction extends ReduceGroupFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public SrcDataRangeFlagUpdateReduceFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public Iterator<Object[]> reduce(Iterator<Row> iter) {
		List<Object[]> dataList = new ArrayList<Object[]>(16);
		RowMeta resultRowMeta = getResultRowMeta();
		BigDecimal tempBaseqty = BigDecimal.ZERO;
		BigDecimal tempActualamount = BigDecimal.ZERO;
		BigDecimal tempStandardamount = BigDecimal.ZERO;
		while (iter.hasNext()) {
			Row row = iter.next();
			Object[] srcRow = new Object[resultRowMeta.getFieldCount()];
			// Fields are read by name from the incoming row and placed at the index resultRowMeta
			// gives, which here is the same meta stored by the constructor.
			for(String fieldName : rowMeta.getFieldNames()) {
				int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
				srcRow[fieldIndex] = row.get(fieldName);
			}
			
			// Example: baseqty 5, null, 0, 7 across the group comes out as 5, 5, 5, 7.
			BigDecimal baseqty = row.getBigDecimal("baseqty");
			if (null != baseqty && baseqty.compareTo(BigDecimal.ZERO) != 0) {
				tempBaseqty = baseqty;
			}
			int baseqtyIndex = resultRowMeta.getFieldIndex("baseqty");
			// The carried value starts at zero, so rows before the group's first non-zero value
			// keep their own value, null or zero.
			if (tempBaseqty != null && tempBaseqty.compareTo(BigDecimal.ZERO) != 0) {
				srcRow[baseqtyIndex] = tempBaseqty;
			}
			
			BigDecimal actualamount = row.getBigDecimal("actualamount");
			if (null != actualamount && actualamount.compareTo(BigDecimal.ZERO) != 0) {
				tempActualamount = actualamount;
			}
			int actualamountIndex = resultRowMeta.getFieldIndex("actualamount");
			if (tempActualamount != null && tempActualamount.compareTo(BigDecimal.ZERO) != 0) {
				srcRow[actualamountIndex] = tempActualamount;
			}
			
			BigDecimal standardamount = row.getBigDecimal("standardamount");
			if (null != standardamount && standardamount.compareTo(BigDecimal.ZERO) != 0) {
				tempStandardamount = standardamount;
			}
			int standardamountIndex = resultRowMeta.getFieldIndex("standardamount");
			if (tempStandardamount != null && tempStandardamount.compareTo(BigDecimal.ZERO) != 0) {
				srcRow[standardamountIndex] = tempStandardamount;
			}
			
			dataList.add(srcRow);
		}
		return dataList.iterator();
	}

}
