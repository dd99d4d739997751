/*
 * Turns a source row into an opening-balance inbound row. It relabels the row as
 * cal_costrecord_begin_in, moves its quantity and cost into the inbound backup fields as negative
 * values, and negates any extra quantity and amount backup fields passed in. The constructor
 * prepares that extra key set once. map then rewrites each row in place and keeps the row meta
 * unchanged.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class BeginInObjectNameMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	// 本期入库相关临时字段,用于期初入库字段取反
	private Set<String> periodInQtyBakPeriodInAmountBakSet;

	public BeginInObjectNameMapFunction(RowMeta rowMeta, Set<String> periodInQtyBakPeriodInAmountBakSet) {
		this.rowMeta = rowMeta;
		// The two fixed backup fields are removed because map already writes them as negatives;
		// negating them again in the loop would flip them back to positive.
		Set<String> fixedBakFields = new HashSet<>(Arrays.asList("periodinqtybak", "periodinamountbak"));
		this.periodInQtyBakPeriodInAmountBakSet = periodInQtyBakPeriodInAmountBakSet == null ? null
				: periodInQtyBakPeriodInAmountBakSet.stream().filter(k -> !fixedBakFields.contains(k))
						.collect(Collectors.toSet());
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		// 期初单据类型
		int bizentityobjectIndex = rowMeta.getFieldIndex("bizentityobject");
		rowX.set(bizentityobjectIndex, "cal_costrecord_begin_in");
		// 当月入库数量上期期末数量取反
		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
		if (null == baseqty) {
			baseqty = BigDecimal.ZERO;
		}
		// The original value was read above, so zeroing it here does not lose it; e.g. baseqty 5
		// and actualcost 100 end as 0 and 0, with periodinqtybak -5 and periodinamountbak -100.
		rowX.set(baseqtyIndex, BigDecimal.ZERO);
		// 当月本期入库金额上期期末金额取反
		int actualcostIndex = rowMeta.getFieldIndex("actualcost");
		BigDecimal actualcost = rowX.getBigDecimal(actualcostIndex);
		if (null == actualcost) {
			actualcost = BigDecimal.ZERO;
		}
		rowX.set(actualcostIndex, BigDecimal.ZERO);
		// 期初月份
		int monthIndex = rowMeta.getFieldIndex("month");
		int periodIndex = rowMeta.getFieldIndex("period");
		// month is filled from the period column, so period must be non-null here, since it is
		// read into an int.
		int month = rowX.getInteger(periodIndex);
		rowX.set(monthIndex, month);
		// 期初单据单据分录id
		int entryidIndex = rowMeta.getFieldIndex("entryid");
		rowX.set(entryidIndex, null);
		// 期初入库单位成本
		int unitactualcostIndex = rowMeta.getFieldIndex("unitactualcost");
		rowX.set(unitactualcostIndex, BigDecimal.ZERO);

		// 期初入库成本/数量设置为入库的负数
		int periodbeginactualcostIndex = rowMeta.getFieldIndex("periodinamountbak");
		int periodbeginqtyIndex = rowMeta.getFieldIndex("periodinqtybak");
		// 期初的入库成本和入库数量设置为入库项里对应数据的负数
		rowX.set(periodbeginactualcostIndex, actualcost.negate());
		rowX.set(periodbeginqtyIndex, baseqty.negate());

		// 处理非固定的单据类型的期初 = - 入库
		if (periodInQtyBakPeriodInAmountBakSet != null) {
			for (String bakKey : periodInQtyBakPeriodInAmountBakSet) {
				// 价格字段不取反，直接跳过
				if (bakKey.contains("price")) {
					continue;
				}
				// The index is checked for a negative value so that keys missing from the row meta
				// are skipped; only keys containing qty or amount are negated.
				int fieldIndex = rowMeta.getFieldIndex(bakKey, false);
				if (fieldIndex >= 0 && (bakKey.contains("qty") || bakKey.contains("amount"))) {
					rowX.set(fieldIndex, rowX.getBigDecimal(fieldIndex).negate());
				}
			}
		}

		return rowX;
	}

}
