/*
 * Adds summary rows by grouping rows on cost account, calculating org and currency, then handing
 * each group to a reduce function. Missing orderinex and linetype columns are first added with the
 * value "0" so the reducers and the sort can rely on them. When material grouping is on and the
 * other-class flag is off, the class-group reducer gets the interval days and the age-group
 * switch, and materialnumber gets a blank default. Otherwise the unclassified reducer gets the
 * whole parameter object, and amount columns are dropped afterwards. Each branch sorts its own
 * result.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.AddSumClassGroupFieldReduceGroupFunc;
import kd.fi.cal.report.newreport.stockagelrpt.function.AddSumUnClassGroupFieldReduceGroupFunc;

/**
 * 
 * @Description(报表增加合计行数据处理类)
 */
public class AddSumClassGroupFieldDataxTransform implements IDataXTransform {

	private StockAgeReportBplatParam reportParam;

	public AddSumClassGroupFieldDataxTransform(StockAgeReportBplatParam reportParam) {
		this.reportParam = reportParam;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// Empty names are skipped, so the set holds only real column names for the presence checks
		// below.
		String[] fieldNames = srcData.getRowMeta().getFieldNames();
		Set<String> fieldNameSet = new HashSet<>();
		for (String fieldName : fieldNames) {
			if(StringUtils.isEmpty(fieldName))
				continue;
			fieldNameSet.add(fieldName);
		}

		/**
		 * 定义想要分配的字段，以及分配字段默认的值
		 */
		List<Field> hasMoreXDayfields = new ArrayList<>(16);
		List<Object> hasMoreXDayvalues = new ArrayList<>(16);
		// Added only when absent, so an existing column keeps its own values.
		if(!fieldNameSet.contains("orderinex")) {
			hasMoreXDayfields.add(new Field("orderinex", DataType.StringType));
			hasMoreXDayvalues.add("0");
		}
		
		if(!fieldNameSet.contains("linetype")) {
			hasMoreXDayfields.add(new Field("linetype", DataType.StringType));
			hasMoreXDayvalues.add("0");
		}
		
		boolean isHasMaterialgroup = reportParam.isHasMaterialgroup();
		// Grouping keys shared by both branches; each reduce call sees one cost account,
		// calculating org and currency combination.
		String groupStr = "costaccount,calorg,currency";
		//保留物料，且没有仅过滤其他分类
		if(isHasMaterialgroup && !reportParam.isHasMaterialGroupOtherFlag()){
			hasMoreXDayfields.add(new Field("materialnumber", DataType.StringType));
			hasMoreXDayvalues.add(" ");
			srcData = srcData.addFields(hasMoreXDayfields.toArray(new Field[0]), hasMoreXDayvalues.toArray());
			// The row meta is read after addFields, so the reducer sees the defaulted columns too.
			srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new AddSumClassGroupFieldReduceGroupFunc (srcData.getRowMeta(), reportParam.getIntervalDays(), reportParam.isShowAgeGroup()));
			//排序
			srcData = srcData.orderBy(new String[] {"costaccount", "calorg","orderinex"});
		}else {
			srcData = srcData.addFields(hasMoreXDayfields.toArray(new Field[0]), hasMoreXDayvalues.toArray());
			// The row meta is again taken after addFields, and the full parameter object goes to
			// the reducer instead of single settings.
			srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new AddSumUnClassGroupFieldReduceGroupFunc (srcData.getRowMeta(),
					reportParam));

			// Same column removal as AddHasSumFieldClassDataxTransform, applied to the reducer
			// output in this branch only.
			String[] oldFieldNames = srcData.getRowMeta().getFieldNames();
			StringBuilder fieldNameSb = new StringBuilder();
			for (String oldFieldName : oldFieldNames) {
				if (StringUtils.isNotEmpty(oldFieldName) && !oldFieldName.contains("standardamount")
						&& !oldFieldName.contains("actualamount")){
					fieldNameSb.append(oldFieldName);
					fieldNameSb.append(",");
				}
			}
			String fieldNameStr = fieldNameSb.substring(0, fieldNameSb.length() - 1);
			srcData = srcData.select(fieldNameStr.split(",") );
			//排序
			srcData = srcData.orderBy(new String[] { "costaccount", "calorg", "orderinex", "materialnumber" });

		}

		return srcData;
	}

}
