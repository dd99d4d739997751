/*
 * Configures the stock detail report on the scmc report engine. It turns the StockDetailRptParam
 * captured in setupCtx into query filters, rewires the configured source blocks, and registers the
 * transforms that merge, total, order and clean the rows. The engine must call setupCtx first,
 * because that is the only place stockDetailParam is assigned and most later hooks dereference it
 * without a null check. modifyBlocks builds one filter per source entity through commonFilter and
 * getCommonFix, then replaces the report's block list with only the enabled, filtered blocks. The
 * after-union, after-group and result hooks add transforms in a fixed order, and buildShowColumn
 * nests the in, out and end columns under captioned groups.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.base.ToCharFieldDataTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.BeginInObjectNameNoinDataxTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.BeginOutObjectNameNoinDataxTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CalBalTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CalBalanceTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CombinePeriodTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CombineTotalTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CostAdjustTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CostDiffTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CostRecordTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.FinalDataOrderTansform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.FinalDataTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.InitBalanceTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.MaterialGroupCoverTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.PeriodTotalSumTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * The hooks below share stockDetailParam and the four caption fields. They reach the parameter
 * only through this instance's state.
 */
public class StockDetailRptResourceCfg implements IReportDataHandle{

	private static final Log logger = LogFactory.getLog(StockDetailRptResourceCfg.class);
	/**
	 * Set by setupCtx from the context parameter keyed by StockDetailNewRptFormPlugin's class
	 * name. It is null when that parameter is absent, and setupCtx and modifyBlocks then skip
	 * their filter work.
	 */
	private StockDetailRptParam stockDetailParam;
	/**
	 * Field paths on the cost record entity, read by position in getCommonFix: index 0 material, 1
	 * storage org, 2 warehouse, 3 location, 4 project, 5 inventory type, 6 inventory status, 7
	 * warehouse group, 8 lot, 9 calculation range, 10 account type, 11 track number, then the last
	 * two. The order here decides which parameter filters which path, so all three path arrays
	 * must keep it and their length of fourteen.
	 */
	private static String[] COSTRECORDPARAM = { "entry.material", "storageorgunit",
			"entry.warehouse", "entry.location","entry.project",
			"entry.invtype","entry.invstatus","entry.warehouse.group","entry.lot",
			"entry.calrange","entry.accounttype","entry.tracknumber","entry.stocktype","entry.profitcenter"};

	/**
	 * The same fourteen positions as COSTRECORDPARAM, but under the entryentity prefix. Used for
	 * cost adjustment bills, standard cost difference bills and initial bills.
	 */
	private static String[] COSTADJUSTBILLPARAM ={"entryentity.material", "entryentity.storageorgunit",
			"entryentity.warehouse", "entryentity.location","entryentity.project",
			"entryentity.invtype","entryentity.invstatus","entryentity.warehouse.group","entryentity.lot",
			"entryentity.calrange","entryentity.accounttype","entryentity.tracknumber","entryentity.stocktype","entryentity.profitcenter"
	};
	
	/**
	 * The same positions without an entry prefix, for both balance entities, whose dimension
	 * fields sit at the top level.
	 */
	private static String[] BALANCEPARAM={"material","storageorgunit","warehouse","location","project","invtype",
			"invstatus","warehouse.group","lot","calrange","accounttype","tracknumber","stocktype","profitcenter"};

	/**
	 * Sort keys chosen by getOrder when the total row is on top; "priorityorder desc" puts higher
	 * priority rows first within each period. The arrays in this group differ along three
	 * switches: material comes before year and period in the Print variants and after them
	 * otherwise; calbilltype appears only in the One_TYPE variants; bookdate precedes audittime in
	 * BizFirst and follows it in AuditFirst. Each _detail variant appends the cost element,
	 * sub-element and orderline keys.
	 */
	private static String[] top_standardCostOne_TYPE_BizFirst_Print = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder desc","priorityorder_first",
		"calbilltype","bookdate","audittime","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] top_standardCostOne_TYPE_BizFirst_Print_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder desc","priorityorder_first",
		"calbilltype","bookdate","audittime","billid","entryid",
		"cur_index_adjust",	"costelement_order","costsubelement_order","orderline"};
	
	private static String[] top_standardCostOne_TYPE_BizFirst = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder desc","priorityorder_first",
		"calbilltype","bookdate","audittime","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] top_standardCostOne_TYPE_BizFirst_detail = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder desc","priorityorder_first",
		"calbilltype","bookdate","audittime","billid","entryid",
		"cur_index_adjust",	"costelement_order","costsubelement_order","orderline"};
	
	private static String[] top_standardCostOne_TYPE_AuditFirst_Print = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder desc","priorityorder_first",
		"calbilltype","audittime","bookdate","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] top_standardCostOne_TYPE_AuditFirst_Print_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder desc","priorityorder_first",
		"calbilltype","audittime","bookdate","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	private static String[] top_standardCostOne_TYPE_AuditFirst = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder desc","priorityorder_first",
		"calbilltype","audittime","bookdate","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] top_standardCostOne_TYPE_AuditFirst_detail = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder desc","priorityorder_first",
		"calbilltype","audittime","bookdate","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	private static String[] top_standardCost_BizFirst_Print = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder desc","priorityorder_first",
		"bookdate","audittime","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] top_standardCost_BizFirst_Print_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder desc","priorityorder_first",
		"bookdate","audittime","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	private static String[] top_standardCost_BizFirst = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder desc","priorityorder_first",
		"bookdate","audittime","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] top_standardCost_BizFirst_detail = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder desc","priorityorder_first",
		"bookdate","audittime","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	private static String[] top_standardCost_AuditFirst_Print = new String[]{
		"calorg","costaccount","material","year"	,"period",
		"priorityorder desc","priorityorder_first",
		"audittime","bookdate","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] top_standardCost_AuditFirst_Print_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder desc","priorityorder_first",
		"audittime","bookdate","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	private static String[] top_standardCost_AuditFirst = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder desc","priorityorder_first",
		"audittime","bookdate","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] top_standardCost_AuditFirst_detail = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder desc","priorityorder_first",
		"audittime","bookdate","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
		

	/**
	 * Same matrix as the top_ arrays but with ascending priorityorder. getOrder uses it when the
	 * total row is not on top.
	 */
	private static String[] standardCostOne_TYPE_BizFirst_Print = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder","priorityorder_first","calbilltype",
		"bookdate","audittime","billid","entryid","cur_index_adjust" };
	
	private static String[] standardCostOne_TYPE_BizFirst_Print_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder","priorityorder_first","calbilltype",
		"bookdate","audittime","billid","entryid","cur_index_adjust",
		"costelement_order","costsubelement_order","orderline"};
	
	private static String[] standardCostOne_TYPE_BizFirst = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder","priorityorder_first","calbilltype",
		"bookdate","audittime","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] standardCostOne_TYPE_BizFirst_detail = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder","priorityorder_first","calbilltype",
		"bookdate","audittime","billid","entryid","cur_index_adjust",
		"costelement_order","costsubelement_order","orderline"};
	
	private static String[] standardCostOne_TYPE_AuditFirst_Print = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder","priorityorder_first","calbilltype",
		"audittime","bookdate","billid","entryid","cur_index_adjust" };
	
	private static String[] standardCostOne_TYPE_AuditFirst_Print_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder","priorityorder_first","calbilltype",
		"audittime","bookdate","billid","entryid","cur_index_adjust",
		"costelement_order","costsubelement_order","orderline"};
	
	private static String[] standardCostOne_TYPE_AuditFirst = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder","priorityorder_first","calbilltype",
		"audittime","bookdate","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] standardCostOne_TYPE_AuditFirst_detail = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder","priorityorder_first","calbilltype",
		"audittime","bookdate","billid","entryid","cur_index_adjust",
		"costelement_order","costsubelement_order","orderline"};
	
	private static String[] standardCost_BizFirst_Print = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder","priorityorder_first","bookdate","audittime","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] standardCost_BizFirst_Print_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder","priorityorder_first","bookdate","audittime","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	private static String[] standardCost_BizFirst = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder","priorityorder_first","bookdate","audittime","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] standardCost_BizFirst_detail = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder","priorityorder_first","bookdate","audittime","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	private static String[] standardCost_AuditFirst_Print = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder","priorityorder_first","audittime","bookdate","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] standardCost_AuditFirst_Print_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder","priorityorder_first","audittime","bookdate","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	private static String[] standardCost_AuditFirst = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder","priorityorder_first","audittime","bookdate","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] standardCost_AuditFirst_detail = new String[]{
		"calorg","costaccount","year","period","material",
		"priorityorder","priorityorder_first","audittime","bookdate","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	/**
	 * Sort keys returned by getCalperiodEndOrderByField for CombinePeriodTransform. They omit the
	 * plain priorityorder key and always put material ahead of year and period. The TYPE variants
	 * add calbilltype; BizFirst, AuditFirst and _detail vary as in the other groups.
	 */
	private static String[] standardCost_TYPE_BizFirst_OneOrder = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder_first","calbilltype",
		"bookdate","audittime","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] standardCost_TYPE_BizFirst_OneOrder_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder_first","calbilltype",
		"bookdate","audittime","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	private static String[] standardCost_TYPE_AuditFirst_OneOrder = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder_first","calbilltype",
		"audittime","bookdate","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] standardCost_TYPE_AuditFirst_OneOrder_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder_first","calbilltype",
		"audittime","bookdate","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	private static String[] standardCost_BizFirst_OneOrder = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder_first","bookdate","audittime","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] standardCost_BizFirst_OneOrder_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder_first","bookdate","audittime","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	private static String[] standardCost_AuditFirst_OneOrder = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder_first","audittime","bookdate","billid","entryid",
		"cur_index_adjust" };
	
	private static String[] standardCost_AuditFirst_OneOrder_detail = new String[]{
		"calorg","costaccount","material","year","period",
		"priorityorder_first","audittime","bookdate","billid","entryid",
		"cur_index_adjust","costelement_order","costsubelement_order","orderline"};
	
	/**
	 * Grouping keys per material and year, passed to CombineTotalTransform after the union.
	 */
	private static final String[] periodEndGroup ={"calorg", "costaccount", "material", "year"};
	/**
	 * Grouping keys per period with no material. They are passed to the block transforms in
	 * modifyBlocks and to PeriodTotalSumTransform.
	 */
	private static final String[] periodSumGroup ={"calorg", "costaccount","year","period"};
	/**
	 * Per-material monthly keys, given to CombinePeriodTransform.
	 */
	private static final String[] calBalanceGroup ={"calorg", "costaccount", "material", "year", "month"};
	/**
	 * Helper sort columns; buildShowColumn drops them from the displayed columns.
	 */
	private static final String[] helpOrderField ={"priorityorder", "priorityorder_first", "entryid","cur_index_adjust"};
	/**
	 * Columns kept in the shown list but hidden by buildShowColumn. transFormAfterGroup also
	 * excludes them from deletion.
	 */
	private static final String[] backGroundKeepField ={ "year", "unitprice", "billid", "bizentityobject", "invtype","invtype.name",
		"invtypecode", "invstatus", "invstatus.name", "invstatuscode", "invtype.number", "invstatus.number", "group", "costelement_order", "costsubelement_order"
	};
	/**
	 * Working columns that handleBigtableCols makes sure are queried. transFormAfterGroup removes
	 * them again unless they are sort keys or kept columns.
	 */
	private static final String[] backGroundField ={"month", "periodendactualcost", "periodbeginqty", "periodbeginactualcost", "periodinqtybak",
			"periodinamountbak", "yearinqty", "yearinactualcost", "yearissueqty", "yearissueactualcost", "yearincostdiff",
			"yearissuecostdiff", "yearissuecost", "yearincost","accounttype", "difftype", "createtype", "adjustamt", "auditdate", "baseqty",
			"standardcost", "actualcost","unitstandardcost","unitactualcost","subentryentity_json"};
	/**
	 * Quantity, price and amount columns for receipts, issues and closing stock. setupCtx always
	 * puts these into the quantity display set.
	 */
	private static final String[] qty = { "periodinqty","periodinprice", "periodinamount",
		"periodoutqty", "periodoutprice","periodoutamount",
		"periodendqty","periodendprice", "periodendamount"};
	/**
	 * Positions matter: transFormAfterGroup treats index 1 as kept and index 2 as removable, and
	 * buildShowColumn reads index 1.
	 */
	private static final String[][] engageFields = {helpOrderField,backGroundKeepField,backGroundField};
	
	/**
	 * Captions for the four column groups built in buildShowColumn. Each instance loads them by
	 * resource key when it is created.
	 */
	private LocaleString locale_periodBegin = new LocaleString(getLocale_periodBegin());
	private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());
	private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());
	private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());
	
	/**
	 * Looks up the caption under its key in the fi-cal-report resources. The four period getters
	 * are only used by the field initializers above.
	 */
	private String getLocale_periodBegin()
	{
		return ResManager.loadKDString("期初结存","StockGatherRptQueryPlugin_21","fi-cal-report",new Object[0]);
	}
	
	private String getLocale_periodIn()
	{
		return ResManager.loadKDString("本期收入","StockGatherRptQueryPlugin_22","fi-cal-report",new Object[0]);
	}
	
	private String getLocale_periodOut()
	{
		return ResManager.loadKDString("本期发出","StockGatherRptQueryPlugin_23","fi-cal-report",new Object[0]);
	}
	
	private String getLocale_periodEnd()
	{
		return ResManager.loadKDString("期末结存","StockGatherRptQueryPlugin_24","fi-cal-report",new Object[0]);
	}
	
	/**
	 * Caption handed to CostAdjustTransform for adjustment bill rows in modifyBlocks.
	 */
	private String getLocale_costAdjustName()
	{
		return ResManager.loadKDString("成本调整单","StockDetailRptQueryPlugin_13","fi-cal-report",new Object[0]);
	}
	
	/**
	 * Caption handed to CostDiffTransform for standard cost difference rows in modifyBlocks.
	 */
	private String getLocale_stdDiffName()
	{
		return ResManager.loadKDString("标准成本差异单","StockDetailRptQueryPlugin_23","fi-cal-report",new Object[0]);
	}
	
	/**
	 * Prepares the context before querying. It widens the quantity and key column sets, sorts
	 * quantity field keys into period buckets on the parameter, and appends the value, auxiliary
	 * property and calbilltype filters to the fixed filters.
	 */
	public void setupCtx(ReportDataCtx ctx) {
		
		logger.info("stockDetail query start");
		ctx.setShowBlockEntity(false);
		Set<String> showKeyCols = ctx.getShowKeyCols();
		Set<String> showQtyCols = ctx.getShowQtyCols();
		// Amount-type columns are those whose big-table calType is "B". Key columns below use "A",
		// and modifyBlocks also reads "C".
		Set<String> amtFields = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				(colConf) -> ("B".equals(((BigTableColConf)colConf).getCalType())));
		Set<String> qtyFields = new HashSet<>(Arrays.asList(qty));
		amtFields.addAll(qtyFields);
		amtFields.addAll(showQtyCols);
		ctx.setShowQtyCols(amtFields);
		// Every later hook reads this field, so this is where the run's parameter enters the
		// handler.
		stockDetailParam = (StockDetailRptParam)ctx.getParam(StockDetailNewRptFormPlugin.class.getName());
		if(stockDetailParam != null) {
			Set<String> periodInOutFieldKeySet = new HashSet<>();
			Set<String> periodBeginFieldKeySet = new HashSet<>();
			Set<String> periodEndFieldKeySet = new HashSet<>();
			Set<String> periodInQtyBakPeriodInAmountBakSet = new HashSet<>();
			Set<String> periodEndActualCostSet = new HashSet<>();
			// Buckets by substring, testing "periodin" first. So "periodinqtybak" goes to the bak
			// set, "periodinprice" to the in/out set, "periodendactualcost" to the end actual cost
			// set, and "periodendqty" to the end set. Keys matching none of these, and empty keys,
			// are ignored.
			for(String fieldKey : amtFields) {
				if(StringUtils.isEmpty(fieldKey)) {
					continue;
				}
				if(fieldKey.contains("periodin")) {
					if(fieldKey.contains("bak")) {
						periodInQtyBakPeriodInAmountBakSet.add(fieldKey);
					}
					else {
						periodInOutFieldKeySet.add(fieldKey);
					}
				}
				else if(fieldKey.contains("periodout")) {
					periodInOutFieldKeySet.add(fieldKey);
				}
				else if(fieldKey.contains("periodbegin")) {
					periodBeginFieldKeySet.add(fieldKey);
				}
				else if(fieldKey.contains("periodend")) {
					if(fieldKey.contains("actualcost")) {
						periodEndActualCostSet.add(fieldKey);
					}
					else {
						periodEndFieldKeySet.add(fieldKey);
					}
				}
			}
			// These five sets are read later by the block transforms, by modifyBlocks and by
			// transFormAfterGroup.
			stockDetailParam.setPeriodInOutFieldKeySet(periodInOutFieldKeySet);
			stockDetailParam.setPeriodBeginFieldKeySet(periodBeginFieldKeySet);
			stockDetailParam.setPeriodEndFieldKeySet(periodEndFieldKeySet);
			stockDetailParam.setPeriodInQtyBakPeriodInAmountBakSet(periodInQtyBakPeriodInAmountBakSet);
			stockDetailParam.setPeriodEndActualCostSet(periodEndActualCostSet);
		}
		Set<String> keyFields = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				(colConf) -> ("A".equals(((BigTableColConf)colConf).getCalType())));
		keyFields.addAll(showKeyCols);
		if(stockDetailParam != null) {
			// The cost element and sub-element columns, their numbers and the sub-entry JSON
			// become key columns only when the report is split by cost element. Otherwise they are
			// removed from the key set.
			List<String> groups = new ArrayList<>();
			groups.add("costsubelement");
			groups.add("costelement");
			groups.add("costelement.number");
			groups.add("costsubelement.number");
			groups.add("costelement_ref_number");
			groups.add("costsubelement_ref_number");
			groups.add("subentryentity_json");

			if(stockDetailParam.isShowDetail()) {
				keyFields.addAll(groups);
			}
			else {
				keyFields.removeAll(groups);
			}
		}
		ctx.setShowKeyCols(keyFields);
		// May be null; the combined filters are then installed as a new list rather than appended.
		List<QFilter> fixed = ctx.getFixedFs();
		// Starts from an always-true condition, so the value filters can be and-ed onto it even
		// when there are none.
		QFilter q = QFilter.of("1 = 1");
		if (stockDetailParam != null) {
			//动态获取物料编码列表
			getBDMaterials(stockDetailParam);
			List<QFilter> valueFilter = stockDetailParam.getValueFilter();
			if(valueFilter != null) {
				for(QFilter filter : valueFilter) {
					q.and(filter);
				}
			}
			// Two filters go into the fixed set: the value filters and the auxiliary property
			// filter from getCommonFixFilter.
			List<QFilter> commonFix = new ArrayList<>(16);
			commonFix.add(q);
			commonFix.add(getCommonFixFilter());
			// A user filter of calbilltype in "IN" or "OUT" is widened so that each value also
			// matches its letter code. "IN" becomes in ("A","IN") and "OUT" becomes in
			// ("B","OUT"). The top-level filter object is rewritten in place.
			QFilter commonFs = ctx.getCommonFs();
			if(commonFs != null){
				String property = commonFs.getProperty();
				Object value1 = commonFs.getValue();
				String inCp = commonFs.getCP();
				if(!StringUtils.isEmpty(property) && "calbilltype".equals(property)  && "in".equals(inCp) ) {//增加IN、OUT的过滤，通过A,B映射
					if("IN".equals(value1)){
						commonFs.__setCP("in");
						commonFs.__setValue(new String[]{"A", "IN"});
					}else if("OUT".equals(value1)){
						commonFs.__setCP("in");
						commonFs.__setValue(new String[]{"B", "OUT"});
					}else if(value1 instanceof ArrayList){
						List<String> values = (ArrayList) value1;
						Set<String> filter = new HashSet<>();
						for(String curValue : values){
							if("IN".equals(curValue)){
								filter.add("A");
								filter.add("IN");
							}
							if("OUT".equals(curValue)){
								filter.add("B");
								filter.add("OUT");
							}
						}
						commonFs.__setCP("in");
						commonFs.__setValue(filter.toArray(new String[0]));
					}
				}
				// Nested conditions get the same rewrite, because a combined filter may hold the
				// calbilltype test as a nest rather than at the top.
				List<QFilter.QFilterNest> nests = commonFs.getNests(true);
				for (QFilter.QFilterNest nest : nests) {
					QFilter curFilter = nest.getFilter();
					String curProperty = curFilter.getProperty();
					Object value = curFilter.getValue();
					String cp = curFilter.getCP();
					if(!StringUtils.isEmpty(curProperty) && "calbilltype".equals(curProperty) && "in".equals(cp)){
						if(value instanceof String){
							String curValue = (String) value;
							if("IN".equals(curValue)){
								curFilter.__setCP("in");
								curFilter.__setValue(new String[]{"A", "IN"});
							}else if("OUT".equals(curValue)){
								curFilter.__setCP("in");
								curFilter.__setValue(new String[]{"B", "OUT"});
							}
						}
						if(value instanceof ArrayList ){
							List<String> values = (ArrayList) value;
							Set<String> filter = new HashSet<>();
							for(String curValue : values){
								if("IN".equals(curValue)){
									filter.add("A");
									filter.add("IN");
								}
								if("OUT".equals(curValue)){
									filter.add("B");
									filter.add("OUT");
								}
							}
							curFilter.__setCP("in");
							curFilter.__setValue(filter.toArray(new String[0]));
						}
					}
				}
			}			
			if(fixed == null){
				ctx.setFixedFs(commonFix);
			}
			else {
				fixed.addAll(commonFix);
			}
		}
	}
	
	/**
	 * Adds the condition on "assist" only when the parameter carries a non-null auxiliary property
	 * id list. Otherwise the returned filter is always true.
	 */
	private QFilter getCommonFixFilter() {
		QFilter filter = QFilter.of("1 = 1");
		List<Object> auxptyIds = stockDetailParam.getAuxptyIds();
		if(auxptyIds != null) {
			filter.and("assist","in",auxptyIds);
		}
		
		return filter;
	}

	/**
	 * Turns the material range into ids. Several "from" materials become an id in-list, a single
	 * one becomes a lower bound on number, and a "to" material adds an upper bound on number. The
	 * bd_material query runs only when a bound exists. Its result replaces the parameter's
	 * material id container, which getCommonFix and the opening blocks in modifyBlocks then use.
	 */
	private void getBDMaterials(StockDetailRptParam queryParam) {

		DynamicObjectCollection filter_materialFrom = queryParam.getMaterialFrom();// 物料编号从
		DynamicObject filter_materialTo = queryParam.getMaterialTo();// 物料编号至
		QFilter q = QFilter.of("1=1");
		if (filter_materialFrom != null) {
			if (filter_materialFrom.size() > 1) {
				Set<Object> set = new HashSet<>(16);
				for (DynamicObject dynamicObject : filter_materialFrom) {
					set.add(dynamicObject.getPkValue());
				}
				// With several from materials, a to material can still narrow the list further by
				// number.
				q.and("id","in",set);
			}
			else {//只选择一个物料
				// A single from material gives only a lower bound. Without a to material, every
				// material numbered at or after it matches.
				q.and("number",">=",filter_materialFrom.get(0).getString("number"));
			}
		}

		if (filter_materialTo != null) {
			q.and("number","<=",filter_materialTo.getString("number"));
		}
		
		DynamicObjectCollection dynamicObjects = null;
		if(filter_materialFrom != null || filter_materialTo != null) {
			// The id is read back under the alias material.id, the key used by the loop below.
			dynamicObjects = QueryServiceHelper.query(this.getClass().getName(), "bd_material", "id as material.id", 
					new QFilter[] {q}, null);
		}
		// The id container is set whenever the query runs, and zero ids are skipped. When nothing
		// matches, it holds only 0, so no material passes.
		if(dynamicObjects != null) {
			Set<Long> idSet = new HashSet<Long>(dynamicObjects.size());
			for(DynamicObject balInfo : dynamicObjects) {
				long materialId = balInfo.getLong("material.id");
				if(materialId != 0L) {
					idSet.add(materialId);
				}
			}
			if(idSet.isEmpty()) {
				idSet.add(0L);
			}
			stockDetailParam.setMaterialIdContainer(idSet);
		}
	}
	
	/**
	 * Builds the base filter for one source entity. It combines cost account ids, entity-specific
	 * date or period and status conditions, the owner condition and sub-element conditions, then
	 * the shared dimension filters from getCommonFix. periodNumber is read only by the two balance
	 * cases.
	 */
	public QFilter commonFilter(String tableName,Set<Long> materialIdContainer,Integer periodNumber) {

		QFilter q = QFilter.of("1 = 1");
		DynamicObjectCollection costAccountObjects = null;
		if(stockDetailParam != null){
			costAccountObjects= stockDetailParam.getCostAccountObject();
		}
		// Ids equal to 0, including a null primary key, are left out. If none remain, no cost
		// account condition is added.
		Set<Long> costAccountIds = new HashSet<>(16);
		if (costAccountObjects != null) {
			for ( DynamicObject costAccountObject : costAccountObjects ) {
				Long id = costAccountObject.getPkValue() == null ? 0L
						: Long.parseLong(costAccountObject.getPkValue().toString());
				if (id != 0L) {
					costAccountIds.add(id);
				}
			}
			// q is replaced rather than and-ed, but nothing has been added to it yet, so no
			// condition is lost.
			q = (costAccountIds.isEmpty() == false ) ? new QFilter("costaccount", "in", costAccountIds) : q;
		}
		Date beginDate = stockDetailParam == null ? null : stockDetailParam.getBeginDate();
		Date endDate = stockDetailParam == null ? null : stockDetailParam.getEndDate();
		String ownerType = stockDetailParam == null ? null : stockDetailParam.getOwnerType();
		DynamicObjectCollection ownerFrom = stockDetailParam == null ? null : stockDetailParam.getOwnerFrom();
		int startPeriodValue = stockDetailParam == null ? 0 :stockDetailParam.getStartPeriodValue();
		int endPeriodValue = stockDetailParam == null ? 0 : stockDetailParam.getEndPeriodValue();
		String[] commonParamName = null;
		DynamicObjectCollection subElements = stockDetailParam == null ? null : stockDetailParam.getSubElements();
		Set<Long> subElementIds = new HashSet<>();
		if(subElements != null) {
			for(DynamicObject subElement : subElements) {
				Long id = subElement.getPkValue() == null ? 0L : Long.parseLong(subElement.getPkValue().toString());
				if (id != 0L) {
					subElementIds.add(id);
				}
			}
		}
		String amountShowCondition = stockDetailParam == null ? null : stockDetailParam.getAmountShowCondition();
		String qtyShowCondition = stockDetailParam == null ? null : stockDetailParam.getQtyShowCondition();
		// When an amount or quantity display condition is set, none of the cases below applies its
		// sub-element restriction.
		boolean filter_qty_amt = (!StringUtils.isEmpty(amountShowCondition)|| !StringUtils.isEmpty(qtyShowCondition));
		switch (tableName) {
		// Cost records must be booked between the begin and end dates inclusive, have bill status
		// "C", be neither split-created nor initial bills, and not belong to a business type from
		// CommonSettingHelper.getNotUpdBalBizType.
		case "cal_costrecord":
		case "cal_costrecord_subentity":
			q.and("bookdate",">=",beginDate);
			q.and("bookdate","<=",endDate);
			q.and("issplitcreate", "=", false);
			q.and("isinitbill", "=", false);
			q.and("billstatus", "=", "C");
			getOwnerFilterNew(q, ownerType, ownerFrom,"cal_costrecord");

			Set<Long> biztypeNotInSet = new HashSet<>(16);
			biztypeNotInSet.addAll(CommonSettingHelper.getNotUpdBalBizType());
			q.and("biztype", "not in", biztypeNotInSet);

			if(!subElementIds.isEmpty()&& !filter_qty_amt) {
				q.and("entry.subentrycostelement.costsubelement","in",subElementIds);
			}
			commonParamName = COSTRECORDPARAM;
			break;
		// Adjustment bills must have status "C", update cost, and not carry the standard cost
		// account type.
		case "cal_costadjustbill":
		case "cal_costadjust_subentity":
			q.and("bookdate",">=",beginDate);
			q.and("bookdate","<=",endDate);
			q.and("billstatus", "=", "C");
			q.and("isupdatecost", "=", "1");
			q.and("entryentity.accounttype","<>",AccountTypeEnum.STANDARDCOST.getValue());
			if(!subElementIds.isEmpty()&& !filter_qty_amt) {
				q.and("entryentity.subentryentity.costsubelement","in",subElementIds);
			}	
			getOwnerFilterNew(q, ownerType, ownerFrom,"cal_costadjustbill");
			commonParamName = COSTADJUSTBILLPARAM;
			break;
		// Standard cost difference bills exclude those created by a standard cost change. Their
		// owner and dimension paths use the cost adjustment bill prefix.
		case "cal_stdcostdiffbill":
			q.and("bookdate",">=",beginDate);
			q.and("bookdate","<=",endDate);
			q.and("billstatus", "=", "C");
			q.and("isupdatecost", "=", "1");
			q.and("createtype", "<>", CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue());
			getOwnerFilterNew(q, ownerType, ownerFrom,"cal_costadjustbill");
			commonParamName = COSTADJUSTBILLPARAM;
			break;
		// A balance row is read for period N when it starts before N and its endperiod is at least
		// N. Example: a row with period 202401 and endperiod 202403 serves N = 202402 and N =
		// 202403, but not N = 202401.
		case "cal_balance":
		case "cal_balance_subentity":
			q.and("period","<",periodNumber);
			q.and("endperiod",">=",periodNumber);
			if(!subElementIds.isEmpty()&& !filter_qty_amt) {
				q.and("entryentity.costsubelement","in",subElementIds);
			}
			getOwnerFilterNew(q, ownerType, ownerFrom,"cal_balance");
			commonParamName = BALANCEPARAM;
			break;
		// The new balance entity uses the same period window, with the sub-element field at the
		// top level.
		case "cal_bal":
			q.and("period","<",periodNumber);
			q.and("endperiod",">=",periodNumber);
			if(!subElementIds.isEmpty()&& !filter_qty_amt) {
				q.and("costsubelement","in",subElementIds);
			}
			getOwnerFilterNew(q, ownerType, ownerFrom,"cal_bal");
			commonParamName = BALANCEPARAM;
			break;
		// Initial bills are matched by year only. A period value such as 202403 divided by 100
		// gives 2024, so start 202311 and end 202402 select years 2023 to 2024.
		case "cal_initbill":
			q.and("period.periodyear",">=",startPeriodValue/100);
			q.and("period.periodyear","<=",endPeriodValue/100);
			if(!subElementIds.isEmpty()&& !filter_qty_amt) {
				q.and("entryentity.subentryentity.costsubelement","in",subElementIds);
			}
			getOwnerFilterNew(q, ownerType, ownerFrom,"cal_costadjustbill");
			commonParamName = COSTADJUSTBILLPARAM;
			break;
		// Unknown entities get a condition that matches nothing. commonParamName stays null, so no
		// dimension filter is added.
		default:
			q.and(QFilter.of("1!=1"));
		}
		// getCommonFix extends q itself, so q carries the dimension conditions when it is
		// returned.
		if(commonParamName != null) {
			getCommonFix(q, commonParamName);
		}
		return q;
	}

	/**
	 * Adds one condition per filled parameter, taking the field path for each dimension by
	 * position in commonParamName. Null or empty selections add nothing. The conditions are and-ed
	 * onto q itself, and the single-element list returned holds that same q.
	 */
	private List<QFilter> getCommonFix(QFilter q,String[] commonParamName) {
		List<QFilter> result = new ArrayList<>();
		//组织类型的多选参数
		DynamicObjectCollection storageOrgs = stockDetailParam.getStorageOrgs();
		//仓库类型的多选参数
		DynamicObjectCollection warehouses = stockDetailParam.getWarehouses();
		//货位类型的多选参数
		DynamicObjectCollection locations = stockDetailParam.getLocations();
		//项目类型的多选参数
		DynamicObjectCollection projects = stockDetailParam.getProjects();
		//跟踪号类型的多选参数
		DynamicObjectCollection tracknumbers = stockDetailParam.getTracknumbers();
		//存货类型类型的多选参数
		DynamicObjectCollection invTypes = stockDetailParam.getInvTypes();
		//存货状态类型的多选参数
		DynamicObjectCollection invStatuss = stockDetailParam.getInvStatuss();
		//物料分类的多选参数
		DynamicObjectCollection matcategorys = stockDetailParam.getMatcategory();
		//仓库组类型的多选参数
		Set<Long> warehouseGroupIds = stockDetailParam.getWarehouseGroupIds();
		//批号参数
		String[] lotIds = stockDetailParam.getLotIds();
		//计价范围类型的多选参数
		DynamicObjectCollection calRange = stockDetailParam.getCalRange();
		//核算类型参数
		Set<String> accountTypeContainer = stockDetailParam.getAccountTypeContainer();
		//物料id的多选参数
		Set<Long> materialIdContainer = stockDetailParam.getMaterialIdContainer();
		//利润中心的多选参数
		DynamicObjectCollection profitcenter = stockDetailParam.getProfitcenter();
		//利润中心组的多选参数
		DynamicObjectCollection mulprofitcentergroup = stockDetailParam.getMulprofitcentergroup();

		//物料
		if( materialIdContainer != null && ! materialIdContainer.isEmpty() ) {
			// A null or empty container adds no material condition. A container written by
			// getBDMaterials is never empty.
			q.and(commonParamName[0], "in", materialIdContainer);
		}
		//库存组织
		q = setIds(storageOrgs, q, commonParamName[1]);
		//仓库
		q = setIds(warehouses, q, commonParamName[2]);
		//货位
		q = setIds(locations, q, commonParamName[3]);
		//项目
		q = setIds(projects, q, commonParamName[4]);
		//存货类型
		q = setIds(invTypes, q, commonParamName[5]);
		//存货状态
		q = setIds(invStatuss, q, commonParamName[6]);
		//仓库组
		q = (warehouseGroupIds != null && warehouseGroupIds.size() != 0) ? q.and(commonParamName[7], "in", warehouseGroupIds) : q;
		//批号
		q = (lotIds != null && lotIds.length != 0) ? q.and(commonParamName[8], "in", lotIds) : q;
		//计价范围
		q = setIds(calRange, q, commonParamName[9]);
		//核算类型
		q = (accountTypeContainer != null && accountTypeContainer.size() != 0) ? q.and(commonParamName[10], "in", accountTypeContainer) : q;
		//跟踪号
		q = setTracknumberIds(tracknumbers, q, commonParamName[11]);
		//物料分类
		q = setIds(matcategorys, q, commonParamName[12]);
		//利润中心组、利润中心
		q = setProfitCenterIds(profitcenter, mulprofitcentergroup, q, commonParamName[13]);

		result.add(q);
		return result;
	}
	
	/**
	 * 设置跟踪号过滤条件
	 * @param tracknumbers
	 * @param q
	 * @param multiParamIdName
	 */
	private QFilter setTracknumberIds(DynamicObjectCollection tracknumbers, QFilter q, String multiParamIdName) {
		
		// Collects the primary keys of the chosen track numbers into an in-list on the given path.
		// With no selection, q is returned unchanged.
		Set<Object> idContainer = new HashSet<>(16);
		if (tracknumbers != null && tracknumbers.size() != 0) {
			for(DynamicObject tracknumber : tracknumbers){
				idContainer.add(tracknumber.getPkValue());
			}
			q=(tracknumbers != null ) ? q.and(multiParamIdName, "in", idContainer) : q;
		}
		return q;
	}

	private QFilter setIds(DynamicObjectCollection multiParam, QFilter q, String multiParamIdName) {
		
		// Generic form of the track number case for any multi-select base data. Each selected
		// object's primary key joins an in-list on the given path, and a null or empty selection
		// leaves q as it was.
		Set<Object> idContainer = new HashSet<>(16);
		if (multiParam != null && multiParam.size() != 0) {
			for ( DynamicObject storageOrg : multiParam ) {
				idContainer.add(storageOrg.getPkValue());
			}
			q=(multiParam != null ) ? q.and(multiParamIdName, "in", idContainer) : q;
		}
		return q;
	}

	private QFilter setProfitCenterIds(DynamicObjectCollection profitCenters, DynamicObjectCollection mulprofitcentergroup,
			QFilter q, String multiParamIdName) {
		// Selected profit centers take precedence. Only when none are selected are the centers of
		// the selected groups looked up through ProfitCenterCommomHelper. If both yield nothing,
		// no condition is added.
		Set<Object> idContainer = new HashSet<>(16);
		if (profitCenters != null && profitCenters.size() != 0) {//若填写了利润中心
			for (DynamicObject profitCenter : profitCenters) {
				idContainer.add(profitCenter.getPkValue());
			}
		} else {
			//若未填写利润中心，则取利润中心组下的利润中心
			Set<Long> profitCenterIds = ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(mulprofitcentergroup, false);
			if (profitCenterIds != null && !profitCenterIds.isEmpty()) {
				idContainer.addAll(profitCenterIds);
			}
		}
		if (!idContainer.isEmpty()) {
			q.and(multiParamIdName, "in", idContainer);
		}
		return q;
	}

	/**
	 * Rewrites the configured source blocks. For each block it sets enablement from the
	 * show-detail switch, attaches the filter from commonFilter, adds column mappings and a
	 * per-entity transform, and collects the result. Balance blocks are expanded into one block
	 * per period. The collected list replaces the report configuration's blocks at the end, so
	 * disabled blocks and entities the switch does not handle are dropped.
	 */
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		// When any A, B or C columns exist, "yearshow" must be among them. Otherwise the
		// configuration is rejected with a business exception before any block is touched.
		Set<String> allKeyCols = new HashSet<>(16);
		Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				(colConf) -> ("A".equals(((BigTableColConf)colConf).getCalType())));
		if(allKeyColsA!=null && allKeyColsA.size()>0){
			allKeyCols.addAll(allKeyColsA);
		}
		Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				(colConf) -> ("B".equals(((BigTableColConf)colConf).getCalType())));
		if(allKeyColsB!=null && allKeyColsB.size()>0){
			allKeyCols.addAll(allKeyColsB);
		}
		Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				(colConf) -> ("C".equals(((BigTableColConf)colConf).getCalType())));
		if(allKeyColsC!=null && allKeyColsC.size()>0){
			allKeyCols.addAll(allKeyColsC);
		}
		if(!allKeyCols.isEmpty()&&!allKeyCols.contains("yearshow")){
			throw new KDBizException(ResManager.loadKDString("报表配置出现异常，请到：供应链云>>业务设置>>报表配置菜单下面检查“报表数据源配置”，“报表字段映射配置”是否正确。","StockDetailRptResourceCfg_0","fi-cal-report",new Object[0]));
		}
		List<SrcBlockConf> result = new ArrayList<>();
		// Without a parameter, the blocks are left exactly as configured.
		if(stockDetailParam == null) {
			return;
		}
		// Bak columns of calType "C" join the bak set as well. The set is created here if setupCtx
		// left it null, so the transforms and transFormAfterGroup see these columns.
		if(allKeyColsC != null) {
			Set<String> periodInQtyBakPeriodInAmountBakSet = stockDetailParam.getPeriodInQtyBakPeriodInAmountBakSet();
			if(periodInQtyBakPeriodInAmountBakSet == null) {
				periodInQtyBakPeriodInAmountBakSet = new HashSet<>();
				stockDetailParam.setPeriodInQtyBakPeriodInAmountBakSet(periodInQtyBakPeriodInAmountBakSet);
			}
			for(String fieldKey : allKeyColsC) {
				if(StringUtils.isEmpty(fieldKey)) {
					continue;
				}
				if(fieldKey.contains("periodin")) {
					if(fieldKey.contains("bak")) {
						periodInQtyBakPeriodInAmountBakSet.add(fieldKey);
					}
				}
			}
		}
		// Becomes true only when an enabled cost record sub-entity block is built in detail mode.
		// It is checked after the loop.
		boolean showdetailUnBlockCol = false;
		boolean isNewBalance = stockDetailParam.getIsNewBalance();
		for(SrcBlockConf blockConf : blockCollector) {
			String tableName = blockConf.getSrcEntity();
			Set<Long> materialIdContainer = stockDetailParam.getMaterialIdContainer();
			List<Integer> periodNumber = stockDetailParam.getPeriodNumber();
			switch(tableName) {
			case "cal_costrecord":
			// The summary entity and its sub-entity form a pair. In detail mode only the
			// sub-entity block gets a filter, otherwise only the summary block, and a block left
			// without a filter is skipped by continue.
			case "cal_costrecord_subentity": {
				SrcBlockConf costRecordblockConf = new SrcBlockConf();
				QFilter costRecord_Filter = null;
				if("cal_costrecord_subentity".equals(tableName)) {
					if(stockDetailParam.isShowDetail()) {
						costRecordblockConf.setEnbale(true);
						costRecord_Filter = commonFilter(tableName,materialIdContainer,null);
						showdetailUnBlockCol = true;
					}
					else {
						costRecordblockConf.setEnbale(false);
					}
				}
				else if("cal_costrecord".equals(tableName)) {
					if(stockDetailParam.isShowDetail()) {
						costRecordblockConf.setEnbale(false);
					}
					else {
						costRecordblockConf.setEnbale(true);
						costRecord_Filter = commonFilter(tableName,materialIdContainer,null);
					}
				}
				if(costRecord_Filter == null){
					continue;
				}
				// When the calculation range yields sale-out business objects, rows with certain
				// invscheme ids are excluded. Each of the two fixed business type ids maps to one
				// invscheme id. If no sale business type is selected, both invscheme ids are
				// excluded.
				Set<Long> invschemeSet = new HashSet<>(16);
				//计算范围
				String mulnojoinsumrange = stockDetailParam.getMulnojoinsumrange();
				Set<String> saleoutBizentityobjectSet = BplatReportUtil.getSaleOutBizentityObjectSet(mulnojoinsumrange);
				//销售出库、销售退货是否不汇总
				Set<Long> mulsaleoutnosumbiztypeIdSet = stockDetailParam.getMulsaleoutnosumbiztypeIdSet();
				if(saleoutBizentityobjectSet != null && saleoutBizentityobjectSet.size() > 0){//勾选了出库或者入库
					if(mulsaleoutnosumbiztypeIdSet!=null && mulsaleoutnosumbiztypeIdSet.size() > 0){//勾选了销售出库、销售退货
						if(mulsaleoutnosumbiztypeIdSet.contains(688860294365375488L)){
							invschemeSet.add(688857787480045568L);
						}
						if(mulsaleoutnosumbiztypeIdSet.contains(688861035985431552L)){
							invschemeSet.add(688859375443539968L);
						}
						costRecord_Filter.and("invscheme","not in",invschemeSet);
					}
					else{
						invschemeSet.add(688857787480045568L);
						invschemeSet.add(688859375443539968L);
						costRecord_Filter.and("invscheme","not in",invschemeSet);
					}
				}
				// The filter goes on both the new block and the configured one, but only the new
				// block is added to the result.
				costRecordblockConf.setDataFs(costRecord_Filter);

				blockConf.setDataFs(costRecord_Filter);
				costRecordblockConf.setAllowNotMatch(true);
				
				// Each pair below maps a report column to a short source column and to a full
				// source path, for example entryid to entry.id and billid to id. The tar-prefixed
				// columns carry transtype, biztype, bizentityobject and invscheme, and
				// handleBigtableCols keeps them in the query.
				Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("entryid", "entryid");
				blockConf.setRepoColSrcColMap(srcColMap);
				Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("entryid", "entry.id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("tartranstype", "transtype");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("tartranstype", "transtype");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("tarbiztype", "biztype");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("tarbiztype", "biztype");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				
				
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("tarbizentityobject", "bizentityobject");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("tarbizentityobject", "bizentityobject");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				
				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("billid", "billid");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("billid", "id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("tarinvscheme", "tarinvscheme");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("tarinvscheme", "invscheme");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				
				// The new block takes its default values, column maps, entity and type from the
				// configured block, after the mappings above were added.
				costRecordblockConf.setDefVals(blockConf.getDefVals());
				costRecordblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
				costRecordblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
				costRecordblockConf.setSrcEntity(blockConf.getSrcEntity());
				costRecordblockConf.setType(blockConf.getType());
				// CostRecordTransform is added only when the block exposes a non-null transform
				// list. It gets the context, the parameter and the per-period grouping.
				List<IDataXTransform> costRecordTransform = costRecordblockConf.getDataTransform();
				if(costRecordTransform != null) {
					costRecordTransform.add(new CostRecordTransform(ctx,stockDetailParam,periodSumGroup));
				}
				costRecordblockConf.setAllowNotMatch(true);
				result.add(costRecordblockConf);
				
				//计算范围，[日期不汇总]参数是否选择入库、出库
				boolean mulbeginconoutnoindata = stockDetailParam.isMulbeginconoutnoindata();
				// The two extra opening blocks are built only when the begin flag is set and the
				// range contains "A" or "B". transtypeSet keeps whichever of "A" and "B" the range
				// contains.
				if (StringUtils.isNotEmpty(mulnojoinsumrange) && mulbeginconoutnoindata  && (mulnojoinsumrange.contains("A") || mulnojoinsumrange.contains("B") )) {
					//交易类型根据计算范围中选择的入库、出库决定
					Set<String> transtypeSet = new HashSet<>(16);
					if (mulnojoinsumrange.contains("A")) {
						transtypeSet.add("A");
					}
					if (mulnojoinsumrange.contains("B")) {
						transtypeSet.add("B");
					}

					//增加收入期初
					SrcBlockConf beginInblockConf = new SrcBlockConf();
					beginInblockConf.setDefVals(blockConf.getDefVals());
					beginInblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
					beginInblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
					beginInblockConf.setSrcEntity(blockConf.getSrcEntity());
					beginInblockConf.setType(blockConf.getType());
					QFilter commonBeginInFilter = new QFilter("bookdate", "<", stockDetailParam.getFilter_endStartDate());
					commonBeginInFilter.and("issplitcreate", "=", false);
					commonBeginInFilter.and("isinitbill", "=", false);
					commonBeginInFilter.and("billstatus", "=", "C");
					//单据类型
					Set<String> bizbillstrSet = new HashSet<String>(16);
					bizbillstrSet.add("im_transdirbill");
					bizbillstrSet.add("im_transoutbill");
					bizbillstrSet.add("im_transinbill");
					commonBeginInFilter.and("bizentityobject", "in", bizbillstrSet);
					commonBeginInFilter.and("calbilltype", "=", "IN");
					Set<Long> mulnosumbiztypeIdSet = stockDetailParam.getMulnosumbiztypeIdSet();
					if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
						commonBeginInFilter.and("biztype", "in", mulnosumbiztypeIdSet);
					}
					commonBeginInFilter.and("costaccount", "in", stockDetailParam.getCostaccountIdSet());
					commonBeginInFilter.and("calorg", "in", stockDetailParam.getCalorgIdSet());
					// 物料
					Set<Long> materialIds = stockDetailParam.getMaterialIdContainer();
					if (materialIds != null && materialIds.size() != 0) {
						commonBeginInFilter.and("entry.material", "in", stockDetailParam.getMaterialIdContainer());
					}
					//交易类型
					if (!transtypeSet.isEmpty()) {
						commonBeginInFilter.and("transtype", "in", transtypeSet);
					}

					//取其他条件
					getCommonFix(commonBeginInFilter, COSTRECORDPARAM);

					beginInblockConf.setDataFs(commonBeginInFilter);
					List<IDataXTransform> dataXTransformsBeginIn = beginInblockConf.getDataTransform();
					if (dataXTransformsBeginIn != null) {
						dataXTransformsBeginIn.add(new BeginInObjectNameNoinDataxTransform(stockDetailParam.getPeriodInQtyBakPeriodInAmountBakSet()));
					}
					beginInblockConf.setAllowNotMatch(true);
					result.add(beginInblockConf);

					//增加出库期初
					SrcBlockConf beginOutblockConf = new SrcBlockConf();
					beginOutblockConf.setDefVals(blockConf.getDefVals());
					beginOutblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
					beginOutblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
					beginOutblockConf.setSrcEntity(blockConf.getSrcEntity());
					beginOutblockConf.setType(blockConf.getType());
					QFilter commonBeginOutFilter = new QFilter("bookdate", "<", stockDetailParam.getFilter_endStartDate());
					commonBeginOutFilter.and("issplitcreate", "=", false);
					commonBeginOutFilter.and("isinitbill", "=", false);
					commonBeginOutFilter.and("billstatus", "=", "C");
					//单据类型
					bizbillstrSet.add("im_transdirbill");
					bizbillstrSet.add("im_transoutbill");
					bizbillstrSet.add("im_transinbill");
					commonBeginOutFilter.and("bizentityobject", "in", bizbillstrSet);
					commonBeginOutFilter.and("calbilltype", "=", "OUT");
					if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
						commonBeginOutFilter.and("biztype", "in", mulnosumbiztypeIdSet);
					}
					commonBeginOutFilter.and("costaccount", "in", stockDetailParam.getCostaccountIdSet());
					commonBeginOutFilter.and("calorg", "in", stockDetailParam.getCalorgIdSet());
					//物料
					if (materialIds != null && materialIds.size() != 0) {
						commonBeginOutFilter.and("entry.material", "in", stockDetailParam.getMaterialIdContainer());
					}
					//交易类型
					if (!transtypeSet.isEmpty()) {
						commonBeginOutFilter.and("transtype", "in", transtypeSet);
					}

					//取其他条件
					getCommonFix(commonBeginOutFilter, COSTRECORDPARAM);

					beginOutblockConf.setDataFs(commonBeginOutFilter);
					List<IDataXTransform> dataXTransformsBeginOut = beginOutblockConf.getDataTransform();
					if (dataXTransformsBeginOut != null) {
						dataXTransformsBeginOut.add(new BeginOutObjectNameNoinDataxTransform());
					}
					beginOutblockConf.setAllowNotMatch(true);
					result.add(beginOutblockConf);
				}
				break;
			}
			case "cal_costadjustbill":
			case "cal_costadjust_subentity": {
				// Adjustment bills follow the same summary and sub-entity pairing. Here the
				// configured block itself is enabled, filtered and added, with entryid mapped to
				// entryentity.id and billid to id.
				QFilter costAdjust_Filter = null;
				if("cal_costadjust_subentity".equals(tableName)) {
					if(stockDetailParam.isShowDetail()) {
						blockConf.setEnbale(true);
						costAdjust_Filter = commonFilter(tableName,materialIdContainer, null);
					}
					else {
						blockConf.setEnbale(false);
					}
				}
				else if("cal_costadjustbill".equals(tableName)) {
					if(stockDetailParam.isShowDetail()) {
						blockConf.setEnbale(false);
					}
					else {
						blockConf.setEnbale(true);
						costAdjust_Filter = commonFilter(tableName,materialIdContainer, null);
					}
				}
				if(costAdjust_Filter == null){
					continue;
				}
				blockConf.setDataFs(costAdjust_Filter);
				blockConf.setAllowNotMatch(true);

				//处理字段映射
				Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("entryid", "entryid");
				blockConf.setRepoColSrcColMap(srcColMap);
				Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("entryid", "entryentity.id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("billid", "billid");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("billid", "id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				//增加处理逻辑
				List<IDataXTransform> costAdjustTransform = blockConf.getDataTransform();
				if(costAdjustTransform != null) {
					// CostAdjustTransform gets the adjustment bill caption, the per-period
					// grouping, and the in/out and bak sets captured in setupCtx.
					costAdjustTransform.add(new CostAdjustTransform(getLocale_costAdjustName(), periodSumGroup,
							stockDetailParam.getPeriodInOutFieldKeySet(),stockDetailParam.getPeriodInQtyBakPeriodInAmountBakSet()));
				}
				result.add(blockConf);
				break;
			}
			case "cal_stdcostdiffbill": {
				// Standard cost difference blocks are told apart by their default bizentityobject,
				// which holds a double-quoted string. cal_costadjust_subentity_detail in quotes
				// marks the detail block and cal_costadjust_subentity in quotes the summary block.
				// Any other value leaves the filter null, and the block is skipped.
				QFilter std_Filter = null;
				Map<String, Object> std_defVals = blockConf.getDefVals();
				String std_bizObject = std_defVals.get("bizentityobject") == null ? "" : (String) std_defVals.get("bizentityobject");
				if ( "\"cal_costadjust_subentity_detail\"".equals(std_bizObject) ) {// 按分项展开字段
					if(stockDetailParam.isShowDetail()) {
						blockConf.setEnbale(true);
						std_Filter = commonFilter(tableName,materialIdContainer, null);
					}
					else {
						blockConf.setEnbale(false);
					}
				}
				else if ( "\"cal_costadjust_subentity\"".equals(std_bizObject) ) {// 按单据展开字段
					if(stockDetailParam.isShowDetail()) {
						blockConf.setEnbale(false);
					}
					else {
						blockConf.setEnbale(true);
						std_Filter = commonFilter(tableName,materialIdContainer, null);
					}
				}
				if(std_Filter == null){
					continue;
				}
				blockConf.setDataFs(std_Filter);
				blockConf.setAllowNotMatch(true);
				//处理字段映射
				Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("entryid", "entryid");
				blockConf.setRepoColSrcColMap(srcColMap);
				Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("entryid", "entryentity.id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

				srcColMap = blockConf.getRepoColSrcColMap();
				srcColMap.put("billid", "billid");
				blockConf.setRepoColSrcColMap(srcColMap);
				repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				repoColFullSrcColMap.put("billid", "id");
				blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
				//增加处理逻辑
				List<IDataXTransform> costDiff = blockConf.getDataTransform();
				if(costDiff != null) {
					// CostDiffTransform receives the caption, the per-period grouping and the
					// whole parameter.
					costDiff.add(new CostDiffTransform(getLocale_stdDiffName(),
							periodSumGroup,stockDetailParam));
				}
				result.add(blockConf);
				break;
			}
			case "cal_balance":
			case "cal_balance_subentity":
				// Old balance entities are used only when isNewBalance is false. Each period in
				// periodNumber gets its own block copied from the configured one, so three periods
				// give up to three blocks, each with its own period window and
				// CalBalanceTransform.
				if(!isNewBalance) {
					for(Integer period : periodNumber) {
						SrcBlockConf curBalance = new SrcBlockConf();
						curBalance.setDefVals(blockConf.getDefVals());
						curBalance.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
						curBalance.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
						curBalance.setSrcEntity(blockConf.getSrcEntity());
						curBalance.setType(blockConf.getType());
						curBalance.setAllowNotMatch(true);
						//动态余额取数添加其他维度字段
						NewReportDataHelper.addNewBalDimCols(ctx,curBalance,stockDetailParam);
						QFilter calBalance_Filter = null;
						if("cal_balance_subentity".equals(tableName)) {
							if(stockDetailParam.isShowDetail()) {
								curBalance.setEnbale(true);
								calBalance_Filter = commonFilter(tableName,materialIdContainer,period);
							}
							else {
								curBalance.setEnbale(false);
							}
						}
						else if("cal_balance".equals(tableName)) {
							if(stockDetailParam.isShowDetail()) {
								curBalance.setEnbale(false);
							}else {
								curBalance.setEnbale(true);
								calBalance_Filter = commonFilter(tableName,materialIdContainer,period);
							}
						}
						// A period without a filter is skipped, but later periods in the list
						// still get their blocks.
						if(calBalance_Filter == null){
							continue;
						}
						curBalance.setDataFs(calBalance_Filter);

						List<IDataXTransform> calBalanceTransform = curBalance.getDataTransform();
						if(calBalanceTransform != null) {
							calBalanceTransform.add(new CalBalanceTransform(period,periodSumGroup,
									stockDetailParam,ctx,stockDetailParam.getPeriodBeginFieldKeySet(),
									stockDetailParam.getPeriodEndFieldKeySet(),stockDetailParam.getPeriodEndActualCostSet()));
						}
						result.add(curBalance);
					}
				}
				break;
			case "cal_bal":
				// The new balance entity is used only when isNewBalance is true. It has no summary
				// and sub-entity pair, so every period block is filtered and added without
				// changing its enablement.
				if(isNewBalance) {
					for(Integer period : periodNumber) {
						SrcBlockConf curBal = new SrcBlockConf();
						curBal.setDefVals(blockConf.getDefVals());
						curBal.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
						curBal.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
						curBal.setSrcEntity(blockConf.getSrcEntity());
						curBal.setType(blockConf.getType());
						curBal.setAllowNotMatch(true);
						QFilter calBal_Filter = commonFilter(tableName,materialIdContainer,period);
						curBal.setDataFs(calBal_Filter);
						//动态余额取数添加其他维度字段
						NewReportDataHelper.addNewBalDimCols(ctx,curBal,stockDetailParam);
						List<IDataXTransform> calBalTransform = curBal.getDataTransform();
						if(calBalTransform != null) {
							// CalBalTransform gets the period, the per-period grouping and the
							// begin field set from setupCtx.
							calBalTransform.add(new CalBalTransform(period,periodSumGroup,stockDetailParam.getPeriodBeginFieldKeySet()));
						}
						result.add(curBal);
					}

				}
				break;
			case "cal_initbill": {
				// Initial bill blocks are told apart by the quoted bizentityobject default.
				// initbalancedetail marks the detail block, and initbalance or an empty quoted
				// string marks the summary block.
				QFilter initbalance_Filter = null;
				Map<String, Object> defVals = blockConf.getDefVals();
				String bizObject = defVals.get("bizentityobject") == null ? "" : (String) defVals.get("bizentityobject");
				if ( "\"initbalancedetail\"".equals(bizObject) ) {// 按分项展开字段
					if(stockDetailParam.isShowDetail()) {
						blockConf.setEnbale(true);
						initbalance_Filter = commonFilter(tableName,materialIdContainer,null);
					}
					else {
						blockConf.setEnbale(false);
					}
				}
				else if ( "\"initbalance\"".equals(bizObject) || "\"\"".equals(bizObject) ) {// 按单据展开字段
					if(stockDetailParam.isShowDetail()) {
						blockConf.setEnbale(false);
					}
					else {
						blockConf.setEnbale(true);
						initbalance_Filter = commonFilter(tableName,materialIdContainer,null);
					}
				}
				if(initbalance_Filter == null){
					continue;
				}
				blockConf.setDataFs(initbalance_Filter);
				blockConf.setAllowNotMatch(true);
				List<IDataXTransform> calBalanceTransform = blockConf.getDataTransform();
				if(calBalanceTransform != null) {
					calBalanceTransform.add(new InitBalanceTransform(periodSumGroup));
				}
				result.add(blockConf);
				break;
			}
			}
		}
		// Detail mode needs the cost record sub-entity block. If the configuration lacks it, the
		// report stops with a business exception before the blocks are replaced.
		if(stockDetailParam.isShowDetail() && ! showdetailUnBlockCol) {
			throw new KDBizException(ResManager.loadKDString("开启“按分项结转明细查看报表”时，报表数据源配置中缺失部分数据块，请重新配置。","StockGatherSumReportHandle_0", "fi-cal-report", new Object[0]));
		}
		ctx.getReportConf().setSrcBlockConf(result);
	}

	/**
	 * 设置新余额的其它维度字段
	 * @param ctx
	 * @param blockConf
	 */
	public static Set<String> addNewBalDimCols(ReportDataCtx ctx,SrcBlockConf blockConf) {

		// Finds the new balance dimension fields that are not already A, B or C columns and maps
		// each to itself in both column maps of the block, returning those fields. A dimension
		// already shown as a key column, for example, is left out.
		Set<String> otherBalDims = new HashSet<>(16);
		//新余额的其它维度
		Set<String> newBalDimFields = CalBalanceModelHelper.getDimField();
		//其它维度和明细表现字段比较，不包含其它维度
		Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				(colConf) -> ("A".equals(((BigTableColConf) colConf).getCalType())));
		Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				(colConf) -> ("B".equals(((BigTableColConf) colConf).getCalType())));
		Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				(colConf) -> ("C".equals(((BigTableColConf) colConf).getCalType())));
		// The three filterBigtableCols results must be non-null here, since contains is called on
		// them directly.
		for(String dim : newBalDimFields){
			if(!allKeyColsA.contains(dim) && !allKeyColsB.contains(dim) && !allKeyColsC.contains(dim)){
				otherBalDims.add(dim);
			}
		}
		Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
		Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();

		if(!otherBalDims.isEmpty()){
			for(String dim : otherBalDims){
				srcColMap.put(dim,dim);
				repoColFullSrcColMap.put(dim,dim);
			}
		}
		blockConf.setRepoColSrcColMap(srcColMap);
		blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
		return otherBalDims;
	}
	
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {

		// Post-union transforms run in the order added. Rows are first combined per material and
		// month using the period-end sort keys, then totalled per material and year, and finally
		// summed per period.
		transCollector.add(new CombinePeriodTransform(calBalanceGroup,getCalperiodEndOrderByField(),ctx));
		transCollector.add(new CombineTotalTransform(periodEndGroup,ctx));
		transCollector.add(new PeriodTotalSumTransform(periodSumGroup, stockDetailParam, ctx, "new"));

	}

	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// Adds the helper, kept and background columns, the four tar mapping columns and the
		// parameter's other balance dimensions to the column filter. These columns are then
		// fetched even though most are not displayed. The other balance dimension set must not be
		// null.
		for(String[] part : engageFields){
			for(String engageField : part){
				repoColFilter.add(engageField);
			}
		}
		repoColFilter.add("tartranstype");
		repoColFilter.add("tarbiztype");
		repoColFilter.add("tarbizentityobject");
		repoColFilter.add("tarinvscheme");

		repoColFilter.addAll(stockDetailParam.getOtherBalDims());
	}

	public void beforeGroupData(ReportDataCtx ctx)
	{
		// Clears the context's group plans before grouping.
		ctx.setGroupPlans(null);
	}
	
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx){

		// After grouping, the material group transforms run first. FinalDataTransform then
		// receives the list of columns to delete.
		transCollector.add(new AddMaterialGroupTransform(ctx,stockDetailParam));
		transCollector.add(new MaterialGroupCoverTransform(ctx,stockDetailParam));
		// Removable columns are the background columns minus the sort keys from getOrder and minus
		// the kept columns, plus the begin, bak and end actual cost sets from setupCtx. Example:
		// "month" and "adjustamt" are neither sort keys nor kept columns, so both are deleted.
		List<String> waitForDelete = new ArrayList<>(Arrays.asList(engageFields[2]));
		List<String> waitForOrder = new ArrayList<>(Arrays.asList(getOrder(stockDetailParam)));
		List<String> waitForCalculate = new ArrayList<>(Arrays.asList(engageFields[1]));
		waitForDelete.removeAll(waitForOrder);
		waitForDelete.removeAll(waitForCalculate);
		Set<String> periodBeginFieldKeySet = stockDetailParam.getPeriodBeginFieldKeySet();
		if(periodBeginFieldKeySet != null && !periodBeginFieldKeySet.isEmpty()) {
			waitForDelete.addAll(periodBeginFieldKeySet);
		}
		Set<String> periodInQtyBakPeriodInAmountBakSet = stockDetailParam.getPeriodInQtyBakPeriodInAmountBakSet();
		if(periodInQtyBakPeriodInAmountBakSet != null && !periodInQtyBakPeriodInAmountBakSet.isEmpty()) {
			waitForDelete.addAll(periodInQtyBakPeriodInAmountBakSet);
		}
		Set<String> periodEndActualCostSet = stockDetailParam.getPeriodEndActualCostSet();
		if(periodEndActualCostSet != null && !periodEndActualCostSet.isEmpty()) {
			waitForDelete.addAll(periodEndActualCostSet);
		}
		transCollector.add(new FinalDataTransform(stockDetailParam,waitForDelete));
	}

	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {

		// Rows are sorted by the keys from getOrder, then the period column is turned into text.
		// The parameter's material category is closed last, after both transforms are registered.
		transCollector.add(new FinalDataOrderTansform(getOrder(stockDetailParam)));
		transCollector.add(new ToCharFieldDataTransform("period"));
		stockDetailParam.closeMaterialCategory();
	}

	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx){
		// Splits the incoming columns. In, out and end columns go under their caption group, with
		// zero display off and scale-zero hiding taken from noShowZero. Kept background columns
		// stay in the list but hidden, helper sort columns are dropped, and all others are kept in
		// their order.
		List<AbstractReportColumn> reslutcols = new ArrayList<>(cols.size());
		List<AbstractReportColumn> periodbegincols = new ArrayList<>();
		List<AbstractReportColumn> periodincols = new ArrayList<>();
		List<AbstractReportColumn> periodOutcols = new ArrayList<>();
		List<AbstractReportColumn> periodEndcols = new ArrayList<>();
		Set<String> shouldDelete = new HashSet<>(16);
		shouldDelete.addAll(Arrays.asList(helpOrderField));
		Set<String> backGroundKeepField = new HashSet<>(Arrays.asList(engageFields[1]));
		boolean noShowZero = stockDetailParam.isNoShowZero();
		for (AbstractReportColumn col : cols) {
			// Every column in the list must be a ReportColumn, or this cast fails.
			ReportColumn reportCol = (ReportColumn) col;
			String fieldKey = reportCol.getFieldKey();
			// "periodin" is tested before "periodout" and "periodend", and each key lands only in
			// the first group it matches.
			if (fieldKey.contains("periodin")) {
				reportCol.setZeroShow(false);
				reportCol.setNoDisplayScaleZero(noShowZero);
				periodincols.add(col);
				continue;
			}
			if (fieldKey.contains("periodout")) {
				reportCol.setZeroShow(false);
				reportCol.setNoDisplayScaleZero(noShowZero);
				periodOutcols.add(col);
				continue;
			}
			if (fieldKey.contains("periodend")) {
				reportCol.setZeroShow(false);
				reportCol.setNoDisplayScaleZero(noShowZero);
				periodEndcols.add(col);
				continue;
			}
			if (backGroundKeepField.contains(fieldKey)) {
				((ReportColumn) col).setHide(true);
				reslutcols.add(col);
				continue;
			}
			if (!shouldDelete.contains(fieldKey)) {
				reslutcols.add(col);
			}
		}
		// The four groups are appended after the plain columns in begin, in, out, end order, and
		// each group is also added to the input list.
		ReportColumnGroup begingroupCol = new ReportColumnGroup();
		begingroupCol.setCaption(locale_periodBegin);
		begingroupCol.setFieldKey("periodbegin");
		cols.add(begingroupCol);
		for (AbstractReportColumn beginCol : periodbegincols) {
			begingroupCol.getChildren().add(beginCol);
		}
		reslutcols.add(begingroupCol);

		ReportColumnGroup ingroupCol = new ReportColumnGroup();
		ingroupCol.setCaption(locale_periodIn);
		ingroupCol.setFieldKey("periodin");
		cols.add(ingroupCol);
		for (AbstractReportColumn inCol : periodincols) {
			ingroupCol.getChildren().add(inCol);
		}
		reslutcols.add(ingroupCol);
		ReportColumnGroup outgroupCol = new ReportColumnGroup();
		outgroupCol.setCaption(locale_periodOut);
		outgroupCol.setFieldKey("periodout");
		cols.add(outgroupCol);
		for (AbstractReportColumn outCol : periodOutcols) {
			outgroupCol.getChildren().add(outCol);
		}
		reslutcols.add(outgroupCol);

		ReportColumnGroup endgroupCol = new ReportColumnGroup();
		endgroupCol.setCaption(locale_periodEnd);
		endgroupCol.setFieldKey("periodend");
		cols.add(endgroupCol);
		for (AbstractReportColumn endCol : periodEndcols) {
			endgroupCol.getChildren().add(endCol);
		}
		reslutcols.add(endgroupCol);
		return reslutcols;
	}

	/**
	 * Adds an owner type condition and, when owners are given, an owner id in-list. The path
	 * prefix depends on the entity: entry. for cost records, entryentity. for cost adjustment
	 * bills, and none for other names such as the balances. An empty owner type adds nothing, even
	 * when owners are selected.
	 */
	public static void getOwnerFilterNew(QFilter q, String filter_ownertype, DynamicObjectCollection filter_owner,
			String entityName) {
		if (StringUtils.isEmpty(filter_ownertype)){
			return;
		}

		String entry = "";
		if ("cal_costrecord".equals(entityName)) {
			entry = "entry.";
		} else if ("cal_costadjustbill".equals(entityName)){
			entry = "entryentity.";
		}

		q.and(entry + "ownertype", "=", filter_ownertype);
		if (filter_owner != null) {
			Set<Object> set = new HashSet<>(8);
			for (DynamicObject info : filter_owner) {
				set.add(info.getPkValue());
			}
			q.and(entry + "owner", "in", set);
		}
	}

	/**
	 * Picks the combine sort keys. An account type set of exactly {"D"} selects the TYPE arrays,
	 * which include calbilltype. orderType "A" puts bookdate before audittime, and any other value
	 * puts audittime first. Detail mode picks the _detail array. The account type set must not be
	 * null.
	 */
	private String[] getCalperiodEndOrderByField() {
		
		Set<String> accountTypeContainer = stockDetailParam.getAccountTypeContainer();
		String orderType = stockDetailParam.getOrderType();
		boolean showDetail = stockDetailParam.isShowDetail();
		if(accountTypeContainer.size()==1 && accountTypeContainer.contains("D")) {
			if("A".equals(orderType)) {
				if(showDetail) {
					logger.info(orderType + "--------------------bookdate+audittime+" + accountTypeContainer);
					return standardCost_TYPE_BizFirst_OneOrder_detail;
				}else {
					logger.info(orderType + "--------------------bookdate+audittime+" + accountTypeContainer);
					return standardCost_TYPE_BizFirst_OneOrder;
				}
				
			}else {
				if(showDetail) {
					logger.info(orderType + "--------------------audittime+bookdate+" + accountTypeContainer);
					return standardCost_TYPE_AuditFirst_OneOrder_detail;
				}else {
					logger.info(orderType + "--------------------audittime+bookdate+" + accountTypeContainer);
					return standardCost_TYPE_AuditFirst_OneOrder;
				}
				
			}
		}
		else {
			if("A".equals(orderType)) {
				if(showDetail) {
					logger.info(orderType + "--------------------bookdate+audittime");
					return standardCost_BizFirst_OneOrder_detail;
				}else {
					logger.info(orderType + "--------------------bookdate+audittime");
					return  standardCost_BizFirst_OneOrder;
				}
			}else {
				if(showDetail) {
					logger.info(orderType + "--------------------audittime+bookdate");
					return standardCost_AuditFirst_OneOrder_detail;
				}else {
					logger.info(orderType + "--------------------audittime+bookdate");
					return standardCost_AuditFirst_OneOrder;
				}
				
			}
		}
	}

	/**
	 * Picks the final sort keys from three switches. topsumrow selects the descending-priority
	 * top_ arrays, an account type set of exactly {"D"} selects the One_TYPE arrays, and orderType
	 * "A" selects BizFirst. Example: topsumrow on, types {"D"}, orderType "B" and detail off give
	 * top_standardCostOne_TYPE_AuditFirst.
	 */
	private String[] getOrder(StockDetailRptParam param) {
		Set<String> accountTypeContainer = param.getAccountTypeContainer();
		String orderType = param.getOrderType();
		boolean printAll = false;
		boolean topSumRow = param.isTopsumrow();
		boolean showDetail = param.isShowDetail();

		String[] orderFields ;
		if(topSumRow) {
			if(accountTypeContainer.size()==1 && accountTypeContainer.contains("D")) {
				if("A".equals(orderType)) {
					logger.info("------------------" + orderType + "--bookdate-audittime");
					if(printAll) {
						if(showDetail) {
							orderFields = top_standardCostOne_TYPE_BizFirst_Print_detail;
						}else {
							orderFields = top_standardCostOne_TYPE_BizFirst_Print;
						}
					}else {
						if(showDetail) {
							orderFields = top_standardCostOne_TYPE_BizFirst_detail;
						}else {
							orderFields = top_standardCostOne_TYPE_BizFirst;
						}
					}
				}
				else {
					logger.info("------------------" + orderType + "--audittime-bookdate");
					if(printAll) {
						if(showDetail) {
							orderFields = top_standardCostOne_TYPE_AuditFirst_Print_detail;
						}else {
							orderFields = top_standardCostOne_TYPE_AuditFirst_Print;
						}
					}else {
						if(showDetail) {
							orderFields = top_standardCostOne_TYPE_AuditFirst_detail;
						}else {
							orderFields = top_standardCostOne_TYPE_AuditFirst;
						}
					}
				}
			}
			else {
				if("A".equals(orderType)) {
					logger.info("------------------" + orderType + "--bookdate-audittime");
					if(printAll) {
						if(showDetail) {
							orderFields = top_standardCost_BizFirst_Print_detail;
						}else {
							orderFields = top_standardCost_BizFirst_Print;
						}
					}else {
						if(showDetail) {
							orderFields = top_standardCost_BizFirst_detail;
						}else {
							orderFields = top_standardCost_BizFirst;
						}
					}
				}
				else {
					logger.info("------------------" + orderType + "--audittime-bookdate");
					if(printAll) {
						if(showDetail) {
							orderFields = top_standardCost_AuditFirst_Print_detail;
						}else {
							orderFields = top_standardCost_AuditFirst_Print;
						}
					}else {
						if(showDetail) {
							orderFields = top_standardCost_AuditFirst_detail;
						}else {
							orderFields = top_standardCost_AuditFirst;
						}
					}
				}
			}
		}else {
			// Without the top total row the same choices apply, but to the arrays with ascending
			// priorityorder.
			if(accountTypeContainer.size()==1 && accountTypeContainer.contains("D")) {
				if("A".equals(orderType)) {
					logger.info("------------------" + orderType + "--bookdate-audittime");
					if(printAll) {
						if(showDetail) {
							orderFields = standardCostOne_TYPE_BizFirst_Print_detail;
						}else {
							orderFields = standardCostOne_TYPE_BizFirst_Print;
						}
					}else {
						if(showDetail) {
							orderFields =  standardCostOne_TYPE_BizFirst_detail;
						}else {
							orderFields =  standardCostOne_TYPE_BizFirst;
						}
					}
				}
				else {
					logger.info("------------------" + orderType + "--audittime-bookdate");
					if(printAll) {
						if(showDetail) {
							orderFields =  standardCostOne_TYPE_AuditFirst_Print_detail;
						}else {
							orderFields =  standardCostOne_TYPE_AuditFirst_Print;
						}
					}else {
						if(showDetail) {
							orderFields =  standardCostOne_TYPE_AuditFirst_detail;
						}else {
							orderFields =  standardCostOne_TYPE_AuditFirst;
						}
					}
				}
			}
			else {
				if("A".equals(orderType)) {
					logger.info("------------------" + orderType + "--bookdate-audittime");
					if(printAll) {
						if(showDetail) {
							orderFields = standardCost_BizFirst_Print_detail;
						}else {
							orderFields = standardCost_BizFirst_Print;
						}
					}else {
						if(showDetail) {
							orderFields = standardCost_BizFirst_detail;
						}else {
							orderFields = standardCost_BizFirst;
						}
					}
				}
				else {
					logger.info("------------------" + orderType + "--audittime-bookdate");
					if(printAll) {
						if(showDetail) {
							orderFields = standardCost_AuditFirst_Print_detail;
						}else {
							orderFields = standardCost_AuditFirst_Print;
						}
					}else {
						if(showDetail) {
							orderFields = standardCost_AuditFirst_detail;
						}else {
							orderFields = standardCost_AuditFirst;
						}
					}
				}
			}
		}
		return orderFields;
	}
}
