/*
 * Applies ChangeFiledPriceMapFuction to every row in a single map step, passing the current row
 * meta and the quantity, amount and price field keys.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeFiledPriceMapFuction;

public class ChangeFiledPriceDataxTransform implements IDataXTransform {

	/** 数量字段 */
	private Set<String> qtyFieldKeySet;

	/** 金额字段 */
	private Set<String> amtFieldKeySet;

	/** 单价字段 */
	private Set<String> priceFieldKeySet;

	public ChangeFiledPriceDataxTransform(Set<String> qtyFieldKeySet, Set<String> amtFieldKeySet,
			Set<String> priceFieldKeySet) {
		this.qtyFieldKeySet = qtyFieldKeySet;
		this.amtFieldKeySet = amtFieldKeySet;
		this.priceFieldKeySet = priceFieldKeySet;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// The map is one-to-one, and its function receives the input row meta taken before the
		// reassignment.
		srcData = srcData.map(new ChangeFiledPriceMapFuction(srcData.getRowMeta(), qtyFieldKeySet, amtFieldKeySet, priceFieldKeySet));
		return srcData;
	}
}
