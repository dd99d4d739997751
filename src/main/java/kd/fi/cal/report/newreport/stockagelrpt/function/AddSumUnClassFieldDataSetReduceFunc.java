/*
 * Turns each group of stock-age detail rows into the same rows followed by one total row. Each
 * input row is copied by field name into a wider layout from getResultRowMeta, which adds the
 * columns orderinex and linetype; detail rows get "0" in both. While copying, the quantity and
 * amount are summed, and so are the per-interval range values when age groups are shown. After the
 * last row, one row is built with those totals, the label sumString in materialnumber, placeholder
 * values in the dimension columns, and "1" in orderinex and linetype.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * 为每组数据在明细行之后新增一行合计
 */
public class AddSumUnClassFieldDataSetReduceFunc extends ReduceGroupFunction {
	private static final long serialVersionUID = 1L;
	/**
	 * Layout of the incoming rows; reduce reads values by these names, and getResultRowMeta
	 * appends two columns to it.
	 */
	private RowMeta rowMeta;
	private StockAgeReportBplatParam reportParam;
	/**
	 * Label written into materialnumber of the total row, so the total row shows this text instead
	 * of a material code.
	 */
	private String sumString;
	/**
	 * Read once from reportParam. It chooses whether baseqty/amount plus the
	 * rangeNqty/rangeNamount columns are totalled, or interrangeqty/interrangeamount only.
	 */
	private boolean showAgeGroup;

	public AddSumUnClassFieldDataSetReduceFunc(RowMeta rowMeta, StockAgeReportBplatParam reportParam, String sumString) {
		this.rowMeta = rowMeta;
		this.reportParam = reportParam;
		this.sumString = sumString;
		this.showAgeGroup = reportParam.isShowAgeGroup();
	}

	@Override
	public Iterator<Object[]> reduce(Iterator<Row> iter) {
		List<Object[]> dataList = new ArrayList<>(16);
		// Built again on each reduce call; detail rows and the total row share this layout, so
		// their lengths always match.
		RowMeta resultRowMeta = getResultRowMeta();
		// 会计主体

		Long costaccount = 0L;
		// 管理组织
		Long calorg = 0L;
		// costaccount, calorg and currency are overwritten by every row, so the total row carries
		// the values of the last row in the group; an empty group leaves them at 0L.
		Long currency = 0L;
		// 基本单位数量合计值
		BigDecimal toatalbaseqty = BigDecimal.ZERO;

		// 金额合计
		BigDecimal toatalamount = BigDecimal.ZERO;

		// 放置各区间的合计值
		Map<String, BigDecimal> qtyAmountMap = new HashMap<>(16);

		while (iter.hasNext()) {
			Row row = iter.next();

			Object[] srcRow = new Object[resultRowMeta.getFieldCount()];

			for (String fieldName : rowMeta.getFieldNames()) {
				// 必须找到字段的名称，不能将原始行带过去，因为可能存在动态列
				int fieldIndex = resultRowMeta.getFieldIndex(fieldName);

				srcRow[fieldIndex] = row.get(fieldName);
			}
			// 明细行的排序字段和行类型
			int orderinexIndex = resultRowMeta.getFieldIndex("orderinex");
			// Detail rows are marked "0" in both added columns; the total row uses "1", which is
			// how the two kinds of line are told apart downstream.
			srcRow[orderinexIndex] = "0";
			
			int linetypeIndex = resultRowMeta.getFieldIndex("linetype");
			srcRow[linetypeIndex] = "0";

			// 取出会计主体
			costaccount = row.getLong("costaccount");
			// 管理组织
			calorg = row.getLong("calorg");
			BigDecimal baseqty = BigDecimal.ZERO;
			BigDecimal amount = BigDecimal.ZERO;

			// 合计
			if (showAgeGroup) {
				// Example: two rows with baseqty 5 and 3 give toatalbaseqty 8. These two reads are
				// not null-checked, unlike the range values below.
				baseqty = row.getBigDecimal("baseqty");
				amount = row.getBigDecimal("amount");
			} else {
				baseqty = row.getBigDecimal("interrangeqty");
				amount = row.getBigDecimal("interrangeamount");
			}

			// 基本单位数量合计值
			toatalbaseqty = toatalbaseqty.add(baseqty);

			// 金额合计值
			toatalamount = toatalamount.add(amount);

			// 币别
			currency = row.getLong("currency");

			if (showAgeGroup) {
				// 处理分段数据的合计值
				String[] intervalDays = reportParam.getIntervalDays();
				// With three intervals, i runs 0..2 and the map gains the six keys range0qty,
				// range0amount … range2amount, each holding a running sum.
				for (int i = 0; i < intervalDays.length; i++) {
					String prefixField = "range" + i;

					// 数量
					String qtyField = prefixField + "qty";
					BigDecimal qtyFieldnumber = row.getBigDecimal(qtyField);
					if (null == qtyFieldnumber) {
						qtyFieldnumber = BigDecimal.ZERO;
					}

					// 看看Map中是否有对应的值
					BigDecimal mapqty = qtyAmountMap.get(qtyField);
					// The first row seeds the map entry; later rows add to it. A null range value
					// counts as zero.
					if (null == mapqty) {
						mapqty = qtyFieldnumber;
						qtyAmountMap.put(qtyField, mapqty);
					} else {
						mapqty = mapqty.add(qtyFieldnumber);
						qtyAmountMap.put(qtyField, mapqty);
					}

					String amountField = prefixField + "amount";
					BigDecimal amountFieldNumber = row.getBigDecimal(amountField);
					if (null == amountFieldNumber) {
						amountFieldNumber = BigDecimal.ZERO;
					}

					// 看看Map中是否有对应的值
					BigDecimal mapamount = qtyAmountMap.get(amountField);
					if (null == mapamount) {
						mapamount = amountFieldNumber;
						qtyAmountMap.put(amountField, mapamount);
					} else {
						mapamount = mapamount.add(amountFieldNumber);
						qtyAmountMap.put(amountField, mapamount);
					}
				}
			}

			dataList.add(srcRow);

		}

		// Unset slots stay null unless a later step fills them.
		Object[] newRow = new Object[resultRowMeta.getFieldCount()];

		Set<String> showKeyCols = reportParam.getShowKeyColsSet();

		Set<String> showSumRowKeyCols = new HashSet<>(16);

		// Works on a copy so that the removals below do not change the set held by reportParam. A
		// column removed here has already been given its value, and the generic loop further down
		// will not overwrite it.
		showSumRowKeyCols.addAll(showKeyCols);

		// 设置会计主体、管理组织
		int costaccountIndex = resultRowMeta.getFieldIndex("costaccount");
		newRow[costaccountIndex] = costaccount;
		int calorgIndex = resultRowMeta.getFieldIndex("calorg");
		newRow[calorgIndex] = calorg;

		showSumRowKeyCols.remove("costaccount");
		showSumRowKeyCols.remove("calorg");

		int materialIndex = resultRowMeta.getFieldIndex("material");
		newRow[materialIndex] = 0L;
		showSumRowKeyCols.remove("material");
		int materialnumberIndex = resultRowMeta.getFieldIndex("materialnumber");
		newRow[materialnumberIndex] = sumString;
		showSumRowKeyCols.remove("materialnumber");

		int baseunitIndex = resultRowMeta.getFieldIndex("baseunit");
		newRow[baseunitIndex] = 0L;
		showSumRowKeyCols.remove("baseunit");

		// The owner and ownertype columns are only filled when owner is a shown key.
		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "owner")) {
			int ownerIndex = resultRowMeta.getFieldIndex("owner");
			newRow[ownerIndex] = 0L;
			showSumRowKeyCols.remove("owner");
			int ownertypeIndex = resultRowMeta.getFieldIndex("ownertype");
			newRow[ownertypeIndex] = " ";
			showSumRowKeyCols.remove("ownertype");
		}

		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")) {
			int storageorgIndex = resultRowMeta.getFieldIndex("storageorg");
			newRow[storageorgIndex] = 0L;
			showSumRowKeyCols.remove("storageorg");
		}
		// Each finer level also blanks the coarser levels above it that are not shown keys
		// themselves. Those that are shown keys were already set by their own block, and the
		// nested conditions skip them.
		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")) {
				int storageorgIndex = resultRowMeta.getFieldIndex("storageorg");
				newRow[storageorgIndex] = 0L;
				showSumRowKeyCols.remove("storageorg");
			}
			int groupIndex = resultRowMeta.getFieldIndex("group");
			newRow[groupIndex] = 0L;
			showSumRowKeyCols.remove("group");
		}
		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
			// 带出库存组织、仓管员
			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
					&& !StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
				int storageorgIndex = resultRowMeta.getFieldIndex("storageorg");
				newRow[storageorgIndex] = 0L;
				showSumRowKeyCols.remove("storageorg");
			}
			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
				int groupIndex = resultRowMeta.getFieldIndex("group");
				newRow[groupIndex] = 0L;
				showSumRowKeyCols.remove("group");
			}
			int warehouseIndex = resultRowMeta.getFieldIndex("warehouse");
			newRow[warehouseIndex] = 0L;
			showSumRowKeyCols.remove("warehouse");
		}

		// Example: with only location shown, storageorg, group and warehouse are all set to 0L
		// here. With warehouse also shown, the warehouse block has already set all three.
		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "location")) {
			// 带出库存组织、仓管员、仓库
			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
					&& !StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
					&& !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
				int storageorgIndex = resultRowMeta.getFieldIndex("storageorg");
				newRow[storageorgIndex] = 0L;
				showSumRowKeyCols.remove("storageorg");
			}
			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
					&& !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
				int groupIndex = resultRowMeta.getFieldIndex("group");
				newRow[groupIndex] = 0L;
				showSumRowKeyCols.remove("group");
			}

			if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
				int warehouseIndex = resultRowMeta.getFieldIndex("warehouse");
				newRow[warehouseIndex] = 0L;
				showSumRowKeyCols.remove("warehouse");
			}

			int locationIndex = resultRowMeta.getFieldIndex("location");
			newRow[locationIndex] = 0L;
			showSumRowKeyCols.remove("location");
		}

		if (StockAgeReportUtil.hasGroupByName(showKeyCols, "assist")) {
			int assistIndex = resultRowMeta.getFieldIndex("assist");
			newRow[assistIndex] = 0L;
			showSumRowKeyCols.remove("assist");
		}
		// 合计数量、金额设到ROW中
		int baseqtyIndex = 0;
		int amountIndex = 0;
		// The total goes into the same pair of columns that was summed, chosen by the same flag.
		if (showAgeGroup) {
			baseqtyIndex = resultRowMeta.getFieldIndex("baseqty");
			amountIndex = resultRowMeta.getFieldIndex("amount");
		} else {
			baseqtyIndex = resultRowMeta.getFieldIndex("interrangeqty");
			amountIndex = resultRowMeta.getFieldIndex("interrangeamount");
		}
		newRow[baseqtyIndex] = toatalbaseqty;
		newRow[amountIndex] = toatalamount;

		if (showAgeGroup) {
			showSumRowKeyCols.remove("baseqty");
			showSumRowKeyCols.remove("amount");
		} else {
			showSumRowKeyCols.remove("interrangeqty");
			showSumRowKeyCols.remove("interrangeamount");
		}

		int currencyIndex = resultRowMeta.getFieldIndex("currency");
		newRow[currencyIndex] = currency;
		showSumRowKeyCols.remove("currency");
		
		int materialmodelIndex = resultRowMeta.getFieldIndex("materialmodel");
		newRow[materialmodelIndex] = " ";
		showSumRowKeyCols.remove("materialmodel");

		// 金额精度
		int amtprecisionIndex = resultRowMeta.getFieldIndex("amtprecision");
		// Precision is fixed at 0 for the total row.
		newRow[amtprecisionIndex] = 0;
		showSumRowKeyCols.remove("amtprecision");
		// 基础资料、文本赋值
		if (showSumRowKeyCols != null && showSumRowKeyCols.size() > 0) {
			Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
			for (String showKeyCol : showSumRowKeyCols) {
				IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
				int showKeyColIndex = resultRowMeta.getFieldIndex(showKeyCol);
				if (dataProperty != null) {
					if (dataProperty instanceof BasedataProp) {
						newRow[showKeyColIndex] = 0L;
					} else if (dataProperty instanceof TextProp) {
						newRow[showKeyColIndex] = " ";
					} else {
						newRow[showKeyColIndex] = null;
					}
				} else {
					newRow[showKeyColIndex] = 0L;
				}
			}
		}

		// 新增数量、金额
		if (showAgeGroup) {
			// Fills each interval from the running sums. An empty group leaves the map empty, so
			// these columns become null.
			for (int i = 0; i < reportParam.getIntervalDays().length; i++) {
				String prefixField = "range" + i;
				String qtyField = prefixField + "qty";
				String amountField = prefixField + "amount";
				int qtyFieldIndex = resultRowMeta.getFieldIndex(qtyField);
				newRow[qtyFieldIndex] = qtyAmountMap.get(qtyField);
				int amountFieldIndex = resultRowMeta.getFieldIndex(amountField);
				newRow[amountFieldIndex] = qtyAmountMap.get(amountField);
			}
		}
		
		// 处理排序字段和行类型字段
		int orderinexIndex = resultRowMeta.getFieldIndex("orderinex");
		newRow[orderinexIndex] = "1";
		
		int linetypeIndex = resultRowMeta.getFieldIndex("linetype");
		newRow[linetypeIndex] = "1";
		

		// The total row is always appended last, after every detail row of the group.
		dataList.add(newRow);

		return dataList.iterator();
	}

	public RowMeta getResultRowMeta() {
		RowMeta sourceRowMeta = rowMeta;

		Field[] fields = sourceRowMeta.getFields();

		// 新增两列,用于排序和区分行类型
		Field[] intervalRangeFields = {
				new Field("orderinex", DataType.StringType),
				new Field("linetype", DataType.StringType)
		};

		// The added fields are string columns named orderinex and linetype.
		return new RowMeta(ArrayUtils.concatAll(fields, intervalRangeFields));

	}

}
