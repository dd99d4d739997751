/*
 * Passes each row through UpdateUnionFlagMapFunction together with the unionflagNum given at
 * construction. The same number is used for every row.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.function.UpdateUnionFlagMapFunction;
import kd.sdk.annotation.SdkDeprecated;

public class UpdateUnionFlagDataxTransform implements IDataXTransform {

	private int unionflagNum;

	@SdkDeprecated
	public UpdateUnionFlagDataxTransform(int unionflagNum) {
		this.unionflagNum = unionflagNum;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData = srcData.map(new UpdateUnionFlagMapFunction(srcData.getRowMeta(), unionflagNum));
		return srcData;
	}

}
