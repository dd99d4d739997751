/*
 * Prepares document-detail rows in three steps. StockAgeReportUtil.setNoUpdateCalFields runs on
 * the row first. Then baseqty is negated for every row that is not an IN row. Finally currency and
 * amtprecision are filled from lookup maps. The static setCurrency is also called by
 * CostRecordFieldUnionMapFunction and LastShowQtyAmountMapFunction, so rows from all three sources
 * resolve currency and precision the same way.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * 单据明细（入库、退货）：出库数量取反，币别取成本账簿本位币，金额精度取币别精度
 */
public class CostRecordFieldUnUnionMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	/**
	 * Maps a costaccount id to its currency id, read in setCurrency.
	 */
	private Map<Long, Long> costAccountCurrencyMap;
	/**
	 * Maps a currency id to its amount precision.
	 */
	private Map<Long, Integer> currencyAmtprecisionMap;
	/**
	 * Currency used when a row's cost account has no entry in costAccountCurrencyMap.
	 */
	private Long paramCurrencyId;
	/**
	 * Precision used when the chosen currency has no entry. It may be null, which later rounding
	 * treats as 2.
	 */
	private Integer paramAmtprecision;

	public CostRecordFieldUnUnionMapFunction(RowMeta rowMeta, Map<Long, Long> costAccountCurrencyMap,
			Map<Long, Integer> currencyAmtprecisionMap, Long paramCurrencyId, Integer paramAmtprecision) {
		this.rowMeta = rowMeta;
		this.costAccountCurrencyMap = costAccountCurrencyMap;
		this.currencyAmtprecisionMap = currencyAmtprecisionMap;
		this.paramCurrencyId = paramCurrencyId;
		this.paramAmtprecision = paramAmtprecision;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		StockAgeReportUtil.setNoUpdateCalFields(rowMeta, rowX);
		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		// 数量 出库逻辑
		if (!"IN".equals(rowX.getString(rowMeta.getFieldIndex("calbilltype")))) {
			// A calbilltype of null or any value other than IN counts as outbound. A null quantity
			// becomes zero only on this branch, so an IN row with a null quantity keeps null.
			BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
			rowX.set(baseqtyIndex, baseqty == null ? BigDecimal.ZERO : baseqty.negate());
		}
		setCurrency(rowMeta, rowX, costAccountCurrencyMap, currencyAmtprecisionMap, paramCurrencyId, paramAmtprecision);
		return rowX;
	}

	/**
	 * 币别取成本账簿的本位币，没有时取参数币别；金额精度按币别取，没有时取参数精度
	 */
	static void setCurrency(RowMeta rowMeta, RowX rowX, Map<Long, Long> costAccountCurrencyMap,
			Map<Long, Integer> currencyAmtprecisionMap, Long paramCurrencyId, Integer paramAmtprecision) {
		// The precision lookup uses whichever currency was chosen, including the fallback. For
		// example, a cost account missing from the map takes paramCurrencyId, and its precision is
		// looked up under that id.
		Long currencyId = costAccountCurrencyMap.get(rowX.getLong(rowMeta.getFieldIndex("costaccount")));
		if (currencyId == null) {
			currencyId = paramCurrencyId;
		}
		rowX.set(rowMeta.getFieldIndex("currency"), currencyId);
		Integer amtprecision = currencyAmtprecisionMap.get(currencyId);
		rowX.set(rowMeta.getFieldIndex("amtprecision"), amtprecision != null ? amtprecision : paramAmtprecision);
	}
}
