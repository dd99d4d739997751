/*
 * Collapses each group of estimate-summary rows into one subtotal row spanning the report's period
 * range, in the layout given by the row metadata. Identifying values (org, cost account, material,
 * shown dimensions and material-group fields) come from the first rows that carry them. Opening
 * balances come from the lowest-numbered period and closing balances from the highest, using the
 * parameter's period-number map, while in-period quantities and amounts are summed. Any column not
 * set this way gets a type default before the single row is collected.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

public class AddGroupByPeriodMapFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	/**
	 * Layout of both input and output rows; every index used in reduce is looked up in it, and
	 * getResultRowMeta returns it unchanged, so the emitted row has the same fields as the input
	 * rows.
	 */
	private RowMeta rowMeta;
	/**
	 * Supplies the shown dimension columns, the material-group switch and fields, the period id to
	 * period number map, and the start and end period numbers written into periodnumber.
	 */
	private EstimateSumRptParam rptparam;

	public AddGroupByPeriodMapFunction(RowMeta rowMeta, EstimateSumRptParam rptparam) {
		this.rowMeta = rowMeta;
		this.rptparam = rptparam;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		RowX subSumRowX = new RowX(rowMeta.getFieldCount());
		// Column index to value to copy into the subtotal row; null means not yet captured, so the
		// first row with a non-null value for that column wins.
		Map<Integer, Object> subFieldMap = new HashMap<>(16);
		// Comma-separated field names; empty pieces, such as those left by a trailing comma, are
		// skipped.
		String showKeyCols = rptparam.getShowKeyCols();
		// 展示核算维度
		for (String sumKeyField : showKeyCols.split(",")) {
			if (StringUtils.isEmpty(sumKeyField)) {
				continue;
			}
			int filedIdx = rowMeta.getFieldIndex(sumKeyField);
			subFieldMap.put(filedIdx, null);
		}
		// 展示物料组字段
		boolean isshowsubrow4MatGroup = rptparam.isIsshowsubrow4MatGroup();
		// Material-group columns are carried into the subtotal only when subtotal rows for
		// material groups are requested.
		if (isshowsubrow4MatGroup) {
			for (String mgField : rptparam.getMgFieldList()) {
				if (StringUtils.isEmpty(mgField)) {
					continue;
				}
				int filedIdx = rowMeta.getFieldIndex(mgField);
				subFieldMap.put(filedIdx, null);
			}
		}

		// 找到字段索引
		int calorgIdx = rowMeta.getFieldIndex("calorg");
		int costaccountIdx = rowMeta.getFieldIndex("costaccount");
		int materialNumIdx = rowMeta.getFieldIndex("materialnum");
		int periodIdx = rowMeta.getFieldIndex("period");
		int periodTypeIdx = rowMeta.getFieldIndex("periodtype");
		int precisionIdx = rowMeta.getFieldIndex("precision");
		int baseunitIdx = rowMeta.getFieldIndex("baseunit");
		int amtPrecisionIdx = rowMeta.getFieldIndex("amtprecision");
		int currencyIdx = rowMeta.getFieldIndex("currency");
		int beforeperiodqtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
		int beforeperiodamountIdx = rowMeta.getFieldIndex("beforeperiodamount");
		int periodinqtyIdx = rowMeta.getFieldIndex("periodinqty");
		int periodinamountIdx = rowMeta.getFieldIndex("periodinamount");
		int periodwriteoffqtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
		int periodwriteoffamountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
		int periodnotwriteoffqtyIdx = rowMeta.getFieldIndex("periodnotwriteoffqty");
		int periodnotwriteoffamountIdx = rowMeta.getFieldIndex("periodnotwriteoffamount");
		int periodendqtyIdx = rowMeta.getFieldIndex("periodendqty");
		int periodendamountIdx = rowMeta.getFieldIndex("periodendamount");
		int periodnumberIdx = rowMeta.getFieldIndex("periodnumber");
		// 设置值
		Long calorg = null;
		Long costaccount = null;
		Long period = null;
		Long periodtype = null;
		// Precisions start at 0, so the unit and currency end up from the row with the highest
		// precision; a tie keeps the earlier row.
		int precision = 0;
		int amtprecision = 0;
		Long baseunit = null;
		Long currency = null;
		BigDecimal beforeperiodqty = BigDecimal.ZERO;
		BigDecimal beforeperiodamount = BigDecimal.ZERO;
		BigDecimal periodinqty = BigDecimal.ZERO;
		BigDecimal periodinamount = BigDecimal.ZERO;
		BigDecimal periodwriteoffqty = BigDecimal.ZERO;
		BigDecimal periodwriteoffamount = BigDecimal.ZERO;
		BigDecimal periodnotwriteoffqty = BigDecimal.ZERO;
		BigDecimal periodnotwriteoffamount = BigDecimal.ZERO;
		BigDecimal periodendqty = BigDecimal.ZERO;
		BigDecimal periodendamount = BigDecimal.ZERO;
		// 专记录当前所有期间对应的最小-最大期间号
		int curBeginperiodnumber = 0;
		int curEndperiodnumber = 0;

        String materialnum = null;

		Iterator<RowX> iterator = iterable.iterator();
		while (iterator.hasNext()) {
			RowX rowX = iterator.next();
			if (calorg == null) {
				calorg = rowX.getLong(calorgIdx);
			}
			if (costaccount == null) {
				costaccount = rowX.getLong(costaccountIdx);
			}

            if(materialnum == null){
                materialnum = rowX.getString(materialNumIdx);
            }

			// 默认起始期间，如果是多期间的值后续循环中改变
			Map<Long, Integer> periodNumberMap = rptparam.getPeriodNumberMap();
			// 起始期间
			if (period == null) {
				period = rowX.getLong(periodIdx);
				Integer beginPeriodNumber = periodNumberMap == null ? null : periodNumberMap.get(period);
				if (beginPeriodNumber != null) {
					curBeginperiodnumber = beginPeriodNumber;
				}
				beforeperiodqty = rowX.getBigDecimal(beforeperiodqtyIdx);
				beforeperiodamount = rowX.getBigDecimal(beforeperiodamountIdx);
			}
			if (periodtype == null) {
				periodtype = rowX.getLong(periodTypeIdx);
			}
			// 找到基本单位
			if (rowX.getInteger(precisionIdx) == 0) {
				baseunit = rowX.getLong(baseunitIdx);
			}
			if (rowX.getInteger(precisionIdx) > precision) {
				precision = rowX.getInteger(precisionIdx);
				baseunit = rowX.getLong(baseunitIdx);
			}
			// 金额精度
			if (rowX.getInteger(amtPrecisionIdx) > amtprecision) {
				amtprecision = rowX.getInteger(amtPrecisionIdx);
				currency = rowX.getLong(currencyIdx);
			}
			// 设置核算维度值
			for (Map.Entry<Integer, Object> entry : subFieldMap.entrySet()) {
				Integer subFieldIdx = entry.getKey();
				Object field = entry.getValue();
				if (field == null) {
					subFieldMap.put(subFieldIdx, rowX.get(subFieldIdx));
				}
			}
			// 获取期间号最小的期初，期间号最大的期末
			if (periodNumberMap != null && periodNumberMap.size() > 0) {
				period = rowX.getLong(periodIdx);
				Integer periodNumber = periodNumberMap.get(period);
				if (periodNumber != null) {
					// a.期初
					if ((curBeginperiodnumber > periodNumber)) {
						curBeginperiodnumber = periodNumber;
						// 期初库存数量
						beforeperiodqty = rowX.getBigDecimal(beforeperiodqtyIdx);
						// 期初库存金额
						beforeperiodamount = rowX.getBigDecimal(beforeperiodamountIdx);
					}
					// b.期末
					if (periodNumber > curEndperiodnumber) {
						curEndperiodnumber = periodNumber;
						// 期未库存数量
						periodendqty = rowX.getBigDecimal(periodendqtyIdx);
						// 期未库存金额
						periodendamount = rowX.getBigDecimal(periodendamountIdx);
					}
				}
			}

			// Flow quantities and amounts are summed over every row of the group, whatever its
			// period.
			periodinqty = periodinqty.add(rowX.getBigDecimal(periodinqtyIdx));// 本期入库数量
			periodinamount = periodinamount.add(rowX.getBigDecimal(periodinamountIdx)); // 本期入库金额
			periodwriteoffqty = periodwriteoffqty.add(rowX.getBigDecimal(periodwriteoffqtyIdx)); // 本期已核销数量
			periodwriteoffamount = periodwriteoffamount.add(rowX.getBigDecimal(periodwriteoffamountIdx)); // 本期已核销金额
			periodnotwriteoffqty = periodnotwriteoffqty.add(rowX.getBigDecimal(periodnotwriteoffqtyIdx)); // 本期未核销数量
			periodnotwriteoffamount = periodnotwriteoffamount.add(rowX.getBigDecimal(periodnotwriteoffamountIdx)); // 本期未核销金额
		}
		// 添加所有的维度字段
		for (Map.Entry<Integer, Object> entry : subFieldMap.entrySet()) {
			Integer subFieldIdx = entry.getKey();
			Object field = entry.getValue();
			subSumRowX.set(subFieldIdx, field);
		}
		subSumRowX.set(calorgIdx, calorg);
		subSumRowX.set(costaccountIdx, costaccount);
        subSumRowX.set(materialNumIdx, materialnum);
		subSumRowX.set(periodIdx, period);
		subSumRowX.set(periodTypeIdx, periodtype);
		subSumRowX.set(precisionIdx, precision);
		subSumRowX.set(baseunitIdx, baseunit);
		subSumRowX.set(amtPrecisionIdx, amtprecision);
		subSumRowX.set(currencyIdx, currency);
		subSumRowX.set(beforeperiodqtyIdx, beforeperiodqty);
		subSumRowX.set(beforeperiodamountIdx, beforeperiodamount);
		subSumRowX.set(periodinqtyIdx, periodinqty);
		subSumRowX.set(periodinamountIdx, periodinamount);
		subSumRowX.set(periodwriteoffqtyIdx, periodwriteoffqty);
		subSumRowX.set(periodwriteoffamountIdx, periodwriteoffamount);
		subSumRowX.set(periodnotwriteoffqtyIdx, periodnotwriteoffqty);
		subSumRowX.set(periodnotwriteoffamountIdx, periodnotwriteoffamount);
		subSumRowX.set(periodendqtyIdx, periodendqty);
		subSumRowX.set(periodendamountIdx, periodendamount);
		// The period label comes from the report parameters rather than from the rows; for
		// example, start 3 and end 5 give "3-5".
		int startPeriodNumber = rptparam.getStartPeriodNumber();
		int endPeriodNumber = rptparam.getEndPeriodNumber();
		String periodnumber = startPeriodNumber + "-" + endPeriodNumber;
		subSumRowX.set(periodnumberIdx, periodnumber);
		// Indexes already filled above; every other column gets a default in the next loop so no
		// cell of the subtotal row is left unset.
		Set<Integer> existFieldIdSet = new HashSet<>(16);
		existFieldIdSet.add(calorgIdx);
		existFieldIdSet.add(costaccountIdx);
		existFieldIdSet.add(materialNumIdx);
		existFieldIdSet.add(periodIdx);
		existFieldIdSet.add(periodTypeIdx);
		existFieldIdSet.add(precisionIdx);
		existFieldIdSet.add(baseunitIdx);
		existFieldIdSet.add(amtPrecisionIdx);
		existFieldIdSet.add(currencyIdx);
		existFieldIdSet.add(beforeperiodqtyIdx);
		existFieldIdSet.add(beforeperiodamountIdx);
		existFieldIdSet.add(periodinqtyIdx);
		existFieldIdSet.add(periodinamountIdx);
		existFieldIdSet.add(periodwriteoffqtyIdx);
		existFieldIdSet.add(periodwriteoffamountIdx);
		existFieldIdSet.add(periodnotwriteoffqtyIdx);
		existFieldIdSet.add(periodnotwriteoffamountIdx);
		existFieldIdSet.add(periodendqtyIdx);
		existFieldIdSet.add(periodendamountIdx);
		existFieldIdSet.add(periodnumberIdx);
		existFieldIdSet.addAll(subFieldMap.keySet());
		// 设置其余字段默认值
		for (int fieldIdx = 0; fieldIdx < rowMeta.getFieldCount(); fieldIdx++) {
			if (!existFieldIdSet.contains(fieldIdx)) {
				DataType fieldtype = rowMeta.getField(fieldIdx).getDataType();
				if (fieldtype instanceof StringType) {
					subSumRowX.set(fieldIdx, "");
				} else if (fieldtype instanceof IntegerType) {
					subSumRowX.set(fieldIdx, 0);
				} else if (fieldtype instanceof LongType) {
					subSumRowX.set(fieldIdx, 0L);
				} else if (fieldtype instanceof BigDecimalType) {
					subSumRowX.set(fieldIdx, BigDecimal.ZERO);
				} else {
					subSumRowX.set(fieldIdx, null);
				}
			}
		}
		// One row is emitted per call; with no input rows the identifiers stay null and the
		// amounts zero.
		collector.collect(subSumRowX);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

}
