/*
 * Fills in the age-range breakdown of stock-age detail rows when the ranges already on a row don't
 * add up to its base quantity. doTransform first finds the materials whose summed interrangeqty is
 * below baseqty. For each date segment it queries posted cost records and initial bills for those
 * materials, removes transfers that stay inside the chosen grouping dimension, assigns range
 * flags, and merges the rows into the source data. It stops querying a material once its ranges
 * cover its quantity. It then pivots or labels the ranges, optionally regroups by material
 * classification, and appends total rows per cost account, calorg and currency.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.function.AddSumClassFieldDataSetReduceFunc;
import kd.fi.cal.report.newreport.stockagelrpt.function.AddSumUnClassFieldDataSetReduceFunc;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalRangeJudgeHasFieldDataSetMapFuction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostRecordDataSetUnUnionMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.DealTranBillSrcTgtDataSetFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.HasBaseqtyAmountDataSetMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.InterDataSetRangeStrMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.MoreXDayFieldDataSetMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.RangeIntervalDaysDataSetMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.RangeIntervalDaysDataSetReduceFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.SrcDataRangeFlagUpdateMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.SrcDataRangeFlagUpdateReduceFunction;

/**
 * 明细行的库龄区间组装
 * 
 * */
public class CaluteRangeRowDataTransform implements IDataTransform{
	
	// 成本表
	private static final String COSTRECORD = "costrecord";
	// 不更新期末的业务类型
	private Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
	// 调拨相关单据
	private static final String[] TRANS_ENTITIE = new String[] { "im_transdirbill", "im_transoutbill", "im_transinbill" };
	
	/**
	 * Logs how many materials still need extra range rows, before the loop and after each date
	 * segment.
	 */
	private static final Log logger = LogFactory.getLog(CaluteRangeRowDataTransform.class);
	
	/**
	 * Supplies every setting the transform reads: grouping columns, interval days, date ranges and
	 * field names, currency maps and display flags.
	 */
	private StockAgeReportBplatParam reportParam;
	
	/**
	 * The instance field notUpdBalBizType is filled here, by its initializer, once for each new
	 * transformer, so each report run uses the settings current at construction.
	 */
	public CaluteRangeRowDataTransform(StockAgeReportBplatParam reportParam) {
		this.reportParam = reportParam;
	}
	
	@Override
	public DataSet doTransform(DataSet srcData) {
		// Materials that still lack enough range quantity; the loop replaces this set after each
		// date segment, and an empty set stops further queries.
		Set<Long> needQueryMatIds = new HashSet<>();

		// Works on a copy, so srcData keeps its original rows for the later union with queried
		// rows.
		DataSet copySrcData = srcData.copy();
		// 库存账与成本表关联后的金额数量拆分行组合汇总
		Set<String> groupRangeUnionStrSet = new HashSet<>(16);
		// 获取已选择的分组字段
		groupRangeUnionStrSet.addAll(reportParam.getShowKeyColsSet());
		// 必填字段分组
		groupRangeUnionStrSet.add("materialnumber");
		// These required columns are always part of the key, whatever the user picked, so rows of
		// different materials, units or currencies are never merged.
		groupRangeUnionStrSet.add("materialmodel");
		groupRangeUnionStrSet.add("baseunit");
		groupRangeUnionStrSet.add("currency");
		groupRangeUnionStrSet.add("amtprecision");

		// The false argument and the set give the comma-joined key string; the code later splits
		// it on commas for each groupBy.
		String rangeUnionStr = StockAgeReportUtil.getCommonGroupBy(false, groupRangeUnionStrSet);

		// interrangeqty is summed across the range rows of a key, but baseqty is taken with max
		// because each of those rows carries the same total. Example: two rows with baseqty 100
		// and interrangeqty 30 and 30 give baseqty 100 and interrangeqty 60.
		copySrcData = copySrcData.groupBy(rangeUnionStr.split(",")).sum("interrangeqty").max("baseqty").finish();
		// 各区间基本数量大于0、并且各区间基本数量大于区间数量
		copySrcData = copySrcData.filter("baseqty > 0 and baseqty > interrangeqty");

		String[] intervalDays = reportParam.getIntervalDays();
		// Collects every material whose key still has uncovered quantity, such as the 100 against
		// 60 above.
		for (Row row : copySrcData) {
			Long materialId = row.getLong("material");
			needQueryMatIds.add(materialId);
		}
		logger.info("CaluteRangeRowDataTransform copySrcData needQueryMatIds:" + needQueryMatIds.size());
		// 存在基本数量大于区间数量的物料时，按日期分段查询成本记录和期初补足区间数量
		if (!needQueryMatIds.isEmpty()) {
			Set<String> groupUnionStrSet = new HashSet<>(16);
			// 获取已选择的分组字段
			groupUnionStrSet.addAll(reportParam.getShowKeyColsSet());
			// This key leaves out amtprecision, which the cost record query returns as a constant
			// 0 column instead.
			groupUnionStrSet.add("baseunit");
			groupUnionStrSet.add("currency");
			groupUnionStrSet.add("materialnumber");
			groupUnionStrSet.add("materialmodel");
			String groupUnionStr = StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet);
			// 拼接单据 商品过滤字段
			groupUnionStr = groupUnionStr + ",billtype,biztype,bizbillentryid,calbilltype,baseqty,noupdatecalfields";

			// Blank entries from the split are skipped when building the lookup set below, so a
			// trailing or doubled comma adds no empty field.
			String selectFields = StockAgeReportUtil.getSelectFieldByEntity("cal_costrecord", groupUnionStr.split(","));
			Set<String> groupUnionTeapStrSet = new HashSet<>(16);
			// 获取已选择的分组字段
			for (String groupStr : groupUnionStr.split(",")) {
				if (!StringUtils.isBlank(groupStr)) {
					groupUnionTeapStrSet.add(groupStr);
				}
			}

			// 特殊分组字段组装特殊字段
			if (groupUnionTeapStrSet.contains("storageorg")) {
				selectFields = selectFields + ",storageorgunit as storageorg";
			}
			if (groupUnionTeapStrSet.contains("materialcategory")) {
				selectFields = selectFields + ",entry.stocktype as materialcategory";
			}
			if (groupUnionTeapStrSet.contains("group")) {
				selectFields = selectFields + ",entry.warehouse.group as group";
			}
			// Adds zero amount and precision columns and renames the configured date field to
			// bookdate, so cost rows carry the same column names that the range mapping and the
			// later select expect.
			selectFields = selectFields
					+ ",entry.material.modelnum as materialmodel,entry.material.number as materialnumber, 0 as actualamount, 0 as amtprecision,0 as standardamount,"
					+ reportParam.getCostrecordDateName() + " as bookdate";

			// Only audited, non-split, non-initial cost records with amount-forwarding inventory
			// types and updating business types are counted.
			QFilter commonFilter = StockAgeReportUtil.buildShowDataFilter(COSTRECORD, reportParam);
			// 非拆分生成的记录
			commonFilter.and("issplitcreate", "=", Boolean.FALSE);
			// 非期初单据
			commonFilter.and("isinitbill", "=", Boolean.FALSE);
			commonFilter.and("biztype", "not in", notUpdBalBizType);
			commonFilter.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
			// 单据状态审核完成
			commonFilter.and("billstatus", "=", "C");

			// 查询出库和入库全部数据
			QFilter rangeCostRecordFilter = QFilter.of("calbilltype = 'IN' and entry.baseqty > 0");
			// Keeps only stock increases: inbound bills with positive quantity, or outbound bills
			// with negative quantity, such as returns.
			rangeCostRecordFilter.or(QFilter.of("calbilltype = 'OUT' and entry.baseqty < 0"));
			// 其他维度条件补上
			String filterStr = StockAgeReportUtil.getNoStatisticalFilterStr(reportParam.getNostatistical());

			rangeCostRecordFilter.and(commonFilter);

			// The cost record and initial bill date lists are built from the same start, end and
			// split size and are read with the same index i, so they must have equal length.
			List<QFilter> costRecorddateSplitFilters = StockAgeReportUtil.getDateSplitFilters(
					reportParam.getIntervalStartDate(), reportParam.getEndRangeDate(),
					reportParam.getCostrecordDateName(), true, reportParam.getBookDateSplitSize());
			List<QFilter> initdateSplitFilters = StockAgeReportUtil.getDateSplitFilters(
					reportParam.getIntervalStartDate(), reportParam.getEndRangeDate(), reportParam.getInitbillDateName(),
					true, reportParam.getBookDateSplitSize());

			if (costRecorddateSplitFilters != null && costRecorddateSplitFilters.size() > 0) {
				// Walks the date segments from the last index down to the first, so the segment
				// with the highest index is queried first.
				for (int i = costRecorddateSplitFilters.size() - 1; i >= 0; i--) {
					// Skips the queries for the remaining segments once every material's range
					// quantity is covered.
					if (!needQueryMatIds.isEmpty()) {
						// 查询成本记录表
						QFilter rangeCostRecordSetTQfilter = new QFilter("entry.material", "in", needQueryMatIds);
						rangeCostRecordSetTQfilter.and(rangeCostRecordFilter);
						rangeCostRecordSetTQfilter.and(costRecorddateSplitFilters.get(i));

						DataSet rangeCostRecordSetT = QueryServiceHelper.queryDataSet(this.getClass().getName(),
								"cal_costrecord", selectFields, rangeCostRecordSetTQfilter.toArray(), "");
						// Applies the user's exclusion condition before mapping currencies and
						// precision for each cost row.
						rangeCostRecordSetT = rangeCostRecordSetT.filter(filterStr);
						rangeCostRecordSetT = rangeCostRecordSetT.map(new CostRecordDataSetUnUnionMapFunction(
								rangeCostRecordSetT.getRowMeta(), reportParam.getCostAccountCurrencyMap(),
								reportParam.getLocalcurrency().getLong("id"), reportParam.getCurrencyAmtprecisionMap(),
								reportParam.getAmountPrecision()));

						// A second query reads only transfer bills in the same segment, so each
						// cost row can be matched to the other side of its transfer.
						QFilter transBillFilter = new QFilter("bizentityobject", "in", TRANS_ENTITIE);
						if (reportParam.getMulCategoryIdSet() != null && !reportParam.getMulCategoryIdSet().isEmpty()) {
							transBillFilter.and("entry.stocktype", "in", reportParam.getMulCategoryIdSet());
						}
						transBillFilter.and("entry.material", "in", needQueryMatIds);

						transBillFilter.and(commonFilter);
						transBillFilter.and(costRecorddateSplitFilters.get(i));

						// 查询调拨单据
						String transBillSelects = "transtype,entry.bizbillentryid as bizbillentryid,"
								+ "entry.material as material,entry.warehouse.group as warehousegroup,entry.warehouse"
								+ " as warehouse,entry.location as location,entry.owner as owner,costaccount,entry.calrange as calrange,"
								+ "bizentityobject,calbilltype,billtype,biztype,invscheme,"
								+ "case when bizentityobject='im_transdirbill' then entry.bizbillentryid when bizentityobject='im_transinbill' then entry.srcbillentryid when bizentityobject='im_transoutbill' then entry.bizbillentryid else 0L end as "
								+ "srcbizbillentryid";

						// srcbizbillentryid uses the source entry id for transfer-in bills and the
						// own entry id otherwise, so the in side and out side of one transfer
						// share a key.
						DataSet transBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
								"cal_costrecord", transBillSelects, transBillFilter.toArray(), null);
						transBillDataSet = transBillDataSet.filter(filterStr);

						// Each key's in and out rows are reduced into one row holding the paired
						// in/out warehouse, location, owner, group and cost account.
						transBillDataSet = transBillDataSet.groupBy(new String[] { "srcbizbillentryid" })
								.reduceGroup(new DealTranBillSrcTgtDataSetFunction());
						// 添加调拨字段辅助判断
						String transdirFields = "transtype,ingroup,outgroup,inwarehouse,outwarehouse,inlocation,outlocation,inowner,"
								+ "outowner,outcostaccount,outcalrange";

						// A left join keeps every cost row; rows that match no transfer get null
						// transfer columns.
						String[] rangeFields = rangeCostRecordSetT.getRowMeta().getFieldNames();
						rangeCostRecordSetT = rangeCostRecordSetT.leftJoin(transBillDataSet)
								.on("bizbillentryid", "bizbillentryid").on("material", "material")
								.on("calbilltype", "calbilltype").select(rangeFields, transdirFields.split(","))
								.finish();

						// 根据分组维度过滤调拨数据
						String filterString = null;
						// The finest grouping dimension chosen decides which transfers count. A
						// row is kept when either side is missing or the two sides differ, so a
						// move from L1 to L1 is dropped and a move from L1 to L2 is kept. Rows
						// with no transfer match pass through the null tests.
						if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "location")) {
							filterString = "(inlocation = null and outlocation <> null) or (inlocation <> null and outlocation = null) or (inlocation = null and outlocation = null and (inwarehouse = null or outwarehouse = null"
									+ " or (inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse))) or (inlocation <> null and outlocation <> null and inlocation <> outlocation)";
						} else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "warehouse")) {
							filterString = "inwarehouse = null or outwarehouse = null or (inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse)";
						} else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "group")) {
							// Besides different groups, rows whose transtype is not 'A' are kept.
							filterString = "transtype <> 'A' or ingroup = null or outgroup = null or (ingroup <> null and outgroup <> null and ingroup <> outgroup)";
						} else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "storageorg")) {
							filterString = "transtype <> 'A'";
						} else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "owner")) {
							filterString = "inowner = null or outowner = null or (inowner <> null and outowner <> null and inowner <> outowner)";
						} else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "material")) {
							// At material level only a change of cost account between the two
							// sides keeps a transfer.
							filterString = "costaccount = null or outcostaccount = null or  (costaccount <> outcostaccount)";
						}
						if (filterString != null) {
							rangeCostRecordSetT = rangeCostRecordSetT.filter(filterString);
						}
						// 未按仓位分组时排除该单据类型
						if (!StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "location")) {
							// When location is not a grouping dimension, rows of this one fixed
							// bill type id are excluded.
							rangeCostRecordSetT = rangeCostRecordSetT.filter("billtype <> 757727698490869760");
						}
						boolean showAgeGroup = reportParam.isShowAgeGroup();

						// Assigns each row a rangeflag and its range quantity from its bookdate,
						// the interval days, the end date and the retrospect days.
						rangeCostRecordSetT = rangeCostRecordSetT
								.map(new RangeIntervalDaysDataSetMapFunction(rangeCostRecordSetT.getRowMeta(),
										intervalDays, reportParam.getEndDate(), reportParam.getRetrospectDays(),
										showAgeGroup));

						// 增加区间处理
						String rangeUnionStr1 = rangeUnionStr + ",rangeflag";
						if (showAgeGroup) {
							// Sums per key and range flag. interrangeamount is summed only in the
							// list display, where it is kept as a column.
							rangeCostRecordSetT = rangeCostRecordSetT.groupBy(rangeUnionStr1.split(",")).sum("interrangeqty")
									.sum("baseqty").sum("actualamount").sum("standardamount").finish();
						} else {
							rangeCostRecordSetT = rangeCostRecordSetT.groupBy(rangeUnionStr1.split(",")).sum("interrangeqty")
									.sum("baseqty").sum("actualamount").sum("standardamount")
									.sum("interrangeamount").finish();
						}
						// 整理合并字段顺序
						rangeCostRecordSetT = rangeCostRecordSetT.select(srcData.getRowMeta().getFieldNames());

						// 查询期初资料
						QFilter rangeInitSetTQfilter = StockAgeReportUtil.getCostAdjustFilter(reportParam);
						// Uses the same index i as the cost record segment, so both sources cover
						// the same date window.
						rangeInitSetTQfilter.and(initdateSplitFilters.get(i));
						rangeInitSetTQfilter.and("entryentity.material", "in", needQueryMatIds);
						// 查询存货单据组合关联字段
						String initRangeUnionStr = StockAgeReportUtil.getCommonGroupBy(false, groupRangeUnionStrSet);

						// 拼接单据 商品过滤字段
						initRangeUnionStr = initRangeUnionStr + ",baseqty,noupdatecalfields,";

						// The trailing comma yields an empty entry, which the isBlank test drops
						// from the lookup set.
						String initSelectFields = StockAgeReportUtil.getSelectFieldByEntity("cal_initbill",
								initRangeUnionStr.split(","));
						Set<String> initTeapStrSet = new HashSet<>(16);
						// 获取已选择的分组字段
						for (String groupStr : initRangeUnionStr.split(",")) {
							if (!StringUtils.isBlank(groupStr)) {
								initTeapStrSet.add(groupStr);
							}
						}

						// 特殊分组字段组装特殊字段
						if (initTeapStrSet.contains("storageorg")) {
							initSelectFields = initSelectFields + ",entryentity.storageorgunit as storageorg";
						}
						if (initTeapStrSet.contains("materialcategory")) {
							initSelectFields = initSelectFields + ",entryentity.stocktype as materialcategory";
						}
						if (initTeapStrSet.contains("group")) {
							initSelectFields = initSelectFields + ",entryentity.warehouse.group as group";
						}
						// The initial bill's local currency is aliased to currency, so it matches
						// the currency column of the cost records.
						if (initTeapStrSet.contains("currency")) {
							// 本位币作为币别
							initSelectFields = initSelectFields + ",localcurrency as currency";
						}
						// Every initial bill row is tagged 'IN' as calbilltype, so it counts as an
						// inbound receipt.
						initSelectFields = initSelectFields
								+ ",entryentity.material.modelnum as materialmodel,entryentity.material.number as materialnumber, 0 as actualamount, "
								+ "0 as amtprecision,0 as standardamount," + reportParam.getInitbillDateName()
								+ " as bookdate,'IN' as calbilltype";
						// 查询期初单据
						DataSet rangeInitSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_initbill",
								initSelectFields, rangeInitSetTQfilter.toArray(), "");
						rangeInitSet = rangeInitSet.map(new CostRecordDataSetUnUnionMapFunction(rangeInitSet.getRowMeta(),
								reportParam.getCostAccountCurrencyMap(), reportParam.getLocalcurrency().getLong("id"),
								reportParam.getCurrencyAmtprecisionMap(), reportParam.getAmountPrecision()));
						rangeInitSet = rangeInitSet
								.map(new RangeIntervalDaysDataSetMapFunction(rangeInitSet.getRowMeta(), intervalDays,
										reportParam.getEndDate(), reportParam.getRetrospectDays(), showAgeGroup));
						if (showAgeGroup) {
							rangeInitSet = rangeInitSet.groupBy(rangeUnionStr1.split(",")).sum("interrangeqty")
									.sum("baseqty").sum("actualamount").sum("standardamount").finish();
						} else {
							rangeInitSet = rangeInitSet.groupBy(rangeUnionStr1.split(",")).sum("interrangeqty")
									.sum("baseqty").sum("actualamount").sum("standardamount")
									.sum("interrangeamount").finish();
						}
						rangeInitSet = rangeInitSet.select(srcData.getRowMeta().getFieldNames());

						// 合并成本表和期初金额数量字段
						srcData = srcData.union(rangeCostRecordSetT).union(rangeInitSet);
						// 汇总。
						srcData = srcData.groupBy(rangeUnionStr.split(",")).reduceGroup(
								new SrcDataRangeFlagUpdateReduceFunction(srcData.getRowMeta()));
						// 增加区间处理
						if (showAgeGroup) {
							// baseqty, actualamount and standardamount use max so per-key totals
							// repeated on every range row aren't multiplied by the union.
							srcData = srcData.groupBy(rangeUnionStr1.split(",")).sum("interrangeqty").max("baseqty")
									.max("actualamount").max("standardamount").finish();
						} else {
							srcData = srcData.groupBy(rangeUnionStr1.split(",")).sum("interrangeqty").max("baseqty")
									.max("actualamount").max("standardamount").sum("interrangeamount").finish();
						}

						// 已补足区间数量的物料不再进入后续查询
						DataSet srcDataCp = srcData.copy();
						// Recomputes coverage per key. Example: baseqty 100 with interrangeqty 100
						// drops the material, while 100 against 80 keeps it for the next segment.
						srcDataCp = srcDataCp.groupBy(rangeUnionStr.split(",")).sum("interrangeqty").max("baseqty")
								.finish();
						srcDataCp = srcDataCp.filter("baseqty" + " <> 0");
						srcDataCp = srcDataCp.filter("baseqty > 0 and baseqty > interrangeqty");
						needQueryMatIds = new HashSet<>(16);
						for (Row row : srcDataCp) {
							Long materialId = row.getLong("material");
							needQueryMatIds.add(materialId);
						}

						logger.info("CaluteRangeRowDataTransform srcDataCp needQueryMatIds:" + needQueryMatIds.size());
					}
				}
			}
		}

		// 是否按库龄分组显示
		boolean showAgeGroup = reportParam.isShowAgeGroup();

		// 去掉基本数量为0的行
		if (showAgeGroup) {
			// Pivot mode: rows with no base quantity are removed before the range columns are
			// added.
			srcData = srcData.filter("baseqty" + " <> 0");
			// 原有基础增加给定的区间值
			srcData = srcData.map(new HasBaseqtyAmountDataSetMapFunction(srcData.getRowMeta(), reportParam.getIntervalDays()));
			// 汇总
			GroupbyDataSet groupbyDataSet = srcData.groupBy(rangeUnionStr.split(","));
			// n interval boundaries give n-1 range columns. Example: 4 entries in intervalDays
			// give range0 to range2, each with qty, standardamount and actualamount.
			for (int i = 0; i < intervalDays.length - 1; i++) {
				String prefixField = "range" + i;
				groupbyDataSet = groupbyDataSet.sum(prefixField + "qty").sum(prefixField + "standardamount")
						.sum(prefixField + "actualamount");
			}
			// Totals and has* flags use max, because each range row repeats them.
			groupbyDataSet = groupbyDataSet.max("baseqty").max("actualamount").max("standardamount").max("hasbaseqty")
					.max("hasstandardamount").max("hasactualamount");

			srcData = groupbyDataSet.finish();

			for (int i = 0; i < intervalDays.length - 1; i++) {
				String prefixField = "range" + i;
				// Each range column is adjusted in turn against the has* totals; the final map
				// then fills the columns beyond the last boundary.
				srcData = srcData.map(new CalRangeJudgeHasFieldDataSetMapFuction(srcData.getRowMeta(), prefixField));
			}
			srcData = srcData.map(new MoreXDayFieldDataSetMapFunction(srcData.getRowMeta(), reportParam.getIntervalDays()));
		} else {
			srcData = srcData.filter("baseqty" + " <> 0");
			// List mode: range flags are updated per row, then each key's rows are reduced into
			// per-range rows, and rows without a range quantity are removed.
			srcData = srcData.map(new SrcDataRangeFlagUpdateMapFunction(srcData.getRowMeta()));
			// 汇总。
			srcData = srcData.groupBy(rangeUnionStr.split(",")).reduceGroup(new RangeIntervalDaysDataSetReduceFunction(srcData.getRowMeta()));
			// 去掉区间数量为null的数据。
			srcData = srcData.filter("interrangeqty" + " != null");
		}
		DynamicObject materialgroupstandard = reportParam.getMaterialgroupstandard();
		DynamicObjectCollection mulmaterialgroup = reportParam.getMulmaterialgroup();
		boolean isHasMaterialgroup = reportParam.isHasMaterialgroup();
		// Classification lookup runs if summary by classification is on, a standard is chosen, or
		// any classification groups are selected.
		if (isHasMaterialgroup || materialgroupstandard != null || (mulmaterialgroup != null && !mulmaterialgroup.isEmpty())) {
			// 获取标准物料分类id
			Object pkValue = 730148448254487552L;
			// The fixed id is the standard used unless the parameters name one.
			if (materialgroupstandard != null) {
				pkValue = materialgroupstandard.getPkValue();
			}
			QFilter classqf = new QFilter("standard", "=", pkValue);
			if (reportParam.getMaterialIds() != null && reportParam.getMaterialIds().size() > 0) {
				// 按所选物料过滤
				classqf.and("material.id", "in", reportParam.getMaterialIds());
			}
			DynamicObjectCollection materialgroup = reportParam.getMulmaterialgroup();
			if (materialgroup != null && materialgroup.size() > 0) {
				classqf.and(ReportUtil.getGroupFilter(materialgroup, false, "group.longnumber"));
			}

			DataSet classifiedMaterialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"bd_materialgroupdetail",
					"standard,group as materialgroup,group.number as groupnumber,material,material.number as materialnumber",
					classqf.toArray(), null);

			// 关联物料分类
			StringBuilder selectsBuilder = new StringBuilder();
			// Drops any existing materialgroup column, so the joined classification column can
			// take that name without a clash.
			String[] selects = srcData.getRowMeta().getFieldNames();
			for (String fieldName : selects) {
				if (!"materialgroup".equals(fieldName)) {
					selectsBuilder.append(fieldName).append(",");
				}
			}
			String selectStr = selectsBuilder.substring(0, selectsBuilder.length() - 1);
			srcData = srcData.select(selectStr.split(","));

			String leftField[] = srcData.getRowMeta().getFieldNames();
			// A material listed in more than one matching classification group gets one row for
			// each group.
			srcData = srcData.join(classifiedMaterialDataSet).on("material", "material")
					.select(leftField, new String[] { "materialgroup" }).finish();
			if (isHasMaterialgroup) {
				// 按物料分类汇总
				String groupStr = "costaccount,calorg,materialgroup,currency";
				if (showAgeGroup) {
					GroupbyDataSet groupbyDataSet = srcData.groupBy(groupStr.split(","));
					groupbyDataSet = groupbyDataSet.sum("baseqty").sum("amount");
					// This sum covers every index from 0 to intervalDays.length - 1, one more than
					// the pivot step above.
					for (int i = 0; i < intervalDays.length; i++) {
						String prefixField = "range" + i;
						String qtyField = prefixField + "qty";
						String amountField = prefixField + "amount";
						groupbyDataSet = groupbyDataSet.sum(qtyField).sum(amountField);
					}
					srcData = groupbyDataSet.finish();
				} else {
					// 按区间标识分组汇总
					groupStr = "costaccount,calorg,materialgroup,currency,rangeflag";
					srcData = srcData.groupBy(groupStr.split(",")).sum("interrangeqty").sum("interrangeamount").finish();
					srcData = srcData.map(new InterDataSetRangeStrMapFunction(srcData.getRowMeta(),
							reportParam.getRetrospectDays(), ResManager.loadKDString("天", "NewBuildSumDataxTransform_0", "fi-cal-report"),
							ResManager.loadKDString("天及以上", "NewBuildSumDataxTransform_1", "fi-cal-report")));
					QFilter qFilter = new QFilter("interrangeqty", "!=", null);
					srcData = srcData.filter(qFilter.toString());
				}
			} else {
				if (showAgeGroup) {
					// 无需处理
				} else {
					// Range labels are built from the rangeflag with the localized day texts, and
					// rows without a range quantity are removed.
					srcData = srcData.map(new InterDataSetRangeStrMapFunction(srcData.getRowMeta(),
							reportParam.getRetrospectDays(), ResManager.loadKDString("天", "NewBuildSumDataxTransform_0", "fi-cal-report"),
							ResManager.loadKDString("天及以上", "NewBuildSumDataxTransform_1", "fi-cal-report")));
					QFilter qFilter = new QFilter("interrangeqty", "!=", null);
					srcData = srcData.filter(qFilter.toString());
				}
			}
		} else {
			if (showAgeGroup) {
				// 无需处理
			} else {
				srcData = srcData.map(new InterDataSetRangeStrMapFunction(srcData.getRowMeta(), reportParam.getRetrospectDays(),
						ResManager.loadKDString("天", "NewBuildSumDataxTransform_0", "fi-cal-report"),
						ResManager.loadKDString("天及以上", "NewBuildSumDataxTransform_1", "fi-cal-report")));
				QFilter qFilter = new QFilter("interrangeqty", "!=", null);
				srcData = srcData.filter(qFilter.toString());
			}
		}
		// 添加本币的合计行。
		String sumString = ResManager.loadKDString("合计", "StockAgeRptQueryPlugin_1", "fi-cal-report");
		// Total rows are added per cost account, calorg and currency, and orderinex places them in
		// order with the detail rows.
		String groupStr = "costaccount,calorg,currency";
		if (isHasMaterialgroup) {
			// Classification mode passes the interval days and the display flag, so the reducer
			// can build totals for the range columns.
			srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new AddSumClassFieldDataSetReduceFunc(srcData.getRowMeta(), sumString,reportParam.getIntervalDays(),reportParam.isShowAgeGroup()));
			srcData = srcData.orderBy(new String[] { "costaccount", "calorg", "orderinex" });
		} else {
			srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new AddSumUnClassFieldDataSetReduceFunc(srcData.getRowMeta(), reportParam, sumString));
			// 去掉标准金额和实际金额字段
			String[] oldFieldNames = srcData.getRowMeta().getFieldNames();
			StringBuilder fieldNameSb = new StringBuilder();
			for (String oldFieldName : oldFieldNames) {
				// contains matches every per-range amount column too; for example,
				// range0actualamount and range2standardamount are removed along with the two
				// totals.
				if (StringUtils.isNotEmpty(oldFieldName) && !oldFieldName.contains("standardamount") && !oldFieldName.contains("actualamount"))
					fieldNameSb.append(oldFieldName).append(",");
			}
			String fieldNameStr = fieldNameSb.substring(0, fieldNameSb.length() - 1);
			srcData = srcData.select(fieldNameStr.split(","));
			// Sorts by materialnumber after orderinex, so detail rows within a cost account and
			// calorg come out in material order.
			srcData = srcData.orderBy(new String[] { "costaccount", "calorg", "orderinex", "materialnumber" });
		}
		// 不按库龄分组显示时去掉基本数量字段。
		if (!showAgeGroup) {
			// In list mode, baseqty was needed only for the coverage checks and is dropped from
			// the output.
			String fieldNames[] = srcData.getRowMeta().getFieldNames();
			StringBuilder sbStr = new StringBuilder();
			for (String fieldName : fieldNames) {
				if (!"baseqty".equals(fieldName)) {
					sbStr.append(fieldName).append(",");
				}
			}
			String selectStr = sbStr.substring(0, sbStr.length() - 1);
			srcData = srcData.select(selectStr.split(","));
		}
		return srcData;
	}

}
