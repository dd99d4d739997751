/*
 * Adds summary rows to the unioned report data. When grouping by period, it first regroups the
 * detail rows on every shown key except period, optionally dropping rows with zero end quantity.
 * It then builds material-group or plain subtotals, a total per period and cost account, and a
 * grand total per cost account derived from those period totals. Each row set is tagged with four
 * flag columns and reduced to the same column list, and the parameter's show options decide which
 * sets are unioned into the result.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.function.AddGroupByPeriodMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.PeriodSumRowGroupMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.SubSumRowGroupMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.SumRowGroupMapFunction;

/**
 * 添加期间合计、累计合计行
 */
public class AddSumRowDataXTransform implements IDataXTransform {
	/**
	 * Report options read on each doTransform call; they decide the grouping, the zero-quantity
	 * filtering and which summary sets are kept.
	 */
	private EstimateSumRptParam rptParam;
	public AddSumRowDataXTransform(EstimateSumRptParam reportParam) {
		this.rptParam = reportParam;
	}
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		//物料小计（按期间分组）、物料小计（不按期间分组）
		DataSetX subSumRow = null;
		boolean groupbyperiod = rptParam.isGroupbyperiod();
		boolean endqtyzeronoshow=rptParam.isEndqtyzeronoshow();
		String groupStr=null;
		if (groupbyperiod) {
			List<Field> periodNumberFields = new ArrayList<>(16);
			List<Object> periodNumberValues = new ArrayList<>(16);
			periodNumberFields.add(new Field("periodnumber", DataType.StringType));
			// Every row gets periodnumber "0", so the column exists before the regrouping and
			// subtotal group keys that name it.
			periodNumberValues.add("0");
			srcData = srcData.addFields(periodNumberFields.toArray(new Field[0]),periodNumberValues.toArray());
			StringBuilder groupSb = new StringBuilder();
			// Group keys are the shown key columns without period, plus the material-group fields
			// when group subtotals are on. For example, showKeyCols "material,period,costaccount"
			// gives "material,costaccount,".
			for (String showkey : rptParam.getShowKeyCols().split(",")) {
                if (!StringUtils.isEmpty(showkey)) {
                    if ("period".equals(showkey)) {
                        continue;
                    }
                    groupSb.append(showkey);
                    groupSb.append(",");
                }
            }
			if(rptParam.isIsshowsubrow4MatGroup()){
				for(String mgField : rptParam.getMgFieldList()){
					if (!StringUtils.isEmpty(mgField)) {
						groupSb.append(mgField);
						groupSb.append(",");
					}
				}
			}
			// Drops the trailing comma, giving "material,costaccount" in that example; at least
			// one key must have been appended for this substring to be valid.
			groupStr= groupSb.substring(0, groupSb.length() - 1);
		}
		//物料小计行
		if (rptParam.isIsshowsubrow4MatGroup()) {
			if(groupbyperiod){
				// Rows sharing every key except period are reduced together by
				// AddGroupByPeriodMapFunction, and the zero end-quantity filter is applied to the
				// regrouped rows.
				srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new AddGroupByPeriodMapFunction(srcData.getRowMeta(),rptParam));
				if (endqtyzeronoshow) {
					QFilter qtyFilter = new QFilter("periodendqty", "!=", 0);
					srcData = srcData.filter(qtyFilter.toString());
				}
				// Builds one subtotal set per material-group field, each keyed on that field,
				// periodnumber, cost account and the parameter's sum key columns, and unions them
				// into a single set.
				for(String mgField : rptParam.getMgFieldList()){
					if(subSumRow ==null){
						subSumRow = srcData.groupBy((mgField+",periodnumber,costaccount," + rptParam.getSumkeycols()).split(",")).reduceGroup(new SubSumRowGroupMapFunction(srcData.getRowMeta(),rptParam,mgField));
					}else{
						subSumRow = subSumRow.union(srcData.groupBy((mgField+",periodnumber,costaccount," + rptParam.getSumkeycols()).split(",")).reduceGroup(new SubSumRowGroupMapFunction(srcData.getRowMeta(),rptParam,mgField)));
					}
				}
			}else{
				if(rptParam.getMgFieldList() != null){
					for(String mgField : rptParam.getMgFieldList()){
						if(subSumRow ==null){
							// Without period grouping, subtotals are keyed on period instead of
							// periodnumber, so each period gets its own subtotal rows.
							subSumRow = srcData.groupBy((mgField+",period,costaccount," + rptParam.getSumkeycols()).split(",")).reduceGroup(new SubSumRowGroupMapFunction(srcData.getRowMeta(),rptParam,mgField));
						}else{
							subSumRow = subSumRow.union(srcData.groupBy((mgField+",period,costaccount," + rptParam.getSumkeycols()).split(",")).reduceGroup(new SubSumRowGroupMapFunction(srcData.getRowMeta(),rptParam,mgField)));
						}
					}
				}
			}
		} else if (rptParam.isIsshowsubrow()) {
			if(groupbyperiod){
				srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new AddGroupByPeriodMapFunction(srcData.getRowMeta(),rptParam));
				if (endqtyzeronoshow) {
					QFilter qtyFilter = new QFilter("periodendqty", "!=", 0);
					srcData = srcData.filter(qtyFilter.toString());
				}
				// Plain subtotals pass null as the group field and use no material-group key.
				subSumRow = srcData.groupBy(("periodnumber,costaccount," + rptParam.getSumkeycols()).split(",")).reduceGroup(new SubSumRowGroupMapFunction(srcData.getRowMeta(),rptParam,null));
			}else{
				subSumRow = srcData.groupBy(("period,costaccount," + rptParam.getSumkeycols()).split(",")).reduceGroup(new SubSumRowGroupMapFunction(srcData.getRowMeta(),rptParam,null));
			}
		}else if(groupbyperiod){
			//不显示小计时，仍按期间分组汇总
			srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new AddGroupByPeriodMapFunction(srcData.getRowMeta(),rptParam));
			if (endqtyzeronoshow) {
				QFilter qtyFilter = new QFilter("periodendqty", "!=", 0);
				srcData = srcData.filter(qtyFilter.toString());
			}
		}
		//期间合计
		DataSetX periodSumRowSetX = srcData.groupBy(new String[]{"period","costaccount"}).reduceGroup(new PeriodSumRowGroupMapFunction(srcData.getRowMeta()));
		//累计合计行
		DataSetX sumRowSetX = periodSumRowSetX.groupBy(new String[]{"costaccount"}).reduceGroup(new SumRowGroupMapFunction(periodSumRowSetX.getRowMeta()));
		// Four flag columns are added to every set in the order subrow, periodrow, sumrow,
		// linetype, matching the value order returned by getFiledsValuesByRowType.
		List<Field> newfields = new ArrayList<>(16);
		List<Object> fieldsValues = new ArrayList<>(16);
		newfields.add(new Field("subrow", DataType.BigDecimalType));
		newfields.add(new Field("periodrow", DataType.BigDecimalType));
		newfields.add(new Field("sumrow", DataType.BigDecimalType));
		newfields.add(new Field("linetype", DataType.BigDecimalType));
		if (subSumRow != null) {	
			// fieldsValues is shared and cleared on each call, so each call's values are turned
			// into a new array before the next call overwrites the list.
			subSumRow = subSumRow.addFields(newfields.toArray(new Field[0]),getFiledsValuesByRowType("subrow",fieldsValues).toArray());
		}
		// Detail rows fall to the default branch and get all four flags set to zero.
		srcData = srcData.addFields(newfields.toArray(new Field[0]),getFiledsValuesByRowType("row",fieldsValues).toArray());
		periodSumRowSetX = periodSumRowSetX.addFields(newfields.toArray(new Field[0]),getFiledsValuesByRowType("periodrow",fieldsValues).toArray());
		sumRowSetX = sumRowSetX.addFields(newfields.toArray(new Field[0]),getFiledsValuesByRowType("sumrow",fieldsValues).toArray());
		//最后构造所有字段进行返回
		StringBuilder allFields = new StringBuilder();
		// Every set is selected with the same column list so that the unions line up column for
		// column.
		for (String field : EstimateSumRptHelper.getSumFields(rptParam)) {
			allFields.append(field);
			allFields.append(",");
		}
		allFields.append("beforeperiodqty,beforeperiodamount,periodinqty,periodinamount,periodwriteoffqty,periodwriteoffamount,periodendqty,periodendamount,subrow,periodrow,sumrow,linetype");
		// periodnumber is selected only with period grouping, the only case where srcData was
		// given that column.
		if(groupbyperiod){
			allFields.append(",periodnumber");
		}
		String[] allSelectFields = allFields.toString().split(",");
		// Only-sum mode replaces the detail rows with period and grand totals and ignores both
		// show flags; subtotals built earlier are still appended below.
		if (rptParam.isOnlyshowsumrow()) {
			srcData = periodSumRowSetX.select(allSelectFields).union(sumRowSetX.select(allSelectFields));
		} else {
			if (rptParam.isShowperiodrow()) {
				srcData = srcData.select(allSelectFields).union(periodSumRowSetX.select(allSelectFields));
			}
			if (rptParam.isShowsumrow()) {
				srcData = srcData.select(allSelectFields).union(sumRowSetX.select(allSelectFields));
			}
		}
		// Subtotals are appended whenever they were built, whichever of the branches above ran.
		if (subSumRow != null) {
			srcData = srcData.select(allSelectFields).union(subSumRow.select(allSelectFields));
		}
		return srcData;
	}
	//根据数据行类型返回一组特别字段值
	private List<Object> getFiledsValuesByRowType(String rowType, List<Object> fieldsValues) {
        // Gives the flags in subrow, periodrow, sumrow, linetype order: "subrow" yields 1,0,0,1,
        // "periodrow" 0,1,0,1 and "sumrow" 0,0,1,1. Any other type, such as "row", yields all
        // zeros, so linetype is 1 exactly for summary rows.
        fieldsValues.clear();
		if ("subrow".equals(rowType)) {
			fieldsValues.add(BigDecimal.ONE);
			fieldsValues.add(BigDecimal.ZERO);
			fieldsValues.add(BigDecimal.ZERO);
			fieldsValues.add(BigDecimal.ONE);
		} else if ("periodrow".equals(rowType)) {
			fieldsValues.add(BigDecimal.ZERO);
			fieldsValues.add(BigDecimal.ONE);
			fieldsValues.add(BigDecimal.ZERO);
			fieldsValues.add(BigDecimal.ONE);
		} else if ("sumrow".equals(rowType)) {
			fieldsValues.add(BigDecimal.ZERO);
			fieldsValues.add(BigDecimal.ZERO);
			fieldsValues.add(BigDecimal.ONE);
			fieldsValues.add(BigDecimal.ONE);
		} else {
			fieldsValues.add(BigDecimal.ZERO);
			fieldsValues.add(BigDecimal.ZERO);
			fieldsValues.add(BigDecimal.ZERO);
			fieldsValues.add(BigDecimal.ZERO);
		}
		return fieldsValues;
	}
}
