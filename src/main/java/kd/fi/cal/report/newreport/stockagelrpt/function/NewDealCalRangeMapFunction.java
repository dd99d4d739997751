/*
 * Rebuilds a row's calculation-range keys. A missing or zero dividebasis is replaced by the cost
 * account's basis, or by 0 when that has none. dividebasisvalue becomes the underscore-joined
 * values of the fields configured for that basis. caldimensionvalue becomes calorg, costaccount
 * and material followed by the values of the fields configured for the row's caldimension. The
 * three lookup maps are taken from the report parameter when the function is built.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 重新构造计算范围：没有计价依据的行取成本账簿的计价依据，计价依据值和核算维度值取行上对应维度字段的值，
 * 核算维度值以核算组织、成本账簿、物料开头
 */
public class NewDealCalRangeMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	/**
	 * Maps a dividebasis id to a comma-separated list of row field names.
	 */
	private Map<Long, String> dividebasisMap;
	/**
	 * Maps a caldimension id to a comma-separated list of row field names.
	 */
	private Map<Long, String> caldimensionMap;
	private Map<Long, Long> costAccountDividebasisMap;

	public NewDealCalRangeMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this.rowMeta = rowMeta;
		this.dividebasisMap = reportParam.getDividebasisMap();
		this.caldimensionMap = reportParam.getCaldimensionMap();
		this.costAccountDividebasisMap = reportParam.getCostAccountDividebasisMap();
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		int dividebasisIndex = rowMeta.getFieldIndex("dividebasis");
		Long dividebasis = rowX.getLong(dividebasisIndex);
		if (dividebasis == null || dividebasis == 0L) {
			dividebasis = costAccountDividebasisMap.get(rowX.getLong(rowMeta.getFieldIndex("costaccount")));
			// When the cost account has no mapping, the column is set to 0 but the local
			// dividebasis stays null, so the next lookup uses a null key.
			rowX.set(dividebasisIndex, dividebasis == null ? 0L : dividebasis);
		}
		// Example: if the basis maps to "warehouse,location" with values 11 and 22,
		// dividebasisvalue becomes 11_22. With no configured fields it becomes an empty string.
		rowX.set(rowMeta.getFieldIndex("dividebasisvalue"), values(rowX, dividebasisMap.get(dividebasis), new StringJoiner("_")));
		// The three leading parts go through String.valueOf, so a null becomes the text null, and
		// the key always has at least three parts.
		StringJoiner caldimensionvalue = new StringJoiner("_");
		caldimensionvalue.add(String.valueOf(rowX.get(rowMeta.getFieldIndex("calorg"))));
		caldimensionvalue.add(String.valueOf(rowX.get(rowMeta.getFieldIndex("costaccount"))));
		caldimensionvalue.add(String.valueOf(rowX.get(rowMeta.getFieldIndex("material"))));
		rowX.set(rowMeta.getFieldIndex("caldimensionvalue"),
				values(rowX, caldimensionMap.get(rowX.getLong(rowMeta.getFieldIndex("caldimension"))), caldimensionvalue));
		return rowX;
	}

	/**
	 * Splits the list on commas, trims each name and skips names missing from rowMeta. It appends
	 * to the given joiner, so the three caldimension prefixes stay first, and a null list returns
	 * the joiner's current text.
	 */
	private String values(RowX rowX, String fields, StringJoiner joiner) {
		if (fields != null) {
			for (String field : fields.split(",")) {
				int index = rowMeta.getFieldIndex(field.trim(), false);
				if (index >= 0) {
					joiner.add(String.valueOf(rowX.get(index)));
				}
			}
		}
		return joiner.toString();
	}
}
