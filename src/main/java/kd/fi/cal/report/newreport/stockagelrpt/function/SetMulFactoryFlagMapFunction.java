/*
 * Writes 1 or 0 into multifactoryaccount for each row, according to the Boolean stored for the
 * row's calorg in the map taken from the report parameters at construction.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 设置多工厂按工厂核算标志
 */
public class SetMulFactoryFlagMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	private Map<Long, Boolean> multifactoryaccountmap;


	@SdkDeprecated
    public SetMulFactoryFlagMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this.rowMeta = rowMeta;
		this.multifactoryaccountmap = reportParam.getMultifactoryaccountmap();
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {

		int calorgIndex = rowMeta.getFieldIndex("calorg");
		Long calorgId = rowX.getLong(calorgIndex);
		// Every calorg in the data must be a key of the map; a missing key returns null, and
		// unboxing it throws NullPointerException.
		boolean multifactoryaccount = multifactoryaccountmap.get(calorgId).booleanValue();
		int multifactoryaccountIndex = rowMeta.getFieldIndex("multifactoryaccount");
		if (multifactoryaccount) {
			rowX.set(multifactoryaccountIndex, 1);
		} else {
			rowX.set(multifactoryaccountIndex, 0);
		}
		return rowX;
	}

}
