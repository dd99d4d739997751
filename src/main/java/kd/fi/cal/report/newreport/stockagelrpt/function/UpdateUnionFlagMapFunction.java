/*
 * Writes the constructor's constant into the unionflag column of every row. This lets rows from
 * different source datasets be told apart after they are merged.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 给数据打上数据来源标志：0 单据明细，2 金额重算数据，3 上次展示数据
 */
public class UpdateUnionFlagMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	/**
	 * The value stored in unionflag on every row this instance maps.
	 */
	private int unionflagNum;

	public UpdateUnionFlagMapFunction(RowMeta rowMeta, int unionflagNum) {
		this.rowMeta = rowMeta;
		this.unionflagNum = unionflagNum;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		rowX.set(rowMeta.getFieldIndex("unionflag"), unionflagNum);
		return rowX;
	}
}
