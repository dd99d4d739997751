/*
 * Turns each group of stock-age rows into its detail rows plus one trailing summary row, widening
 * every row with three string columns (orderinex, linetype, materialnumber). The reduce loop
 * copies each input row into the wider layout from getResultRowMeta and marks it as a detail row.
 * In the same pass it adds up the quantity and amount totals and, when age groups are shown, every
 * per-interval column. The summary row is built from those sums after the loop.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.util.ArrayUtils;

/**
 *  按成本域,核算组织，物料分类列字段分组合计
 *
 */
public class	AddSumClassFieldDataSetReduceFunc extends ReduceGroupFunction {

	private static final long serialVersionUID = 1L;
	/**
	 * Layout of the input rows; the output layout is these fields followed by the three added
	 * string fields.
	 */
	private RowMeta rowMeta;
	/**
	 * Text written into materialnumber on the summary row only; detail rows leave that cell null.
	 */
	private String sumString;
	/**
	 * Only its length is read: it sets how many rangeNqty/rangeNamount column pairs are summed.
	 */
	private String[] intervalDays;
	/**
	 * True sums baseqty/amount and the range columns; false sums only
	 * interrangeqty/interrangeamount.
	 */
	private boolean showAgeGroup;

	public AddSumClassFieldDataSetReduceFunc(RowMeta rowMeta,String sumString,String[] intervalDays,boolean showAgeGroup){
		this.rowMeta = rowMeta;
		this.sumString = sumString;
		this.intervalDays = intervalDays;
		this.showAgeGroup = showAgeGroup;
	}

	@Override
	public Iterator<Object[]> reduce(Iterator<Row> iter) {
		List<Object[]> dataList = new ArrayList<Object[]>(16);
		RowMeta resultRowMeta = getResultRowMeta();
		// Overwritten by every row, so the summary row carries the last row's cost account, org
		// and currency; an empty group leaves them 0.
		Long costaccount = 0L;
		Long calorg=0L;
		Long currency = 0L;
		BigDecimal toatalbaseqty = BigDecimal.ZERO;
		BigDecimal toatalamount = BigDecimal.ZERO;
		//动态字段求和map
		Map<String, BigDecimal> qtyAmountMap = new HashMap<String, BigDecimal>(16);
		while(iter.hasNext()){
			Row row = iter.next();
			// Sized to the wider result layout and filled by name, so each source value lands at
			// its own index in the new layout.
			Object[] srcRow = new Object[resultRowMeta.getFieldCount()];
			//取基础维度字段中所有原字段
			for (String fieldName : this.rowMeta.getFieldNames()) {
				int fieldIndex=resultRowMeta.getFieldIndex(fieldName);
				srcRow[fieldIndex] = row.get(fieldName);
			}
			//给新增的字段赋值 orderinex 是否汇总行(0,1)
			int orderinexIndex = resultRowMeta.getFieldIndex("orderinex");
			// "0" in orderinex and linetype marks a detail row; the summary row gets "1".
			srcRow[orderinexIndex] = "0";
			int linetypeIndex = resultRowMeta.getFieldIndex("linetype");
			srcRow[linetypeIndex] = "0";

			costaccount = row.getLong("costaccount");
			calorg = row.getLong("calorg");

			//保存总合信息
			BigDecimal baseqty = BigDecimal.ZERO;
			BigDecimal amount = BigDecimal.ZERO;
			// This choice must match the index choice after the loop, or totals are written to the
			// wrong cells.
			if (showAgeGroup) {
				baseqty = row.getBigDecimal("baseqty");
				amount = row.getBigDecimal("amount");
			}else {
				baseqty = row.getBigDecimal("interrangeqty");
				amount = row.getBigDecimal("interrangeamount");
			}
			toatalbaseqty = toatalbaseqty.add(baseqty);
			toatalamount = toatalamount.add(amount);
			currency = row.getLong("currency");
			 //对于动态列
			if (showAgeGroup) {
				// With two intervals this sums range0qty, range0amount, range1qty and
				// range1amount; values of 3 and null in range0qty give 3.
				for(int i=0;i<this.intervalDays.length;i++){
					String prefixField = "range"+i;
					String qtyField = prefixField+"qty";
					BigDecimal qtyFieldnumber = row.getBigDecimal(qtyField);
					if (null == qtyFieldnumber) {
						qtyFieldnumber = BigDecimal.ZERO;
					}
					BigDecimal mapqty = qtyAmountMap.get(qtyField);
					if (null==mapqty) {
						mapqty = qtyFieldnumber;
						qtyAmountMap.put(qtyField, mapqty);
					}else {
						mapqty = mapqty.add(qtyFieldnumber);
						qtyAmountMap.put(qtyField, mapqty);
					}
					//字段动态的，需要利用string拼接后获取
					String amountField = prefixField+"amount";
					BigDecimal amountFieldNumber = row.getBigDecimal(amountField);
					if (null == amountFieldNumber) {
						amountFieldNumber = BigDecimal.ZERO;
					}
					BigDecimal mapamount = qtyAmountMap.get(amountField);
					if (null==mapamount) {
						mapamount = amountFieldNumber;
						qtyAmountMap.put(amountField, mapamount);
					}else {
						mapamount = mapamount.add(amountFieldNumber);
						qtyAmountMap.put(amountField, mapamount);
					}
				}
			}
			// Detail rows keep their input order, and the summary row is appended after all of
			// them.
			dataList.add(srcRow);
		}
		//物料分类汇总
		Object[] newRow = new Object[resultRowMeta.getFieldCount()];
		//物料分类汇总行
		int costaccountIndex = resultRowMeta.getFieldIndex("costaccount");
		newRow[costaccountIndex] = costaccount;
		int calorgIndex = resultRowMeta.getFieldIndex("calorg");
		newRow[calorgIndex] = calorg;
		int materialnumberIndex = resultRowMeta.getFieldIndex("materialnumber");
		newRow[materialnumberIndex] = sumString;

		int baseqtyIndex = 0;
		int amountIndex = 0;
		if (showAgeGroup) {
			baseqtyIndex = resultRowMeta.getFieldIndex("baseqty");
			amountIndex = resultRowMeta.getFieldIndex("amount");
		}else {
			baseqtyIndex = resultRowMeta.getFieldIndex("interrangeqty");
			amountIndex = resultRowMeta.getFieldIndex("interrangeamount");
		}
		newRow[baseqtyIndex] = toatalbaseqty;
		newRow[amountIndex] = toatalamount;
		int currencyIndex = resultRowMeta.getFieldIndex("currency");
		newRow[currencyIndex] = currency;
		// If the group had no rows the map stays empty and these cells are set to null.
		if (showAgeGroup) {
			//各个列
			for(int i=0;i<this.intervalDays.length;i++){
				String prefixField = "range"+i;
				String qtyField = prefixField+"qty";
				String amountField = prefixField+"amount";
				int qtyFieldIndex= resultRowMeta.getFieldIndex(qtyField);
				newRow[qtyFieldIndex] = qtyAmountMap.get(qtyField);
				int amountFieldIndex= resultRowMeta.getFieldIndex(amountField);
				newRow[amountFieldIndex] = qtyAmountMap.get(amountField);
			}
		}

		//是否汇总行(0,1)
		int orderinexIndex = resultRowMeta.getFieldIndex("orderinex");
		newRow[orderinexIndex] = "1";
		int linetypeIndex = resultRowMeta.getFieldIndex("linetype");
		newRow[linetypeIndex] = "1";

		//汇总行物料分类固定为0
		int materialgroupIndex= resultRowMeta.getFieldIndex("materialgroup");
		// The summary row always has material group 0, which sets it apart from the grouped detail
		// rows.
		newRow[materialgroupIndex] = 0L;
		dataList.add(newRow);
		return dataList.iterator();
	}

	/**
	 * Appends orderinex, linetype and materialnumber after the source fields. reduce calls this
	 * once per group to size and index its rows.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		RowMeta sourceRowMeta = this.rowMeta;
		//新增的字段：排序字段,行类型,物料分类编码
		Field[] fields = sourceRowMeta.getFields();
		Field[] intervalRangeFields = new Field[3];
		int intervalRangeFieldsIndex = 0;
		intervalRangeFields[intervalRangeFieldsIndex] = new Field("orderinex", DataType.StringType);
		intervalRangeFieldsIndex++;
		intervalRangeFields[intervalRangeFieldsIndex] = new Field("linetype", DataType.StringType);
		intervalRangeFieldsIndex++;
		intervalRangeFields[intervalRangeFieldsIndex] = new Field("materialnumber", DataType.StringType);
		return new RowMeta((Field[])ArrayUtils.concatAll(fields, new Field[][]{intervalRangeFields}));
	}

}
