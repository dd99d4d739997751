/*
 * Copies each row's costelement and costsubelement values into the costelement_order and
 * costsubelement_order columns and leaves the row meta unchanged; all four fields must exist in
 * the given row meta.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CostElementMapFunc extends MapFunction {
	
	private RowMeta rowMeta;
	
	public CostElementMapFunc(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		Object costelement = rowX.get(rowMeta.getFieldIndex("costelement"));
		Object costsubelement = rowX.get(rowMeta.getFieldIndex("costsubelement"));
		rowX.set(rowMeta.getFieldIndex("costelement_order"), costelement);
		rowX.set(rowMeta.getFieldIndex("costsubelement_order"), costsubelement);
		return rowX;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

}
