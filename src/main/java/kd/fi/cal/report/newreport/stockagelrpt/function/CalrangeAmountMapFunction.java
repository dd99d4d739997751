/*
 * Sets calrangeamount to baseqty times actualprice on each row. The product keeps the full scale
 * of both factors and is not rounded here.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 计算范围内金额 = 数量 * 计算范围单价
 */
public class CalrangeAmountMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;

	public CalrangeAmountMapFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		BigDecimal baseqty = rowX.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
		BigDecimal actualprice = rowX.getBigDecimal(rowMeta.getFieldIndex("actualprice"));
		// When either factor is null, calrangeamount keeps whatever value the row already had.
		if (baseqty != null && actualprice != null) {
			rowX.set(rowMeta.getFieldIndex("calrangeamount"), baseqty.multiply(actualprice));
		}
		return rowX;
	}
}
