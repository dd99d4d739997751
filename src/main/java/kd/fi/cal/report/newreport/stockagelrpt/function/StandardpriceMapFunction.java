/*
 * Sets standardamount to standardbaseqty times standardprice for rows whose calorg is not marked
 * true in containDiffermap; rows whose calorg maps to true are returned unchanged.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 计算标准成本金额
 */
public class StandardpriceMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	private Map<Long, Boolean> containDiffermap;

	@SdkDeprecated
    public StandardpriceMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this.rowMeta = rowMeta;
		this.containDiffermap = reportParam.getContainDiffermap();
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {

		int calorgIndex = rowMeta.getFieldIndex("calorg");
		Long calorgId = rowX.getLong(calorgIndex);

		boolean isContainDiffer = false;
		
		// A calorg absent from the map counts as false, so its rows are computed too.
		if (containDiffermap.containsKey(calorgId)) {
			isContainDiffer = containDiffermap.get(calorgId).booleanValue();
		}

		if (!isContainDiffer) {
			int standardamountIndex = rowMeta.getFieldIndex("standardamount");
			int standardbaseqtyIndex = rowMeta.getFieldIndex("standardbaseqty");
			BigDecimal standardbaseqty = rowX.getBigDecimal(standardbaseqtyIndex);
			
			int standardpriceIndex = rowMeta.getFieldIndex("standardprice");
			BigDecimal standardprice = rowX.getBigDecimal(standardpriceIndex);
			
			// If either operand is null the amount is zero; for example 4 units at price 2.5 give
			// 10.0.
			if (standardbaseqty != null && standardprice != null) {
				rowX.set(standardamountIndex, standardbaseqty.multiply(standardprice));
			} else {
				rowX.set(standardamountIndex, BigDecimal.ZERO);
			}
		}

		return rowX;
	}

}
