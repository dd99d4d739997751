/*
 * Turns the unioned stock-age source rows into summary report rows. The source is split by
 * unionflag and datatype: amount-recalculation rows (unionflag 2), cost-record and initial-bill
 * rows (unionflag 0), and, only when a common filter is set, previous-report rows (unionflag 3).
 * Recalculation rows are summed per key, reduced separately for standard-cost and other account
 * types, filtered by the organisation and location selections, and summed to the display keys.
 * Cost-record and initial-bill rows are bucketed by rangeflag and left-joined onto those totals.
 * The shape of the result depends on showAgeGroup, bigRangeQuery (which returns early) and the
 * material-group options, which join bd_materialgroupdetail.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalActualpriceReduceGroupFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalRangeJudgeHasFieldMapFuction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalrangeAmountGroupReduceFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalrangeAmountMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.DealDataAmtPrecisonMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.HasBaseqtyAmountMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.HasRangePrefixFieldMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.InterRangeQtyBaseMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.InterRangeQtyUullZeroMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.InterRangeStrMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.LastShowQtyAmountMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.MoreXDayFieldMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.NewDealCalRangeMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.RangeIntervalDaysGroupMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.RangeIntervalDaysMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.RangeIntervalDaysReduceGroupFunction;

public class NewBuildSumDataxTransform implements IDataXTransform{
	
	/**
	 * Grouping keys for the reduce passes over rows whose accounttype is not the standard-cost
	 * value; standard-cost rows are grouped by caldimensionvalue alone.
	 */
	private static String[] calrangeGroupNames = new String[]{"material","baseunit","calrange","dividebasisvalue","caldimensionvalue","caldimension","dividebasis"};
	/**
	 * Query options for the report; set once in the constructor and read throughout doTransform,
	 * which also writes rangeAmountQtySet back to it in the age-group path.
	 */
	private StockAgeReportBplatParam reportParam ;
	private ReportDataCtx ctx;
	/**
	 * Business type ids passed unchanged to StockAgeReportUtil.transBillFilter when narrowing the
	 * cost-record rows.
	 */
	private Set<Long> notUpdBalBizType;

	/**
	 * Stores the collaborators without checks; doTransform dereferences reportParam on its first
	 * lines, so a null reportParam fails at once.
	 */
	public NewBuildSumDataxTransform(StockAgeReportBplatParam reportParam,ReportDataCtx ctx,Set<Long> notUpdBalBizType) {
		this.reportParam = reportParam;
		this.ctx = ctx;
		this.notUpdBalBizType = notUpdBalBizType;
	}
	/**
	 * Builds the result as a chain of DataSetX operations, and the order matters. groupUnionStrSet
	 * loses "calrange" before the final sums and gains "rangeflag" in the non-age-group paths.
	 * Columns must be added with addFields before any map function that writes them. Two datasets
	 * must be selected into the same column list before they are unioned.
	 */
	@Override
	public DataSetX doTransform(DataSetX srcData) {

		boolean showAgeGroup = reportParam.isShowAgeGroup();
		boolean bigRangeQuery = reportParam.isBigRangeQuery();

		Set<Long> mulCategoryIdSet = reportParam.getMulCategoryIdSet();
		// The category filter runs only when the source has a materialcategory column and
		// categories were chosen, so a filter on a missing column is never built.
		if(Arrays.asList(srcData.getRowMeta().getFieldNames()).contains("materialcategory")
				&& mulCategoryIdSet!=null && !mulCategoryIdSet.isEmpty()) {
			QFilter filter =new QFilter("materialcategory", "in",mulCategoryIdSet);
			srcData = srcData.filter(filter.toString());
		}
		
		// 金额重算数据
		DataSetX calrangeDataSet = srcData.filter("unionflag =2");	
		// Unlike the later precision passes, which name "calrangeamount" or "actualamount", this
		// call passes null as the field argument.
		calrangeDataSet = calrangeDataSet.map(new DealDataAmtPrecisonMapFunction(calrangeDataSet.getRowMeta(),null));
		// Display key columns plus fixed material, unit, currency and precision columns;
		// getCommonGroupBy turns the set into the comma-separated key list reused by most
		// groupings below.
		Set<String> groupUnionStrSet = new HashSet<>(16);
		groupUnionStrSet.addAll(reportParam.getShowKeyColsSet());
		groupUnionStrSet.add("calrange");
		
		groupUnionStrSet.add("materialnumber");
		groupUnionStrSet.add("materialmodel");
		groupUnionStrSet.add("baseunit");
		groupUnionStrSet.add("currency");
		groupUnionStrSet.add("amtprecision");
		String groupUnionStr = StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet);

		String filterFields = reportParam.getFilterFields();
		
		// Extra filter columns are appended as raw comma-separated text, so they join the group
		// keys only through groupUnionStr and never through groupUnionStrSet.
		if(!StringUtils.isEmpty(filterFields)) {
			groupUnionStr = groupUnionStr + "," +filterFields;
		}
		// unionflag and datatype are removed so the unionflag 0 rows from cost records and initial
		// bills can be summed without splitting on those markers.
		Set<String> groupUnUnionStrSet = reportParam.getGroupUnUnionStrSet();
	    groupUnUnionStrSet.remove("unionflag");
	    groupUnUnionStrSet.remove("datatype");
	    StringBuilder groupUnUnionSb = new StringBuilder();
		for(String groupUnUnion:groupUnUnionStrSet) {
			groupUnUnionSb.append(groupUnUnion);
			groupUnUnionSb.append(",");
		}
		// Trims the trailing comma. This needs at least one column left after the removals; an
		// empty set gives substring(0,-1), which throws StringIndexOutOfBoundsException.
		String groupUnUnionStr = groupUnUnionSb.substring(0,groupUnUnionSb.length()-1);
		// The unique key for recalculation rows: configured big-table columns whose calType is
		// "A", the pieces of groupUnionStr, and fixed dimension, assist, configuration and
		// account-type columns.
		Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
		String[] groupUnionStrs = groupUnionStr.split(",");
		for(String groupUnionS:groupUnionStrs) {
			if(!StringUtils.isEmpty(groupUnionS)) {
				allKeyCols.add(groupUnionS);	
			}
		}
		allKeyCols.add("dividebasisvalue");
		allKeyCols.add("caldimensionvalue");
		allKeyCols.add("caldimension");
		allKeyCols.add("dividebasis");
		allKeyCols.add("assist");
		allKeyCols.add("configuredcode");
		allKeyCols.add("accounttype");
		StringBuilder allKeySb = new StringBuilder();
		if(allKeyCols != null && allKeyCols.size()>0) {
			for(String allKey:allKeyCols) {
				if(!StringUtils.isEmpty(allKey)) {
					allKeySb.append(allKey);
					allKeySb.append(",");
				}
			}
		}
		// The fixed keys added above make the builder non-empty, so removing the last character
		// always removes a trailing comma.
		String allKeyGroupStr = allKeySb.substring(0,allKeySb.length()-1);
		// Merges recalculation rows that share the full key into one row by summing the four
		// measures.
		calrangeDataSet = calrangeDataSet.groupBy(allKeyGroupStr.split(",")).sum("baseqty").sum("actualqty")
				.sum("actualamount").sum("standardamount");

		// 期初数据 跟单据数据，都要按照过滤项展示
		DataSetX rangeCostRecordSetT = srcData.filter("unionflag =0 and datatype='cal_costrecord_subentity'");
		rangeCostRecordSetT = rangeCostRecordSetT.groupBy(groupUnUnionStr.split(",")).sum("baseqty").sum("actualqty")
				.sum("actualamount").sum("standardamount").sum("standardbaseqty");
		
		DataSetX rangeInitBillSet = srcData.filter("unionflag =0 and datatype='cal_initbill'");
		rangeInitBillSet = rangeInitBillSet.groupBy(groupUnUnionStr.split(",")).sum("baseqty").sum("actualqty")
				.sum("actualamount").sum("standardamount").sum("standardbaseqty");		
		
		// 重新构造计算范围
		calrangeDataSet = calrangeDataSet.map(new NewDealCalRangeMapFunction(calrangeDataSet.getRowMeta(),reportParam));
		
		// 唯一性处理
		QFilter standDataQf = new QFilter("accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
		// Rows are split on whether accounttype equals the STANDARDCOST value; the two halves are
		// grouped on different keys and unioned back.
		DataSetX standDataSetX = calrangeDataSet.filter(standDataQf.toString());	
		QFilter unStandDataQf = new QFilter("accounttype", "!=", AccountTypeEnum.STANDARDCOST.getValue());
		DataSetX unStandDataSetX = calrangeDataSet.filter(unStandDataQf.toString());

		// For standard cost, every row with the same caldimensionvalue goes to one
		// CalActualpriceReduceGroupFunction call; other account types group on calrangeGroupNames.
		standDataSetX = standDataSetX.groupBy(new String[] { "caldimensionvalue" })
				.reduceGroup(new CalActualpriceReduceGroupFunction(standDataSetX.getRowMeta()));
		unStandDataSetX = unStandDataSetX.groupBy(calrangeGroupNames)
				.reduceGroup(new CalActualpriceReduceGroupFunction(unStandDataSetX.getRowMeta()));
		DataSetX calrangeDataSet2 = standDataSetX.union(unStandDataSetX);
		
		// Adds the division and dimension keys to the text group list. This extended list drives
		// the previous-report regrouping and the next two sums, but not groupUnionStrSet.
		groupUnionStr = groupUnionStr+",dividebasisvalue,caldimensionvalue,caldimension,dividebasis";
		List<Field> calrangeamountfields = new ArrayList<>(16);
		List<Object> calrangeamountvalues = new ArrayList<>(16);
		calrangeamountfields.add(new Field("calrangeamount", DataType.BigDecimalType));
		calrangeamountvalues.add(BigDecimal.ZERO);
		// calrangeamount is created as zero here because CalrangeAmountMapFunction, on the next
		// line, is built from the row meta and must find the column.
		calrangeDataSet2 = calrangeDataSet2.addFields(calrangeamountfields.toArray(new Field[0]), calrangeamountvalues.toArray());
		
		// 计算金额计算范围内金额
		calrangeDataSet2 = calrangeDataSet2.map(new CalrangeAmountMapFunction(calrangeDataSet2.getRowMeta()));	
		// A second split-and-reduce on the same account-type filters, now through
		// CalrangeAmountGroupReduceFunction with the meta that includes calrangeamount.
		DataSetX standDataSetX2 = calrangeDataSet2.filter(standDataQf.toString());
		standDataSetX2 = standDataSetX2 .groupBy(new String[] { "caldimensionvalue" })
				.reduceGroup(new CalrangeAmountGroupReduceFunction(calrangeDataSet2.getRowMeta()));
		DataSetX unStandDataSetX2 = calrangeDataSet2.filter(unStandDataQf.toString());
		unStandDataSetX2 = unStandDataSetX2.groupBy(calrangeGroupNames).reduceGroup(new CalrangeAmountGroupReduceFunction(calrangeDataSet2.getRowMeta()));
		calrangeDataSet2 = standDataSetX2 .union(unStandDataSetX2);
		
		// 开窗去除获取上一次报表数据
		if(reportParam.getCommonFilter() != null){

			// Previous-report rows are read only inside this branch, so without a common filter
			// they never reach the result.
			DataSetX lastShowDataSetX = srcData.filter("unionflag =3");

			// 同样按照唯一主键汇总一下
			lastShowDataSetX = lastShowDataSetX.groupBy(allKeyGroupStr.split(",")).sum("baseqty").sum("actualamount").sum("standardamount");
			
			lastShowDataSetX = lastShowDataSetX.map(new NewDealCalRangeMapFunction(lastShowDataSetX.getRowMeta(),reportParam));
			List<Field> lastshowfields = new ArrayList<>(16);
			List<Object> lastshowvalues = new ArrayList<>(16);
			lastshowfields.add(new Field("lastshow", DataType.IntegerType));
			lastshowvalues.add(0);
			
			// lastshow is added to the current rows while the list holds only that field, so
			// current rows get lastshow 0. The fields appended next go only to the previous-report
			// rows.
			calrangeDataSet2 = calrangeDataSet2.addFields(lastshowfields.toArray(new Field[0]), lastshowvalues.toArray());
			lastshowfields.add(new Field("actualqty", DataType.BigDecimalType));
			lastshowvalues.add(BigDecimal.ZERO);
			
			lastshowfields.add(new Field("actualprice", DataType.BigDecimalType));
			lastshowvalues.add(BigDecimal.ZERO);
			
			lastshowfields.add(new Field("oldallamount", DataType.BigDecimalType));
			lastshowvalues.add(BigDecimal.ZERO);
			
			lastshowfields.add(new Field("newcopy", DataType.StringType));
			lastshowvalues.add("0");
			
			lastshowfields.add(new Field("calrangeamount", DataType.BigDecimalType));
			lastshowvalues.add(BigDecimal.ZERO);
			
			lastShowDataSetX = lastShowDataSetX.addFields(lastshowfields.toArray(new Field[0]), lastshowvalues.toArray());
			lastShowDataSetX = lastShowDataSetX.map(new LastShowQtyAmountMapFunction(lastShowDataSetX.getRowMeta(),reportParam));
			// Selecting the current rows' field names gives both datasets the same columns in the
			// same order, which the union below relies on.
			lastShowDataSetX = lastShowDataSetX.select(calrangeDataSet2.getRowMeta().getFieldNames());
			
			String[] groupStrs = groupUnionStr.split(",");
			Set<String> groupStrSet = new HashSet<>(16);
			
			for(String groupStr:groupStrs) {
				if(!StringUtils.isEmpty(groupStr)) {
					groupStrSet.add(groupStr);
				}
			}
			// The root of the common filter's property joins the keys; for example
			// "material.group.number" adds "material".
			groupStrSet.add(reportParam.getCommonFilter().getProperty().split("\\.")[0]);
			
		    // Each nested filter's property adds its root segment the same way, so every filtered
		    // column stays a distinct group key.
		    List<QFilter.QFilterNest> list = reportParam.getCommonFilter().getNests(false);
		    if(list !=null && list.size()>0) {
		    	for(QFilter.QFilterNest nest:list) {
		    		String property = nest.getFilter().getProperty();
		    		if(!StringUtils.isEmpty(property)) {
		    			String propertys[] = property.split("\\.");
		    			groupStrSet.add(propertys[0]);
		    		}
		    	}
		    }

		    StringBuilder groupStrSb = new StringBuilder();
		    for(String groups:groupStrSet) {
		       if(!StringUtils.isEmpty(groups)) {
		    	   groupStrSb.append(groups);
		    	   groupStrSb.append(",");
		       }	
		    }
		    String groupStr = groupStrSb.substring(0, groupStrSb.length()-1);

			// Current rows all carry lastshow 0, so max("lastshow") can reach 1 only if a
			// previous-report row in the group holds 1 after LastShowQtyAmountMapFunction. The
			// filter below keeps only those groups.
			calrangeDataSet2 = calrangeDataSet2.union(lastShowDataSetX).groupBy(groupStr.split(",")).sum("baseqty")
					.sum("actualamount").sum("standardamount")
					.sum("actualqty").sum("actualprice").sum("oldallamount").sum("calrangeamount")
					.max("lastshow");
			calrangeDataSet2 = calrangeDataSet2.filter("lastshow = 1");
			
		}

		// Sums over the extended keys, including calrangeamount, so zero-quantity totals can be
		// dropped before the precision pass.
		calrangeDataSet2 = calrangeDataSet2.groupBy(groupUnionStr.split(",")).sum("baseqty").sum("calrangeamount").sum("actualamount").sum("standardamount");
		
		// For 计算范围
		calrangeDataSet2 = calrangeDataSet2.filter("baseqty <> 0");
		// The precision pass targets calrangeamount. The regroup that follows sums only baseqty
		// and the two amounts, so calrangeamount is not carried past it.
		calrangeDataSet2 = calrangeDataSet2.map(new DealDataAmtPrecisonMapFunction(calrangeDataSet2.getRowMeta(),"calrangeamount"));		
		calrangeDataSet2 = calrangeDataSet2.groupBy(groupUnionStr.split(",")).sum("baseqty").sum("actualamount").sum("standardamount");
		
		// Starts from "1 = 1" so each selection below can be appended with and(); with no
		// selections the filter passes every row.
		QFilter q =new QFilter("1","=",1);
		DynamicObjectCollection filter_owner = reportParam.getOwner();
		if(filter_owner != null && filter_owner.size() >0) {
			Set<Object> set = new HashSet<>(16);
			for(DynamicObject info : filter_owner) {
				// Each multi-select entry holds the chosen record under fbasedataid, and its
				// primary key becomes an "in" value.
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and("owner","in",set);
		}
		DynamicObjectCollection filter_storageOrg = reportParam.getStorageOrg();
		if(filter_storageOrg != null && filter_storageOrg.size() >0) {
			Set<Object> set = new HashSet<>(16);
			for(DynamicObject info : filter_storageOrg) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and("storageorg","in",set);
		}

		Set<Long> warehsGroupSet = reportParam.getWarehsGroupSet();
		// Only emptiness is checked here, so getWarehsGroupSet must not return null.
		if(!warehsGroupSet.isEmpty()) {
			q.and("group", "in", warehsGroupSet);
		}

		DynamicObjectCollection filter_warehouse = reportParam.getWarehouse();
		if(filter_warehouse != null && filter_warehouse.size() >0) {
			Set<Object> set = new HashSet<>(16);
			for(DynamicObject info : filter_warehouse) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and("warehouse","in",set);
		}

		DynamicObjectCollection filter_location = reportParam.getLocation();
		if(filter_location != null && filter_location.size() >0) {
			Set<Object> set = new HashSet<>(16);
			for(DynamicObject info : filter_location) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and("location","in",set);
		}
		
		DynamicObjectCollection filter_profitcenter = reportParam.getProfitcenter();
		// An explicit profit-center selection takes precedence; the group-based expansion is used
		// only when none is chosen.
		if(filter_profitcenter != null && filter_profitcenter.size() >0) {//利润中心过滤
			Set<Object> set = new HashSet<>(16);
			for(DynamicObject info : filter_profitcenter) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and("profitcenter","in",set);
		}else {
			//利润中心组的处理
			DynamicObjectCollection mulprofitcentergroup = reportParam.getMulprofitcentergroup();
			Set<Long> profitCenterIds = ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(mulprofitcentergroup, true);
			// A null or empty expansion of the profit-center groups leaves the filter unchanged.
			if(profitCenterIds != null && !profitCenterIds.isEmpty()){//利润中心组过滤
				q.and("profitcenter","in",profitCenterIds);
			}
		}
		
		calrangeDataSet2 = calrangeDataSet2.filter(q.toString());
		
		// Without calrange, the next sum collapses each material's rows across calculation ranges
		// into one row per display key.
		groupUnionStrSet.remove("calrange");
		calrangeDataSet2 = calrangeDataSet2.groupBy(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet).split(",")).sum("baseqty")
				.sum("actualamount").sum("standardamount");

		calrangeDataSet2 = calrangeDataSet2.map(new DealDataAmtPrecisonMapFunction(calrangeDataSet2.getRowMeta(),"actualamount"));

		// Fixes the column list to the display keys and the three measures, which the left joins
		// below use as their left-side fields.
		calrangeDataSet2 = calrangeDataSet2.select((StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet)+",baseqty,actualamount,standardamount").split(","));
		
		// 处理期初和单据数据
		QFilter commonFilter = StockAgeReportUtil.buildShowDataFilter("costrecord",reportParam);
		String filterStr = StockAgeReportUtil.getNoStatisticalFilterStr(reportParam.getNostatistical());
		// A big-range query narrows cost records from getIntervalRangeStartDate; otherwise
		// getIntervalStartDate is used. Both use the same end date and material ids.
		if(bigRangeQuery){
			rangeCostRecordSetT = StockAgeReportUtil.transBillFilter(mulCategoryIdSet,groupUnionStrSet,
					rangeCostRecordSetT,commonFilter, notUpdBalBizType, filterStr,ctx,reportParam.getEndDate(),reportParam.getIntervalRangeStartDate(), reportParam.getMaterialIds());
		}else{
			rangeCostRecordSetT = StockAgeReportUtil.transBillFilter(mulCategoryIdSet,groupUnionStrSet,
					rangeCostRecordSetT,commonFilter, notUpdBalBizType, filterStr,ctx,reportParam.getEndDate(),reportParam.getIntervalStartDate(), reportParam.getMaterialIds());
		}
		// Both sets are selected into the same column list so the union lines up columns by
		// position.
		String unionSelect = groupUnUnionStr+",baseqty,standardamount,standardbaseqty,actualqty,actualamount";
		rangeCostRecordSetT =  rangeCostRecordSetT.select(unionSelect.split(","))
			.union(rangeInitBillSet.select(unionSelect.split(",")));
		
		String[] intervalDays = reportParam.getIntervalDays();
		
		DataSetX intervalAllDataSet = null;
	    // 计算时间区间
		List<Field> intervalRangefield = new ArrayList<>(16);
		List<Object> intervalRangevalue = new ArrayList<>(16);
		// rangeflag starts at -1, and rows the age map function leaves at -1 are dropped from the
		// interval data.
		intervalRangefield.add(new Field("rangeflag", DataType.IntegerType));
		intervalRangevalue.add(-1);

		// Without age groups, each row gets interrangeqty and interrangeamount as zero columns for
		// RangeIntervalDaysMapFunction to fill.
		if(!showAgeGroup){
			intervalRangefield.add(new Field("interrangeqty", DataType.BigDecimalType));
			intervalRangevalue.add(BigDecimal.ZERO);
			intervalRangefield.add(new Field("interrangeamount", DataType.BigDecimalType));
			intervalRangevalue.add(BigDecimal.ZERO);
		}
		rangeCostRecordSetT = rangeCostRecordSetT.addFields(intervalRangefield.toArray(new Field[0]),intervalRangevalue.toArray());

		if(showAgeGroup){
			rangeCostRecordSetT = rangeCostRecordSetT.map(new RangeIntervalDaysGroupMapFunction(rangeCostRecordSetT.getRowMeta(),intervalDays,reportParam.getEndDate()));
		}else{
			rangeCostRecordSetT = rangeCostRecordSetT.map(new RangeIntervalDaysMapFunction(rangeCostRecordSetT.getRowMeta(),reportParam.getEndDate(),reportParam.getRetrospectDays()));
		}

		intervalAllDataSet = rangeCostRecordSetT.filter("rangeflag != -1");

		Set<String> divGroupUninonStrs = new HashSet<>(groupUnionStrSet);
		divGroupUninonStrs.add("dividebasisvalue");
		divGroupUninonStrs.add("caldimensionvalue");
		divGroupUninonStrs.add("caldimension");
		divGroupUninonStrs.add("dividebasis");

		// Interval rows are first summed per display key, division and dimension keys and
		// rangeflag.
		String[] groupStrs = (StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs)+",rangeflag").split(",");
		if(showAgeGroup){
			intervalAllDataSet = intervalAllDataSet.groupBy(groupStrs).sum("baseqty").sum("actualqty").sum("standardamount").sum("actualamount");
			intervalAllDataSet = intervalAllDataSet.select((StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs)+",baseqty,actualamount,standardamount,rangeflag").split(","));
		}else{
			intervalAllDataSet = intervalAllDataSet.groupBy(groupStrs).sum("interrangeqty").sum("interrangeamount");
			intervalAllDataSet = intervalAllDataSet.select((StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs)+",interrangeqty,interrangeamount,rangeflag").split(","));
		}

		// A second sum drops the division and dimension keys, leaving one row per display key and
		// rangeflag to join onto the totals.
		String[] totalGroupStrs = (StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet)+",rangeflag").split(","); // 分组字段集合
		DataSetX intervalRangeDataSet = null;
		 
		if(showAgeGroup){
			intervalRangeDataSet = intervalAllDataSet.groupBy(totalGroupStrs).sum("baseqty").sum("actualamount").sum("standardamount");
		}else{
			intervalRangeDataSet = intervalAllDataSet.groupBy(totalGroupStrs).sum("interrangeqty").sum("interrangeamount");
		}

		// A big-range query returns from this branch, so it never gets the material-group join or
		// the interrangestr column.
		if(bigRangeQuery){
			StringBuilder leftFields = new StringBuilder(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet)).append(",baseqty,standardamount,actualamount");
			if(showAgeGroup){
				List<Field> intervalRangef = new ArrayList<>(16);
				List<Object> intervalRangev = new ArrayList<>(16);
				intervalRangef.add(new Field("interrangeqty", DataType.BigDecimalType));
				intervalRangev.add(BigDecimal.ZERO);
				
				intervalRangeDataSet = intervalRangeDataSet.addFields(intervalRangef.toArray(new Field[0]),intervalRangev.toArray());// 获取范围内的数量和金额
	            intervalRangeDataSet =  intervalRangeDataSet.map(new InterRangeQtyBaseMapFunction(intervalRangeDataSet.getRowMeta()));
	            // Each total row is left-joined to its interval rows. getTargetJoinDataSet
	            // configures the join from groupUnionStrSet before the select takes left and right
	            // columns.
	            JoinDataSetX joinDataSetT = calrangeDataSet2.leftJoin(intervalRangeDataSet);
	            joinDataSetT = StockAgeReportUtil.getTargetJoinDataSet(joinDataSetT, groupUnionStrSet, reportParam, false);
				calrangeDataSet2 = joinDataSetT.select(leftFields.toString().split(","),"rangeflag,interrangeqty".split(","));
				
				// 分组处理逻辑，取最大数量，然后金额数量排重之后，数量相加
				calrangeDataSet2 = calrangeDataSet2.filter("baseqty <> 0");
				// The left totals repeat on every joined row, so max keeps them once while
				// interrangeqty is summed. For example, a total with baseqty 10 joined to two rows
				// gives max 10, where sum would give 20.
				calrangeDataSet2 = calrangeDataSet2.groupBy((StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet) + ",rangeflag").split(",")).max("baseqty").max("actualamount").max("standardamount").sum("interrangeqty");
				calrangeDataSet2 = calrangeDataSet2.map(new InterRangeQtyUullZeroMapFunction(calrangeDataSet2.getRowMeta()));
				
			}else{
				JoinDataSetX joinDataSetT = calrangeDataSet2.leftJoin(intervalRangeDataSet);
	            joinDataSetT = StockAgeReportUtil.getTargetJoinDataSet(joinDataSetT, groupUnionStrSet, reportParam, false);
				leftFields = new StringBuilder(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet)).append(",baseqty,standardamount,actualamount");
				calrangeDataSet2 = joinDataSetT.select(leftFields.toString().split(","),"interrangeqty,interrangeamount,rangeflag".split(","));

				// 分组处理逻辑，取最大数量，然后金额数量排重之后，数量相加
				calrangeDataSet2 = calrangeDataSet2.filter("baseqty <> 0");
				// rangeflag joins the key set only here and in the later non-age-group path, so
				// the sum gives one row per display key and range.
				groupUnionStrSet.add("rangeflag");
				calrangeDataSet2 = calrangeDataSet2.groupBy(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet).split(",")).max("baseqty").max("actualamount").max("standardamount").sum("interrangeqty").sum("interrangeamount");
				calrangeDataSet2 = calrangeDataSet2.map(new InterRangeQtyUullZeroMapFunction(calrangeDataSet2.getRowMeta()));
			}

			return calrangeDataSet2;
		}
		
		// The has* columns are filled only in the age-group path; the other path rebuilds
		// leftFields without them.
		StringBuilder leftFields = new StringBuilder(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet)).append(",baseqty,standardamount,actualamount,hasbaseqty,hasstandardamount,hasactualamount");
		if(showAgeGroup){
			List<Field> hasfields = new ArrayList<>(16);
			List<Object> hasvalues = new ArrayList<>(16);
			hasfields.add(new Field("hasbaseqty", DataType.BigDecimalType));
			hasvalues.add(BigDecimal.ZERO);
			
			hasfields.add(new Field("hasstandardamount", DataType.BigDecimalType));
			hasvalues.add(BigDecimal.ZERO);
			
			hasfields.add(new Field("hasactualamount", DataType.BigDecimalType));
			hasvalues.add(BigDecimal.ZERO);
			
			calrangeDataSet2 = calrangeDataSet2.addFields(hasfields.toArray(new Field[0]),hasvalues.toArray());
			calrangeDataSet2 = calrangeDataSet2.map(new HasBaseqtyAmountMapFunction(calrangeDataSet2.getRowMeta()));

			String prefixField;
			
			// 字段值列表					
			StringBuilder commonrangesb = new StringBuilder();		

			// Creates zeroed qty, standardamount and actualamount columns for every range but the
			// last. For example, intervalDays of length 4 gives range0 to range2 here; range3 is
			// added after the join.
			for(int i=0;i<intervalDays.length-1;i++){
				prefixField = "range"+i;
				List<Field> hasRangefields = new ArrayList<>(16);
				List<Object> hasRangevalues = new ArrayList<>(16);
				
				hasRangefields.add(new Field(prefixField+"qty", DataType.BigDecimalType));
				hasRangevalues.add(BigDecimal.ZERO);
				
				hasRangefields.add(new Field(prefixField+"standardamount", DataType.BigDecimalType));
				hasRangevalues.add(BigDecimal.ZERO);
								
				hasRangefields.add(new Field(prefixField+"actualamount", DataType.BigDecimalType));
				hasRangevalues.add(BigDecimal.ZERO);
						
				intervalRangeDataSet = intervalRangeDataSet.addFields(hasRangefields.toArray(new Field[0]),hasRangevalues.toArray());
				
				commonrangesb.append(prefixField);
				commonrangesb.append("qty");
				commonrangesb.append(",");
				commonrangesb.append(prefixField);
				commonrangesb.append("standardamount");
				commonrangesb.append(",");
				commonrangesb.append(prefixField);
				commonrangesb.append("actualamount");
				commonrangesb.append(",");					
			}
			if(bigRangeQuery){
				commonrangesb.append("rangeflag");
			}
			// The select list ends with a comma when rangeflag is not appended, which is harmless
			// because Java's split drops trailing empty strings.
			intervalRangeDataSet = intervalRangeDataSet.map(new HasRangePrefixFieldMapFunction(intervalRangeDataSet.getRowMeta()));
			JoinDataSetX joinDataSetT = calrangeDataSet2.leftJoin(intervalRangeDataSet);
			joinDataSetT = StockAgeReportUtil.getTargetJoinDataSet(joinDataSetT, groupUnionStrSet, reportParam, false);
			calrangeDataSet2 = joinDataSetT.select(leftFields.toString().split(","),commonrangesb.toString().split(","));

			// 分组处理逻辑，取最大数量，然后金额数量排重之后，数量相加
			calrangeDataSet2 = calrangeDataSet2.filter("baseqty <> 0");						
			// 逐个字段取最大值
			if(bigRangeQuery){
				calrangeDataSet2 = calrangeDataSet2.groupBy((StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet)+",rangeflag").split(",")).max("baseqty").max("actualamount").max("standardamount").max("hasbaseqty").max("hasstandardamount").max("hasactualamount");
			}else{
				// Per display key, the left-side totals and has* values take max across joined
				// rows, while the range columns added by the loop below are summed.
				calrangeDataSet2 = calrangeDataSet2.groupBy(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet).split(",")).max("baseqty").max("actualamount").max("standardamount").max("hasbaseqty").max("hasstandardamount").max("hasactualamount");
			}
			
			for(int i=0;i<intervalDays.length-1;i++){
				prefixField = "range"+i;
				calrangeDataSet2 = calrangeDataSet2.sum(prefixField+"qty").sum(prefixField+"standardamount").sum(prefixField+"actualamount");
			}
			// CalRangeJudgeHasFieldMapFuction runs once per range prefix, each pass built from the
			// row meta current at that point.
			for(int i=0;i<intervalDays.length-1;i++){
				prefixField = "range"+i;
				calrangeDataSet2 = calrangeDataSet2.map(new CalRangeJudgeHasFieldMapFuction(calrangeDataSet2.getRowMeta(),prefixField));
			}

			// 在天数后插入amount列
			prefixField = "range"+(intervalDays.length-1);
			
			List<Field> hasMoreXDayfields = new ArrayList<>(16);
			List<Object> hasMoreXDayvalues = new ArrayList<>(16);
			hasMoreXDayfields.add(new Field(prefixField+"qty", DataType.BigDecimalType));
			hasMoreXDayvalues.add(BigDecimal.ZERO);
			
			hasMoreXDayfields.add(new Field(prefixField+"standardamount", DataType.BigDecimalType));
			hasMoreXDayvalues.add(BigDecimal.ZERO);
							
			hasMoreXDayfields.add(new Field(prefixField+"actualamount", DataType.BigDecimalType));
			hasMoreXDayvalues.add(BigDecimal.ZERO);

			// 插入汇总列金额字段
			hasMoreXDayfields.add(new Field("amount", DataType.BigDecimalType));
			hasMoreXDayvalues.add(BigDecimal.ZERO);
			
			for(int i=0;i<intervalDays.length;i++){
				String amountField = "range"+i+"amount";
				hasMoreXDayfields.add(new Field(amountField, DataType.BigDecimalType));
				hasMoreXDayvalues.add(BigDecimal.ZERO);
			}

			calrangeDataSet2 = calrangeDataSet2.addFields(hasMoreXDayfields.toArray(new Field[0]),hasMoreXDayvalues.toArray());
			// MoreXDayFieldMapFunction gets the last prefix and its index so it can fill the
			// bucket beyond the final interval.
			calrangeDataSet2 = calrangeDataSet2.map(new MoreXDayFieldMapFunction(calrangeDataSet2.getRowMeta(),prefixField,intervalDays.length-1));// 计算超过最后一个区间时间
           	String[] fieldNames = calrangeDataSet2.getRowMeta().getFieldNames();
           	if(fieldNames!=null && fieldNames.length > 0){
           		Set<String> rangeAmountQtySet = new HashSet<>(16);		           		
           		for (String fieldName : fieldNames) {
						// Keeps range columns that are not standard or actual amounts. For
						// example, range0qty and range2amount are kept, while range0actualamount
						// and range0standardamount are dropped.
						if(!StringUtils.isEmpty(fieldName) && !(fieldName.contains("range") && (fieldName.contains("standardamount")||fieldName.contains("actualamount")))&& fieldName.contains("range")){
							rangeAmountQtySet.add(fieldName);
						}	
				}
           		reportParam.setRangeAmountQtySet(rangeAmountQtySet);
           	}    		       			
		}else{
			JoinDataSetX joinDataSetT = calrangeDataSet2.leftJoin(intervalRangeDataSet);
			joinDataSetT = StockAgeReportUtil.getTargetJoinDataSet(joinDataSetT, groupUnionStrSet, reportParam, false);
			leftFields = new StringBuilder(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet)).append(",baseqty,standardamount,actualamount");
			calrangeDataSet2 = joinDataSetT.select(leftFields.toString().split(","),"interrangeqty,interrangeamount,rangeflag".split(","));


			// 分组处理逻辑，取最大数量，然后金额数量排重之后，数量相加
			calrangeDataSet2 = calrangeDataSet2.filter("baseqty <> 0");
			// Rows are first reduced per display key by RangeIntervalDaysReduceGroupFunction, then
			// summed again with rangeflag added to the keys.
			calrangeDataSet2 = calrangeDataSet2.groupBy(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet).split(",")).reduceGroup(new RangeIntervalDaysReduceGroupFunction(calrangeDataSet2.getRowMeta()));
			groupUnionStrSet.add("rangeflag");
			calrangeDataSet2 = calrangeDataSet2.groupBy(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet).split(",")).sum("interrangeqty").sum("interrangeamount");
		}

		DynamicObject materialgroupstandard = reportParam.getMaterialgroupstandard();

		DynamicObjectCollection mulmaterialgroup = reportParam.getMulmaterialgroup();

		// The material-group join runs when grouping by material group is requested, a grouping
		// standard is given, or material groups are selected.
		if(reportParam.isHasMaterialgroup() || (materialgroupstandard != null) || (mulmaterialgroup!=null && !mulmaterialgroup.isEmpty())) {


			// This fixed id serves as the grouping standard only when no standard was chosen.
			Object pkValue = 730148448254487552L;
			//如果 materialgroupstandard 为空那么 默认的数据是系统默认的标准
			if(materialgroupstandard != null)
				pkValue = materialgroupstandard.getPkValue();

			QFilter classqf = new QFilter("standard","=",pkValue);

			if(reportParam.getMaterialIds()!=null && reportParam.getMaterialIds().size()>0)
				classqf.and("material.id","in",reportParam.getMaterialIds());

			DynamicObjectCollection materialgroup = reportParam.getMulmaterialgroup();

			if(materialgroup !=null && materialgroup.size() >0){
				// Selected groups are matched on group.longnumber through getGroupFilter with its
				// flag set to false.
				classqf.and(kd.fi.cal.common.util.ReportUtil.getGroupFilter(materialgroup,false,"group.longnumber"));
			}

			OrmInput costInfobillIO = new OrmInput(this.getClass().getName(), "bd_materialgroupdetail",
					"standard,group as materialgroup,group.number as groupnumber,material,material.number as materialnumber",
					new QFilter[]{classqf});
			// Reads one row per material-group assignment under the chosen standard, aliasing
			// group to materialgroup so it matches the report column.
			DataSetX classifiedMaterialDataSet = ctx.getCurrentJob().fromInput(costInfobillIO);

			StringBuilder selectsBuilder = new StringBuilder();
			String[] selects = calrangeDataSet2.getRowMeta().getFieldNames();

			for(String fieldName:selects)
			{
				// Any existing materialgroup column is dropped so that the joined one replaces it
				// without a name clash.
				if ("materialgroup".equals(fieldName))
					continue;
				selectsBuilder.append(fieldName);
				selectsBuilder.append(",");
			}


			String selectStr = selectsBuilder.substring(0,selectsBuilder.length()-1);

			calrangeDataSet2 = calrangeDataSet2.select(selectStr.split(","));

			String[] leftField = calrangeDataSet2.getRowMeta().getFieldNames();
			// Joins on material, keeps every left column and takes only materialgroup from the
			// assignments; a material with several assignment rows yields one row for each.
			DataSetX resultDataSet = calrangeDataSet2.join(classifiedMaterialDataSet)
					.on("material", "material")
					.select(leftField, new String[]{"materialgroup"});


			if(reportParam.isHasMaterialgroup() && !reportParam.isHasMaterialGroupOtherFlag()){
				// Summary by material group collapses rows to cost account, costing org, group and
				// currency; the group's other-materials flag must be off.
				String groupStr = "costaccount,calorg,materialgroup,currency";
				if(showAgeGroup){    // 需要计算的字段
					resultDataSet = resultDataSet.groupBy(groupStr.split(",")).sum("baseqty").sum("amount");

					// Sums every range index including the last, because the age-group path
					// created range{i}qty and range{i}amount for all of them.
					for(int i=0;i<intervalDays.length;i++){
						String prefixField = "range"+i;
						String qtyField = prefixField+"qty";
						String amountField = prefixField+"amount";
						resultDataSet = resultDataSet.sum(qtyField).sum(amountField);
					}
				}else{
					groupStr = "costaccount,calorg,materialgroup,currency,rangeflag";
					resultDataSet = resultDataSet.groupBy(groupStr.split(",")).sum("interrangeqty").sum("interrangeamount");
	 
					List<Field> intervalStrfield = new ArrayList<>(16);
					List<Object> intervalStrvalue = new ArrayList<>(16);
					intervalStrfield.add(new Field("interrangestr", DataType.StringType));
					intervalStrvalue.add(null);
					
					resultDataSet = resultDataSet.addFields(intervalStrfield.toArray(new Field[0]),intervalStrvalue.toArray()); // 返回字符串区间
					// InterRangeStrMapFunction gets the retrospect days and two localized day
					// labels to build the interval text; rows left with a null interrangeqty are
					// then removed.
					resultDataSet = resultDataSet.map(new InterRangeStrMapFunction(resultDataSet.getRowMeta(), reportParam.getRetrospectDays(),ResManager.loadKDString("天", "NewBuildSumDataxTransform_0", "fi-cal-report", new Object[0]),ResManager.loadKDString("天及以上", "NewBuildSumDataxTransform_1", "fi-cal-report", new Object[0])));
					QFilter qFilter = new QFilter("interrangeqty", "!=", null);
					resultDataSet = resultDataSet.filter(qFilter.toString());
				} 
			}else{
				// Detail rows keep their own keys; only the non-age-group layout needs the
				// interval text column.
				if(!showAgeGroup){
					List<Field> intervalStrfield = new ArrayList<>(16);
					List<Object> intervalStrvalue = new ArrayList<>(16);
					intervalStrfield.add(new Field("interrangestr", DataType.StringType));
					intervalStrvalue.add(null);
					
					resultDataSet = resultDataSet.addFields(intervalStrfield.toArray(new Field[0]),intervalStrvalue.toArray()); // 返回字符串区间
					resultDataSet = resultDataSet.map(new InterRangeStrMapFunction(resultDataSet.getRowMeta(), reportParam.getRetrospectDays(),ResManager.loadKDString("天", "NewBuildSumDataxTransform_0", "fi-cal-report", new Object[0]),ResManager.loadKDString("天及以上", "NewBuildSumDataxTransform_1", "fi-cal-report", new Object[0])));
					QFilter qFilter = new QFilter("interrangeqty", "!=", null);
					resultDataSet = resultDataSet.filter(qFilter.toString());
				}
			}

			return resultDataSet;
		}else{
			 
			// 库龄排重之后返回区间
			if(!showAgeGroup){
				List<Field> intervalStrfield = new ArrayList<>(16);
				List<Object> intervalStrvalue = new ArrayList<>(16);
				intervalStrfield.add(new Field("interrangestr", DataType.StringType));
				intervalStrvalue.add(null);
				 
				calrangeDataSet2 = calrangeDataSet2.addFields(intervalStrfield.toArray(new Field[0]),intervalStrvalue.toArray());
				calrangeDataSet2 = calrangeDataSet2.map(new InterRangeStrMapFunction(calrangeDataSet2.getRowMeta(), reportParam.getRetrospectDays(),ResManager.loadKDString("天", "NewBuildSumDataxTransform_0", "fi-cal-report", new Object[0]),ResManager.loadKDString("天及以上", "NewBuildSumDataxTransform_1", "fi-cal-report", new Object[0])));
				QFilter qFilter = new QFilter("interrangeqty", "!=", null);
				calrangeDataSet2 = calrangeDataSet2.filter(qFilter.toString());
			}
		}
	
		return calrangeDataSet2; 
	}

}
