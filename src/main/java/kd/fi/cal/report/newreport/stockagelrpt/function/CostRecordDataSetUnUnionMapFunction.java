/*
 * Maps each cost-record row into the same layout, turning outbound quantities negative and filling
 * in the row's currency and amount precision. map copies every field by name and passes the new
 * row to StockAgeReportUtil.setDataSetNoUpdateCalFields. It then overwrites baseqty, currency and
 * amtprecision, and the currency chosen in that step also decides the precision.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

public class CostRecordDataSetUnUnionMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	private Map<Long, Long> costAccountCurrencyMap;

	/**
	 * 参数默认 币别
	 */
	private Long paramCurrencyId;
	/**
	 * 币别 -> 金额精度
	 */
	private Map<Long, Integer> currencyAmtprecisionMap;
	/**
	 * 参数默认 金额精度
	 */
	private Integer paramAmtprecision;

	public CostRecordDataSetUnUnionMapFunction(RowMeta rowMeta, Map<Long, Long> costAccountCurrencyMap, Long paramCurrencyId,
			Map<Long, Integer> currencyAmtprecisionMap, Integer paramAmtprecision) {
		this.rowMeta = rowMeta;
		this.costAccountCurrencyMap = costAccountCurrencyMap;
		this.paramCurrencyId = paramCurrencyId;
		this.currencyAmtprecisionMap = currencyAmtprecisionMap;
		this.paramAmtprecision = paramAmtprecision;

	}

	/**
	 * The output layout is the input layout, so the indices taken from rowMeta below also address
	 * newRow.
	 */
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	public Object[] map(Row row) {

		RowMeta resultRowMeta = getResultRowMeta();
		Object[] newRow = new Object[resultRowMeta.getFieldCount()];

		// 给行赋值
		for (String fieldName : rowMeta.getFieldNames()) {
			int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
			newRow[fieldIndex] = row.get(fieldName);
		}

		StockAgeReportUtil.setDataSetNoUpdateCalFields(resultRowMeta, row, newRow);

		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		int calbilltypeIndex = rowMeta.getFieldIndex("calbilltype");
		String calbilltype = row.getString(calbilltypeIndex);
		// 数量 出库逻辑
		if (!"IN".equals(calbilltype)) {
			BigDecimal baseqty = row.getBigDecimal(baseqtyIndex);
			if (null == baseqty) {
				newRow[baseqtyIndex] = BigDecimal.ZERO;
			} else {
				// 出库数量取反
				newRow[baseqtyIndex] = baseqty.negate();
			}
		}

		// 币别
		int costaccountIndex = rowMeta.getFieldIndex("costaccount");
		Long costaccountId = row.getLong(costaccountIndex);
		Long currencyId = costAccountCurrencyMap.get(costaccountId);
		int currencyIndex = rowMeta.getFieldIndex("currency");
		// A cost account missing from costAccountCurrencyMap falls back to paramCurrencyId, and
		// that fallback id is the one the precision lookup below uses.
		if (currencyId != null) {
			newRow[currencyIndex] = currencyId;
		} else {
			currencyId = paramCurrencyId;
			newRow[currencyIndex] = currencyId;
		}
		// 金额精度
		int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
		Integer amtprecision = currencyAmtprecisionMap.get(currencyId);
		// Precision is keyed by the resolved currency: an unmapped account gets paramCurrencyId,
		// then that currency's precision if the map has it, else paramAmtprecision.
		if (amtprecision != null) {
			newRow[amtprecisionIndex] = amtprecision;
		} else {
			amtprecision = paramAmtprecision;
			newRow[amtprecisionIndex] = amtprecision;
		}

		return newRow;
	}

}
