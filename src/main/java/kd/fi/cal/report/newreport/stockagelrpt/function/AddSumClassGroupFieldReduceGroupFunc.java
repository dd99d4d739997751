/*
 * Passes each group's rows through unchanged and then emits one summary row that holds the group's
 * quantity and amount totals. When age groups are shown it also holds per-interval sums. Input and
 * output share one layout, so that layout must already contain orderinex, linetype and
 * materialgroup. The reduce loop collects each row as it accumulates the sums, and the summary row
 * is collected last.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * @Description: 按成本域,核算组织，物料分类列字段分组合计
 */
public class	AddSumClassGroupFieldReduceGroupFunc extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	/**
	 * Used as both input and output layout, since no columns are added here.
	 */
	private RowMeta rowMeta;
	/**
	 * Only its length is read, giving the number of rangeNqty/rangeNamount pairs.
	 */
	private String[] intervalDays;
	private boolean showAgeGroup;

	public AddSumClassGroupFieldReduceGroupFunc(RowMeta rowMeta,String[] intervalDays,boolean showAgeGroup){
		this.rowMeta = rowMeta;
		this.intervalDays = intervalDays;
		this.showAgeGroup = showAgeGroup;
	}

	/**
	 * Returns the input layout unchanged, so summary cells are set by index into the same field
	 * list.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 * Only the summary row gets orderinex/linetype "1" and materialgroup 0L, and nothing here sets
	 * materialnumber on it.
	 */
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();
		Long costaccount = 0L;
		Long calorg=0L;
		Long currency = 0L;
		BigDecimal toatalbaseqty = BigDecimal.ZERO;
		BigDecimal toatalamount = BigDecimal.ZERO;
		//动态字段求和map
		Map<String, BigDecimal> qtyAmountMap = new HashMap<String, BigDecimal>(16);
		while(iterator.hasNext()){
			RowX row = iterator.next();
			// Indices are looked up by name on every row, so the fields may sit anywhere in the
			// layout.
			int costaccountIndex = rowMeta.getFieldIndex("costaccount");
			// Overwritten per row; the summary row takes the last row's cost account, org and
			// currency, or 0 for an empty group.
			costaccount = row.getLong(costaccountIndex);
			int calorgIndex = rowMeta.getFieldIndex("calorg");
			calorg = row.getLong(calorgIndex);

			//保存总合信息
			int baseqtyIndex = 0;
			int amountIndex = 0;
			// True totals baseqty/amount; false totals interrangeqty/interrangeamount, matching
			// the index choice for the summary row.
			if (showAgeGroup) {
				baseqtyIndex = rowMeta.getFieldIndex("baseqty");
				amountIndex = rowMeta.getFieldIndex("amount");
			}else {
				baseqtyIndex = rowMeta.getFieldIndex("interrangeqty");
				amountIndex = rowMeta.getFieldIndex("interrangeamount");
			}
			BigDecimal baseqty = row.getBigDecimal(baseqtyIndex);
			toatalbaseqty = toatalbaseqty.add(baseqty);
			BigDecimal amount = row.getBigDecimal(amountIndex);
			toatalamount = toatalamount.add(amount);
			int currencyIndex = rowMeta.getFieldIndex("currency");
			currency = row.getLong(currencyIndex);
			//对于动态列
			if (showAgeGroup) {
				// For three intervals this sums range0 to range2 quantities and amounts, and a
				// null cell counts as zero.
				for(int i=0;i<this.intervalDays.length;i++){
					String prefixField = "range"+i;
					String qtyField = prefixField+"qty";
					int qtyFieldIndex = rowMeta.getFieldIndex(qtyField);
					BigDecimal qtyFieldnumber = row.getBigDecimal(qtyFieldIndex);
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
					int amountFieldIndex = rowMeta.getFieldIndex(amountField);
					BigDecimal amountFieldNumber = row.getBigDecimal(amountFieldIndex);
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
			// Detail rows are emitted as they arrive, with their own orderinex and linetype
			// values.
			collector.collect(row);
		}
		//物料分类汇总
		RowX newRow = new RowX(rowMeta.getFieldCount());
		//汇总行 固定物料分类为0
		int costaccountIndex = rowMeta.getFieldIndex("costaccount");
		newRow.set(costaccountIndex,costaccount);
		int calorgIndex = rowMeta.getFieldIndex("calorg");
		newRow.set(calorgIndex,calorg);

		int baseqtyIndex = 0;
		int amountIndex = 0;
		if (showAgeGroup) {
			baseqtyIndex = rowMeta.getFieldIndex("baseqty");
			amountIndex = rowMeta.getFieldIndex("amount");
		}else {
			baseqtyIndex = rowMeta.getFieldIndex("interrangeqty");
			amountIndex = rowMeta.getFieldIndex("interrangeamount");
		}
		newRow.set(baseqtyIndex,toatalbaseqty);
		newRow.set(amountIndex,toatalamount);
		int currencyIndex = rowMeta.getFieldIndex("currency");
		newRow.set(currencyIndex,currency);
		//各个列
		if (showAgeGroup) {
			// If the group was empty the map holds nothing and these cells are set to null.
			for(int i=0;i<this.intervalDays.length;i++){
				String prefixField = "range"+i;
				String qtyField = prefixField+"qty";
				String amountField = prefixField+"amount";
				int qtyFieldIndex= rowMeta.getFieldIndex(qtyField);
				newRow.set(qtyFieldIndex,qtyAmountMap.get(qtyField));
				int amountFieldIndex= rowMeta.getFieldIndex(amountField);
				newRow.set(amountFieldIndex,qtyAmountMap.get(amountField));
			}
		}
		//是否汇总行(0,1)
		int orderinexIndex = rowMeta.getFieldIndex("orderinex");
		newRow.set(orderinexIndex,"1");
		int linetypeIndex = rowMeta.getFieldIndex("linetype");
		newRow.set(linetypeIndex,"1");
		int materialgroupIndex= rowMeta.getFieldIndex("materialgroup");
		// The summary row always has material group 0, which sets it apart from the detail rows.
		newRow.set(materialgroupIndex,0L);
		collector.collect(newRow);
	}
}
