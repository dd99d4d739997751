/*
 * Rewrites each row of an estimate block and tags it with the block flag the function was built
 * with, keeping the row layout unchanged. For the three estimate flags, the actual amount is moved
 * into the period-in amount and then zeroed. For the opening-estimate flag, the period is also set
 * to the report's start period.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

public class PeriodEstimateMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	private EstimateSumRptParam reportParam;
	private String blockFlag;

	public PeriodEstimateMapFunction(RowMeta rowMeta, EstimateSumRptParam reportParam, String blockFlag) {
		this.rowMeta = rowMeta;
		this.reportParam = reportParam;
		this.blockFlag = blockFlag;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		int actualAmountIdx = rowMeta.getFieldIndex("actualamount");// 实际暂估金额
		int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");// 期间入库金额
		int periodIdx = rowMeta.getFieldIndex("period");// 期间
		int blockFlagIdx = rowMeta.getFieldIndex("blockflag");// blockFlag标记
		// 本期暂估，期初暂估--------------
		if ("estimate_in_current".equals(this.blockFlag) || "estimate_in_before".equals(this.blockFlag) || "estimate_before".equals(this.blockFlag)) {
			rowX.set(periodInAmountIdx, rowX.getBigDecimal(actualAmountIdx));
			rowX.set(actualAmountIdx, BigDecimal.ZERO);
		}
		// The flag is written for every flag value, including ones the branch above does not
		// handle.
		rowX.set(blockFlagIdx, this.blockFlag);
		// 期初暂估，期间=参数的期初
		if ("estimate_before".equals(this.blockFlag)) {
	        rowX.set(periodIdx, reportParam.getStartPeriodId());
		}
		return rowX;
	}

}
