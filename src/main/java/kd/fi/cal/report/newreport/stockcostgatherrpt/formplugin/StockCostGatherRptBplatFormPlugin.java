/*
 * Runs the filter form of a stock cost summary report. The pickers for accounting orgs, cost
 * accounts, owners, storage orgs, warehouses, locations, materials and material groups are
 * narrowed by the values already chosen. Changes cascade down that chain: a new accounting org
 * resets the cost accounts, the cost accounts reset the currency and dates, and storage orgs and
 * warehouses clear what depends on them. The grouping string showkeycols and the summary string
 * sumkeycols are kept in step and their dependent columns are added. verifyQuery checks the inputs
 * and stores a StockCostGatherRptParam in the query's custom parameters, where resetDataCount
 * later reads it back. Clicking a material cell opens the daily stock detail report, filtered by
 * that row's values.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.formplugin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.base.RptColMapConfUpgradeUtil;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherQueryHelper;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * @Description : 库存汇总表（特殊表样）
 */
public class StockCostGatherRptBplatFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	/**
	 * Used only by beforeQuery, to log a failed update of the column mapping configuration.
	 */
	private static final Log logger = LogFactory.getLog(StockCostGatherRptBplatFormPlugin.class);

	/**
	 * Routes each picker opening to a filter builder by field name. A registered field with no
	 * branch here opens without an added filter.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if ("mulcalorg".equals(key)) {
			beforeF7Select4Calorg(e);
		} else if ("mulcostaccount".equals(key)) {
			beforeF7Select4CostAccount(e);
		} else if ("mulowner".equals(key)) {
			beforeF7Select4Owner(e);
		} else if ("mulstorageorg".equals(key)) {
			beforeF7Select4Storageorg(e);
		} else if ("mulwarehouse".equals(key)) {
			beforeF7Select4Warehouse(e);
		} else if ("mullocation".equals(key)) {
			beforeF7Select4Location(e);
		} else if ("mulmaterial".equals(key)) {
			ReportUtil.beforeF7Select4Mulmaterial(getModel(), e);
		} else if ("materialto".equals(key)) {
			beforeF7SelectToValidate(e);
		} else if ("materialgroupstandard".equals(key)) {
			beforeMaterialgroupstandard(e);
		} else if ("mulmaterialgroup".equals(key)) {
			beforeF7SelectMaterialGroup(e);
		}else if ("multracknum".equals(key)) {
			ReportUtil.beforeF7Select4MulTrackNum(e, getModel());
		}else if ("mulnosumbiztype".equals(key)) {
			// Which business types can be picked depends on the no-sum range string chosen in
			// mulnojoinsumrange.
			String mulnojoinsumrangeStr = (String) getModel().getValue("mulnojoinsumrange");
			BplatReportUtil.beforeF7SelectMulnosumbiztype(e, mulnojoinsumrangeStr);
		}else if ("mulprofitcenter".equals(key)){
			// Passes the names of the profit center group and accounting org fields, so the helper
			// can read both from the model.
			ReportUtil.beforeF7Select4NewMulProfitcenter(getModel(),e,"mulprofitcentergroup","mulcalorg");
		}
	}

	/**
	 * 过滤核算组织，按用户权限控制
	 *
	 */
	private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
		// When the permission helper returns null, no filter is set and the picker keeps its
		// default list. An empty list still builds an "id in" filter.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stock_costgather_rpt", "47150e89000000ac");
		if (list != null) {
			QFilter q = new QFilter("id", "in", list);
			ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
			parameter.getListFilterParameter().setFilter(q);
		}
	}

	/**
	 * 过滤成本账簿，按所选核算组织过滤
	 */
	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");
		// Starts as a filter on id -1, so with no accounting org selected the picker is filtered
		// to that id and not left open.
		QFilter q = new QFilter("id", "=", -1L);
		if (calOrgList != null && !calOrgList.isEmpty()) {
			Set<Long> calOrgIds = new HashSet<>(calOrgList.size());
			for (DynamicObject calOrg : calOrgList) {
				// Each row of a multi-select base data field holds the real record under
				// fbasedataid, which is why its id is read through that property.
				calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("calorg", "in", calOrgIds);
		}
		ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
		parameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * @Description : 货主根据成本账簿的所在核算体系设置的记账范围过滤
	 */
	private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
		// Reads the collection from the data entity, not through getValue. Without a cost account
		// the picker does not open at all: the exception shows the message to the user.
		DynamicObjectCollection costaccountList = getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcostaccount");
		if (costaccountList == null || costaccountList.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请填写成本账簿。", "ReportUtil_0", "fi-cal-common", new Object[0]));
		} else {
			Set<Long> ownerIdSet = new HashSet<>(16);
			for (DynamicObject costaccount : costaccountList) {
				// Each cost account's owners come from the bookkeeping scope of its accounting
				// system. The set collects the union across every selected account, so duplicate
				// owners appear once.
				Long[] ownerIsArray = AccountingSysHelper
						.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
				if (ownerIsArray.length > 0) {
					ownerIdSet.addAll(Arrays.asList(ownerIsArray));
				}
			}
			// A union that is still empty means none of the accounting systems has a bookkeeping
			// scope, so opening the picker is refused with a message.
			if (ownerIdSet.size() == 0) {
				throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common", new Object[0]));
			}
			QFilter q = new QFilter("id", "in", ownerIdSet);
			FormShowParameter parameter = e.getFormShowParameter();
			((ListShowParameter) parameter).getListFilterParameter().setFilter(q);
			// The caption is set to the owner label after the filter, so it is replaced only when
			// the picker will actually open.
			parameter.setCaption(ResManager.loadKDString("货主", "StockGatherRptQueryPlugin_38", "fi-cal-report", new Object[0]));
		}
	}

	/**
	 * Offers the storage orgs that belong to any selected accounting org, as the union of the
	 * helper's result for each org. With no accounting org the filter stays on id -1.
	 */
	private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = (DynamicObjectCollection) getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcalorg");
		QFilter q = new QFilter("id", "=", -1L);
		if (calOrgList != null && calOrgList.size() > 0) {
			Set<Long> storageOrgSet = new HashSet<>(16);
			for (DynamicObject calOrg : calOrgList) {
				Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
				List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
				storageOrgSet.addAll(list);
			}
			q = new QFilter("id", "in", storageOrgSet);
		}
		ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
		parameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Builds the warehouse filter in two stages. First it takes the warehouses the helper allows
	 * for each accounting org with the chosen storage orgs; if none come back, the filter stays on
	 * id -1. Then, when warehouse groups are selected, it keeps only warehouses in those groups or
	 * in their child groups.
	 */
	private void beforeF7Select4Warehouse(BeforeF7SelectEvent e) {
		DynamicObjectCollection storageOrgs = (DynamicObjectCollection) getModel().getValue("mulstorageorg");
		DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		QFilter q = new QFilter("id", "=", -1L);
		Set<Object> warehouseIdSet = new HashSet<>();
		for (DynamicObject calOrg : calOrgList) {
			Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg.getDynamicObject("fbasedataid"));
			warehouseIdSet.addAll(set);
		}
		if (warehouseIdSet.size() > 0) {
			q = new QFilter("id", "in", warehouseIdSet);
		}
		DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) (getModel().getValue("mulwarehsgroup"));
		// With no warehouse group selected, the organization-based filter is used as it is and the
		// group expansion below is skipped.
		if(CommonUtils.isNull4List(mulwarehsgroup)){
			ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
			parameter.getListFilterParameter().setFilter(q);
			return;
		}
		Set<Long> warehsgroupIds = new HashSet<>(16);
		for(DynamicObject warehsgroup : mulwarehsgroup){
			// Begins from an always-false condition so that OR-ing the prefix test leaves only the
			// like condition. A selected group with long number "01" then matches every group
			// whose long number starts with "01", such as "01.02".
			QFilter warehsGroupF = QFilter.of("1!=1");
			DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
			// The selected group itself is added directly as well, so it is kept whatever the
			// query returns.
			warehsgroupIds.add(warehsgroupDyn.getLong("id"));
			warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + "%");
			DynamicObjectCollection warehsGroupColl = QueryServiceHelper
					.query("bd_warehousegroup", "id", new QFilter[] { warehsGroupF });
			for (DynamicObject warehsGroup : warehsGroupColl) {
				warehsgroupIds.add(warehsGroup.getLong("id"));
			}
		}
		if (!warehsgroupIds.isEmpty()) {
			// Adds the group condition to q on top of the organization-based id condition; the
			// result is not reassigned.
			q.and("group", "in", warehsgroupIds);
		}
		ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
		parameter.getListFilterParameter().setFilter(q);
	}

	// 库位按所选仓库过滤
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		// Location ids come from SCMHelper for all selected warehouses together. With no warehouse
		// the picker is filtered to id -1.
		DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("mulwarehouse");
		// 无权限查询条件
		QFilter q = new QFilter("id", "=", -1L);
		if (warehouses != null && warehouses.size() > 0) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : warehouses) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}
		ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
		parameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Limits material group standards to those returned by the master data standard service for
	 * each selected accounting org, merged into one set. With no accounting org the picker keeps
	 * its default filter and settings.
	 */
	private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = (DynamicObjectCollection) getModel().getValue("mulcalorg");
		if (calOrgList != null && !calOrgList.isEmpty()) {
			Set<Long> materialIdSet = new HashSet<>(16);
			for(DynamicObject calOrg : calOrgList) {
                Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
						"IMasterDataStandardService", "getGroupStandard",
						new Object[] { "bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), true });
				materialIdSet.addAll(ids);
            }
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			// These three switches on the list parameter are set only in the branch that also
			// applies the id filter.
			formShowParameter.setF7ClickByFilter(true);
			formShowParameter.setShowApproved(false);
			formShowParameter.setShowUsed(false);
			formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", materialIdSet));
		}
	}

	/**
	 * 物料“到”按大于等于物料“从”的编码过滤
	 */
	private void beforeF7SelectToValidate(BeforeF7SelectEvent e) {
		// The lower bound is taken from the first selected material, read through property index 1
		// of its row. For example, if the first pick has number M100, only materials numbered M100
		// or higher are offered.
		if (((DynamicObjectCollection) this.getModel().getValue("mulmaterial")).size() != 0) {
		   Object selectedNumberValue = ((DynamicObject) ((DynamicObjectCollection) this.getModel().getValue("mulmaterial")).get(0)).getDynamicObject(1).get("number");
		   ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("number", ">=", selectedNumberValue));
		 }
	  // Runs in every case, so the usual material filter applies whether or not the lower bound
	  // was added.
	  ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e);
	 }
	/**
	  * @Description : 物料分组按分组标准和核算组织过滤
	 */
	 private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
	 // Offers only material groups with status "C", further narrowed by the service filter built
	 // from the group standard and the selected accounting orgs.
	 QFilter qFilter = new QFilter("status", "=", "C");
	  DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
	   // Fallback standard id used when none is selected. changedShowKeyCols writes the same
	   // constant into materialgroupstandard when grouping by group.
	   long matgroupstandardId = 730148448254487552L;
	 if (materialgroupstandard != null) {
		    matgroupstandardId = materialgroupstandard.getLong("id");
		}
		  DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");
		  List<Long> orgIds = new ArrayList<>(1);
		  for (DynamicObject calOrg : calOrgList) {
		    orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
		  }
		// The service returns a QFilter for the given orgs and standard. It is joined with the
		// status filter and added to the picker's existing filters, not put in their place.
		QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[] { "bd_material", orgIds, Long.valueOf(matgroupstandardId), Boolean.FALSE });
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
	}
	/**
	 * @Description : 查询校验
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
		DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
		Date startdate = (Date) this.getModel().getValue("startdate");
		Date enddate = (Date) this.getModel().getValue("enddate");
		if (calOrgList == null || calOrgList.isEmpty() || costaccounts == null || costaccounts.isEmpty() || startdate == null
				|| enddate == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请检查必录项。", "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
			return false;
		}
		// Collects the begin date of each account's enable period, filled by getBeginPeriod in the
		// loop below.
		Set<Date> beginDateSet = new HashSet<>(costaccounts.size());
		Set<Long> costaccountIdSet = new HashSet<>(costaccounts.size());
		for (DynamicObject costaccount : costaccounts) {
			long costAccountId = costaccount.getDynamicObject("fbasedataid").getLong("id");
			costaccountIdSet.add(costAccountId);
		}
		QFilter filter = new QFilter("id", "in", costaccountIdSet);
		// 成本账簿的期间类型
		DynamicObjectCollection calAcctDyc = QueryServiceHelper.query("cal_bd_costaccount",
				"id,calpolicy,calpolicy.periodtype", new QFilter[] { filter });
		for (DynamicObject costAcct : calAcctDyc) {
			// Looks for the non-adjusting period that contains the start date in the account's
			// period type. None means the start date falls outside every defined period for that
			// account.
			DynamicObject periodDyc = getYearPeriodByDate(costAcct, startdate);
			if (periodDyc == null) {
				this.getView().showTipNotification(ResManager.loadKDString("开始日期对应的期间不存在。", "StockGatherDetailRptQueryPlugin_10",
						"fi-cal-report", new Object[0]));
				return false;
			}
			getBeginPeriod(costAcct, beginDateSet);
		}
		// 为了判断，所有的成本账簿选择，是否符合查询条件，期间类型都要一样
		Set<Object> calpolicyPeriodtype = new HashSet<>(16);
		// 成本账簿类型
		Set<Object> calAccountcostTypes = new HashSet<>(16);
		// A second query over the same ids, this time for period type, currency, amount precision
		// and account cost type, so the consistency checks can compare them across accounts.
		DynamicObjectCollection costAccountInfoS = QueryServiceHelper
				.query("cal_bd_costaccount",
						"calpolicy.periodtype,calpolicy.currency,calpolicy.currency.amtprecision,accountcosttype",
						new QFilter[] { new QFilter("id", "in", costaccountIdSet) });
		// 币别集合
		Map<Integer, Long> currencyAmtprecisionMap = new HashMap<>(16);
		// 位数集合
		Set<Integer> amtprecisionSet = new HashSet<>(16);
		// Stays 0 when the query returns no rows, and that is the value the report parameter
		// receives.
		Long defaultCurrency = 0L;

		for (DynamicObject calpolicy : costAccountInfoS) {
			calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
			Long currencyId = calpolicy.getLong("calpolicy.currency");
			int amtprecision = calpolicy.getInt("calpolicy.currency.amtprecision");
			amtprecisionSet.add(amtprecision);
			// Keyed by precision, so if two accounts share a precision the currency of the later
			// row replaces the earlier one.
			currencyAmtprecisionMap.put(amtprecision, currencyId);
			calAccountcostTypes.add(calpolicy.get("accountcosttype"));
		}
		if (!amtprecisionSet.isEmpty()) {
			// Picks the currency with the highest amount precision. With accounts at precisions 2
			// and 4, the currency of the account at 4 becomes the default.
			defaultCurrency = currencyAmtprecisionMap.get(Collections.max(amtprecisionSet));
		}
		if (calpolicyPeriodtype.size() > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("所选的期间类型不一致，不能同时选择。", "StockGatherRptFormPlugin_9", "fi-cal-report", new Object[0]));
			return false;
		}
		if (calAccountcostTypes.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("一次查询仅支持选择同一类型的成本账簿。", "StockGatherRptFormPlugin_13",
					"fi-cal-report", new Object[0]));
			return false;
		}
		// Earliest enable period begin date among the selected accounts. A start date before it is
		// rejected.
		Date min = Collections.min(beginDateSet);
		if (startdate.compareTo(min) < 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("“开始日期”对应的期间必须在账簿的启用期间之后。", "StockCostDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
			return false;
		}
		Long userId = RequestContext.get().getCurrUserId();
		// 核算组织权限校验
		for (DynamicObject calOrg : calOrgList) {
			// Uses the same report form and permission item as the accounting org picker filter,
			// so every selected org must pass, not just one.
			if (!PermissionHelper.orgPermVerify(userId, "cal_stock_costgather_rpt", "47150e89000000ac",
					calOrg.getDynamicObject("fbasedataid").getLong("id"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前用户无该核算组织权限。", "StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
				return false;
			}
		}
		if (enddate.before(startdate)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("结束日期必须大于等于开始日期。", "StockGatherRptFormPlugin_2", "fi-cal-report", new Object[0]));
			return false;
		}
		// 查询日期间隔不能超过一年
		LocalDateTime startDateTime = startdate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		LocalDateTime endDateTime = enddate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		// Allows a span of exactly one year. For example, an end date exactly one year after the
		// start passes, and one second later fails.
		if (startDateTime.plusYears(1L).isBefore(endDateTime)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("结束日期与开始日期间隔超过一年，请修改后再查询。", "StockGatherRptFormPlugin_3", "fi-cal-report", new Object[0]));
			return false;
		}
		// 显示合计、仅显示合计行或合计行置顶时处理汇总列
		boolean showtotalflag = (boolean) dataEntity.getBoolean("showtotalqty");
		boolean onlyshowsumrow = (boolean) dataEntity.getBoolean("onlyshowsumrow");
		boolean topsumrow = (boolean) dataEntity.getBoolean("topsumrow");

		// Each of the three total-related options needs at least one summary column. When none is
		// given, material is used.
		if (showtotalflag || onlyshowsumrow || topsumrow) {
			// 未选择汇总列且不是仅按物料组分组时，默认按物料汇总
			boolean noSumCols = true;
			// The value is a comma-wrapped list such as ",material,", so the split gives empty
			// pieces. noSumCols stays true only when every piece is empty.
			String sumColsStr = (String) this.getModel().getValue("sumkeycols");
			if (!StringUtils.isEmpty(sumColsStr)) {
				String[] sumColsStrs = sumColsStr.split(",");
				for (String sumCol : sumColsStrs) {
					if (!StringUtils.isEmpty(sumCol)) {
						noSumCols = false;
						break;
					}
				}
			}
			// Skipped when grouping is by material group alone, because changedShowKeyCols
			// disables and clears sumkeycols in that case.
			if (noSumCols && !hasMaterialGroupOtherFlag()) {
				FilterInfo filterInfo = queryParam.getFilter();
				// 自动在汇总列加上“物料”列
				this.getModel().setValue("sumkeycols", ",material,");
				// Writes the default into the filter of the running query too, because that filter
				// was read before the model changed.
				filterInfo.getFilterItem("sumkeycols").setValue(",material,");
			}
		}

		// Stretches the dates to the start and end of their days. This happens after the checks
		// and changes the values the user sees on the form.
		this.getModel().setValue("startdate", DateUtils.getDayStartTime(startdate));
		this.getModel().setValue("enddate", DateUtils.getDayEndTime(enddate));
		String colsStr = (String) this.getModel().getValue("showkeycols");
		StockCostGatherRptParam rptParam = StockCostGatherQueryHelper.buildRptParam(dataEntity, colsStr, queryParam);
		List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
		// Balance head filters are derived from the head filters of the current query and passed
		// to the report separately.
		List<QFilter> balanceHeadFilters = BplatReportUtil.getBalanceHeadFilters(headFilters);
		rptParam.setBalanceHeadFilters(balanceHeadFilters);
		rptParam.setDefaultCurrency(defaultCurrency);
		boolean showadjustdiffamout=dataEntity.getBoolean("showadjustdiffamout");
		rptParam.setShowadjustdiffamout(showadjustdiffamout);
		int hierarchylevel=dataEntity.getInt("level");
		rptParam.setHierarchylevel(hierarchylevel);
		String mulnojoinsumrange=(String) this.getModel().getValue("mulnojoinsumrange");
		rptParam.setMulnojoinsumrange(mulnojoinsumrange);
		Set<Long> mulnosumbiztypeIdSet=new HashSet<>();
		DynamicObjectCollection mulnosumbiztypes=dataEntity.getDynamicObjectCollection("mulnosumbiztype");
		// Uses the selected business types. When none are selected, the helper supplies all types
		// for the chosen no-sum range, so an empty selection does not mean none.
		if(null!=mulnosumbiztypes&&!mulnosumbiztypes.isEmpty()) {
			for(DynamicObject mulnosumbiztype : mulnosumbiztypes) {
				mulnosumbiztypeIdSet.add(mulnosumbiztype.getDynamicObject("fbasedataid").getLong("id"));
			}
		}else {
			//不参与汇总的业务类型，获取全部业务类型
			mulnosumbiztypeIdSet=BplatReportUtil.getAllMulNosumBiztypes(mulnosumbiztypeIdSet,mulnojoinsumrange);
		}
		rptParam.setMulnosumbiztypeIdSet(mulnosumbiztypeIdSet);
		
		Set<String> mulbizbillstrSet=new HashSet<>();
		// The helper fills the empty set with bill strings based on the no-sum range.
		BplatReportUtil.setMulNoSumBiztypeSet(mulnojoinsumrange,mulbizbillstrSet);
		rptParam.setMulbizbillstrSet(mulbizbillstrSet);
		
		boolean mulbeginconoutnoindata=(boolean) dataEntity.getBoolean("mulbeginconoutnoindata");
		rptParam.setMulbeginconoutnoindata(mulbeginconoutnoindata);
		// 利润中心及利润中心组
		DynamicObjectCollection mulprofitcenter = dataEntity.getDynamicObjectCollection("mulprofitcenter");
		rptParam.setProfitcenter(mulprofitcenter);
		DynamicObjectCollection mulprofitcentergroup = dataEntity.getDynamicObjectCollection("mulprofitcentergroup");
		rptParam.setMulprofitcentergroup(mulprofitcentergroup);
		// Stored under the parameter class name. resetDataCount reads it back with the same key,
		// so it only finds a value after a query has passed this method.
		getQueryParam().getCustomParam().put(StockCostGatherRptParam.class.getName(), rptParam);
		return super.verifyQuery(queryParam);
	}

	/**
	 * 根据成本账簿的期间类型和日期，获取该日期所在的非调整期间
	 */
	private DynamicObject getYearPeriodByDate(DynamicObject calAcctDyc, Date date) {
		DynamicObject periodDyc = null;
		if (calAcctDyc != null) {
			QFilter beginDate = new QFilter("begindate", "<=", date);
			QFilter endDatef = new QFilter("enddate", ">=", date);
			QFilter periodTypef = new QFilter("periodtype", "=", calAcctDyc.getLong("calpolicy.periodtype"));
			QFilter notAdjPeriodf = new QFilter("isadjustperiod", "=", false);
			periodDyc = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate",
					new QFilter[] { beginDate, endDatef, periodTypef, notAdjPeriodf });
		}
		return periodDyc;
	}

	/**
	 * 取成本账簿启用期间的开始日期，用于与开始日期比对
	 */
	private static void getBeginPeriod(DynamicObject costAccount, Set<Date> beginDateSet) {
		if (costAccount == null)
			return;

		DynamicObject startPeriod = PeriodHelper.getSysCtrlEntity(costAccount.getLong("id"));
		if (startPeriod != null) {
			Long startPeriodId = startPeriod.getLong("startperiod.id");
			DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period",
					"periodyear,periodnumber,begindate,enddate", new QFilter("id", "=", startPeriodId).toArray());
			if (period != null) {
				Date begindate = period.getDate("begindate");
				beginDateSet.add(begindate);
			}
		}
	}

	/**
	 * Fills defaults for a new form. It picks the accounting org linked to the user's current org,
	 * then that org's cost account, then the dates through costAccountChanged. After that it
	 * removes the restricted filter grid columns and normalizes the grouping and summary columns.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 默认给核算组织设置为: 当前用户关联的核算组织
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Long userOrgId = RequestContext.get().getOrgId();
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stock_costgather_rpt");
		// An id of 0 is handled like null, and the org and account defaults are then skipped.
		if (calOrgId != null && calOrgId.longValue() != 0L) {
			Long[] ids = { calOrgId };
			this.getModel().setValue("mulcalorg", ids);
			// 自动选择核算组织对应的成本账簿
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if (costAccount != null) {
				this.getModel().setValue("mulcostaccount", new Long[] { costAccount.getLong("id") });
				// 日期自动获取
				costAccountChanged();
			}
		}
		// These three calls run even when no default org was found, so the filter grid and column
		// settings are always set up.
		resetFilterGrid();
		//新增初始化
		changedShowKeyCols();
		setSumKeyCol();
	}

	/**
	 * Refreshes settings that depend on loaded values: the normalized grouping columns, whether
	 * business types can be edited (only with a non-empty no-sum range), and the forced grouping
	 * for the "A"/"B" ranges.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		changedShowKeyCols();
		
		String mulnojoinsumrangeStr=(String) this.getModel().getValue("mulnojoinsumrange");
		if(kd.bos.util.StringUtils.isEmpty(mulnojoinsumrangeStr)) {
			this.getView().setEnable(false, new String[] {"mulnosumbiztype" });
		}else {
			this.getView().setEnable(true, new String[] {"mulnosumbiztype" });
		}
		//不参与汇总区间包含A或B且已勾选mulbeginconoutnoindata时，分组默认带出“核算组织”，“成本账簿”，“物料”
		boolean mulbeginconoutnoindata=(boolean) this.getModel().getValue("mulbeginconoutnoindata");
		if(kd.bos.util.StringUtils.isNotEmpty(mulnojoinsumrangeStr)&&mulbeginconoutnoindata){
			// Here the grouping is replaced by exactly the three base columns, unlike
			// propertyChanged, which keeps group, materialcategory and storageorgunit when they
			// are present.
			if(mulnojoinsumrangeStr.contains("A")||mulnojoinsumrangeStr.contains("B")) {
				String colsStr = "calorg,costaccount,material";
				this.getModel().setValue("showkeycols",colsStr);
			}
		}
	}

	/**
	 * Clears the owner selection on every change, because owners depend on the accounts. With no
	 * account it also clears the currency and dates. Otherwise it takes the local currency from
	 * the first accounting policy row returned, and takes the date range from the current periods
	 * of the accounts.
	 */
	private void costAccountChanged() {
		DynamicObjectCollection costAccountList = (DynamicObjectCollection) this.getModel().getValue("mulcostaccount");
		this.getModel().setValue("mulowner", null);
		if (costAccountList == null || costAccountList.isEmpty()) {
			this.getModel().setValue("localcurrency", null);
			this.getModel().setValue("startdate", null);
			this.getModel().setValue("enddate", null);
		} else {
			int size = costAccountList.size();
			Set<Object> calpolicyIdSet = new HashSet<>(size);
			Set<Long> costaccountIdSet = new HashSet<>(size);
			for (DynamicObject costAccount : costAccountList) {
				calpolicyIdSet.add(
						costAccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy").getPkValue());
				costaccountIdSet.add(costAccount.getDynamicObject("fbasedataid").getLong("id"));
			}
			DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
					new QFilter[] { new QFilter("id", "in", calpolicyIdSet) });
			// 取第一条核算政策的币别作为本位币
			this.getModel().setValue("localcurrency", ((DynamicObject) coll.get(0)).get("currency"));
			// 取当前期间，日期范围取各个期间的最小日期和最大日期
			Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
			// Without current periods the dates are cleared instead of keeping values that belong
			// to other accounts.
			if (periods.isEmpty()) {
				this.getModel().setValue("startdate", null);
				this.getModel().setValue("enddate", null);
				return;
			}
			Set<Date> beginDateSet = new HashSet<>(periods.size());
			Set<Date> endDateSet = new HashSet<>(periods.size());
			for (Long costAccountId : costaccountIdSet) {
				DynamicObject period = periods.get(costAccountId);
				// Accounts that have no current period are left out of the date range.
				if (period == null)
					continue;

				Date beginDate = period.getDate("begindate");
				Date endDate = period.getDate("enddate");
				beginDateSet.add(beginDate);
				endDateSet.add(endDate);
			}
			if (beginDateSet.isEmpty() || endDateSet.isEmpty()) {
				this.getModel().setValue("startdate", null);
				this.getModel().setValue("enddate", null);
				return;
			}
			// Spans all current periods. For example, periods running from the 1st to the 30th and
			// from the 5th to the 4th of the next month give a range from the 1st to that 4th.
			Date max = Collections.max(endDateSet);
			Date min = Collections.min(beginDateSet);

			this.getModel().setValue("startdate", min);
			this.getModel().setValue("enddate", max);
		}
	}

	/**
	 * 字段值改变后的联动处理
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if ("mulcostaccount".equals(key)) {
			costAccountChanged();
		} else if ("mulmaterial".equals(key)) {
			ReportUtil.mulMaterialChanged(getModel(), getView());
		} else if ("mulcalorg".equals(key)) {
			calOrgChanged();
			// Profit center values are cleared after the org cascade, since they were chosen under
			// the previous accounting orgs.
			ReportUtil.clearProfitCenterOrGroup(getModel());
		} else if ("mulstorageorg".equals(key)) {
			storageOrgChanged();
		} else if ("mulwarehouse".equals(key)) {
			warehouseChanged();
		} else if ("materialgroupstandard".equals(key)) {
			ReportUtil.materialGroupStdChanged(getModel());
		} else if ("mulmaterialgroup".equals(key)) {
			ReportUtil.materialGroupChanged(getModel());
		} else if ("mulwarehsgroup".equals(key)) {
			ReportUtil.warehsgroupChanged(getModel());
		} else if ("showkeycols".equals(key)) {
			changedShowKeyCols();
			// The combo items for summary columns depend on the grouping columns, so they are
			// rebuilt after showkeycols is normalized.
			setSumKeyCol();
		} else if ("sumkeycols".equals(key)) {
			changedSumKeyCols(e);
		} else if("mulnojoinsumrange".equals(key)) {
			//联动控制参与汇总的区间重新选择业务类型
			this.getModel().setValue("mulnosumbiztype", null);
			String mulnojoinsumrangeStr=(String) this.getModel().getValue("mulnojoinsumrange");
			if(kd.bos.util.StringUtils.isEmpty(mulnojoinsumrangeStr)) {
				this.getView().setEnable(false, new String[] {"mulnosumbiztype" });
			}else {
				this.getView().setEnable(true, new String[] {"mulnosumbiztype" });
			}
			//不参与汇总区间包含A或B且已勾选mulbeginconoutnoindata时，分组默认带出“核算组织”，“成本账簿”，“物料”
			boolean mulbeginconoutnoindata=(boolean) this.getModel().getValue("mulbeginconoutnoindata");
			// Builds a new grouping from the base three columns. It keeps group and
			// materialcategory, in that order, when present, and keeps storageorgunit only if the
			// range has no "B". Any other column is dropped. For example,
			// "calorg,costaccount,material,warehouse,group" with range "A" becomes
			// "calorg,costaccount,material,group".
			if(kd.bos.util.StringUtils.isNotEmpty(mulnojoinsumrangeStr)&&mulbeginconoutnoindata) {
				if (mulnojoinsumrangeStr.contains("A") || mulnojoinsumrangeStr.contains("B")) {
					String colsStrs = (String) this.getModel().getValue("showkeycols");
					// An empty grouping counts as the base three columns, so only those are
					// carried over.
					if (kd.bos.util.StringUtils.isEmpty(colsStrs)) {
						colsStrs = "calorg,costaccount,material";
					}
					String[] colsStrArrs = colsStrs.split(",");
					Set<String> colsStrSet = new HashSet<>(16);
					for (String col : colsStrArrs) {
						if (!kd.bos.util.StringUtils.isEmpty(col)) {
							colsStrSet.add(col);
						}
					}
					String colsStr = "calorg,costaccount,material";
					if (colsStrSet.contains("group") && colsStrSet.contains("materialcategory")) {
						colsStr += ",group,materialcategory";
					} else if (colsStrSet.contains("group") && !colsStrSet.contains("materialcategory")) {
						colsStr += ",group";
					} else if (!colsStrSet.contains("group") && colsStrSet.contains("materialcategory")) {
						colsStr += ",materialcategory";
					}
					if (!mulnojoinsumrangeStr.contains("B") && colsStrSet.contains("storageorgunit")) {
						colsStr += ",storageorgunit";
					}
					this.getModel().setValue("showkeycols",colsStr);
				}
			}
		}
	}
	
	//设置分组汇总可选择列
	private void setSumKeyCol(){
		String colsStr = (String) this.getModel().getValue("showkeycols");
		List<ComboItem> propertyItems = new ArrayList<>(16);
		if (!kd.bos.util.StringUtils.isEmpty(colsStr)) {
			String[] colsStrs = colsStr.split(",");
			DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cal_stock_std_col_repo").getProperties();
			for (String col : colsStrs) {
				if (!col.isEmpty() && properties.containsKey(col)) {
					// 核算组织、成本账簿、货主类型不作为汇总列
					if ("costaccount".equals(col) || "calorg".equals(col) || "ownertype".equals(col))
						continue;
					ComboItem item = null;
					// 存货列使用固定名称
					if("material".equals(col)){
						item = new ComboItem(new LocaleString(ResManager.loadKDString("存货",
								"StockGatherReportBplatForm_1", "fi-cal-report", new Object[0])),col);
					}else{
						item = new ComboItem(properties.get(col).getDisplayName(), col);
					}
					propertyItems.add(item);
				}
			}
		}
		if (propertyItems.size() > 0) {
			ComboEdit sumkeycols = (ComboEdit) this.getControl("sumkeycols");
			sumkeycols.setComboItems(propertyItems);
		}
	}

	/**
	 * Normalizes the summary columns. It drops empty pieces and removes ownertype when owner is
	 * absent. It then adds dependents: storageorgunit for warehouse or location, warehouse for
	 * location, and material for assist. For example, "location," becomes
	 * "location,warehouse,storageorgunit,". The value is written back only when one of these
	 * changes happened.
	 */
	private void changedSumKeyCols(PropertyChangedArgs e) {
		String colsStr = (String) this.getModel().getValue("sumkeycols");
		if (!kd.bos.util.StringUtils.isEmpty(colsStr)) {
			String ownerLessCol = null;
			String[] colsStrs = colsStr.split(",");
			Set<String> colsStrSet = new HashSet<>(16);
			StringBuilder sb = new StringBuilder();
			for (String col : colsStrs) {
				if (!kd.bos.util.StringUtils.isEmpty(col)) {
					colsStrSet.add(col);
					sb.append(col);
					sb.append(",");
				}
			}
			colsStr = sb.toString();
			if (colsStrSet.contains("ownertype") && !colsStrSet.contains("owner")) {
				// Puts a blank in place of ownertype instead of removing it, so the comma layout
				// stays the same. Blank pieces are skipped on the next pass.
				colsStr = colsStr.replace("ownertype", " ");
				ownerLessCol = "ownertype";
			}
			// 依赖仓库的字段
			String storageorgunit = checkCoupleItem(colsStr, "warehouse", "storageorgunit");
			if (storageorgunit != null) {
				colsStr = storageorgunit;
			}
			// 依赖库位
			String storageorgunitT = checkCoupleItem(colsStr, "location", "storageorgunit");
			// The contains check stops a second insert of storageorgunit after the warehouse rule
			// has already added it.
			if (storageorgunitT != null && !colsStr.contains("storageorgunit")) {
				colsStr = storageorgunitT;
			}

			// 依赖库位
			String warehouse = checkCoupleItem(colsStr, "location", "warehouse");
			if (warehouse != null && !colsStr.contains("warehouse")) {
				colsStr = warehouse;
			}
			//维度中选中附属属性,自动勾选上物料字段,不允许不勾选
			String material = checkCoupleItem(colsStr, "assist","material");
			if (material != null && !colsStr.contains("material")) {
				colsStr = material;
			}
			// Plain clean-up of empty pieces alone does not trigger a write. The field is set only
			// when a column was added or ownertype was removed.
			if (storageorgunit != null || storageorgunitT != null || warehouse != null || (ownerLessCol != null) || (material != null)) {
				this.getModel().setValue("sumkeycols", colsStr);
			}
		}
	}
	
	/**
	 * Normalizes the grouping columns. It makes sure calorg, material and costaccount are present
	 * (an empty value becomes those three) and adds the same warehouse and location dependents as
	 * the summary columns. It also sets a default group standard, switches sumkeycols and level
	 * depending on whether grouping is by group alone, and applies the "A"/"B" range override.
	 */
	private  void changedShowKeyCols(){
		String colsStr = (String) this.getModel().getValue("showkeycols");
		// Records the last of the three base columns that had to be added, or material for an
		// empty value. Not null means the grouping string changed and must be written back.
		String hasCostMatCal = null;
		if (StringUtils.isEmpty(colsStr)) {
			colsStr = "calorg,costaccount,material";
			hasCostMatCal = "material";
		}
		boolean hasGroup = false;
		String[] colsStrs = colsStr.split(",");
		StringBuilder sb = new StringBuilder();
		Set<String> colsStrSet = new HashSet<>(16);
		for (String col : colsStrs) {
			if (!kd.bos.util.StringUtils.isEmpty(col)) {
				if ("group".equals(col)) {
					hasGroup = true;
				}
				sb.append(col);
				sb.append(",");
				colsStrSet.add(col);
			}
		}
		// 核算组织
		if (!colsStrSet.contains("calorg")) {
			sb.append("calorg");
			sb.append(",");
			hasCostMatCal = "calorg";
		}
		// 物料
		if (!colsStrSet.contains("material")) {
			sb.append("material");
			sb.append(",");
			hasCostMatCal = "material";
		}
		// 成本账簿
		if (!colsStrSet.contains("costaccount")) {
			sb.append("costaccount");
			sb.append(",");
			hasCostMatCal = "costaccount";
		}
		colsStr = sb.toString();
		// 依赖仓库的字段
		String storageorgunit = checkCoupleItem(colsStr, "warehouse", "storageorgunit");
		if (storageorgunit != null) {
			colsStr = storageorgunit;
		}
		// 依赖库位
		String storageorgunitT = checkCoupleItem(colsStr, "location", "storageorgunit");
		if (storageorgunitT != null && !colsStr.contains("storageorgunit")) {
			colsStr = storageorgunitT;
		}

		// 依赖库位
		String warehouse = checkCoupleItem(colsStr, "location", "warehouse");
		if (warehouse != null && !colsStr.contains("warehouse")) {
			colsStr = warehouse;
		}

		// Written back only when something was added, so a grouping that is already complete is
		// left untouched.
		if (storageorgunit != null || storageorgunitT != null || warehouse != null || hasCostMatCal != null) {
			this.getModel().setValue("showkeycols", colsStr);
		}
		// 分组列中有物料组时，默认设置物料组标准
		if(hasGroup){
			DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
			// Same fallback standard id as in beforeF7SelectMaterialGroup. It is set only when no
			// standard is chosen yet.
			long matgroupstandardId = 730148448254487552L;
			if(null == materialgroupstandard){
				this.getModel().setValue("materialgroupstandard",matgroupstandardId);
			}
		}
		// 物料组只能出现一个且没有其他维度时,不允许编辑分组汇总
		if(hasGroup && !StockCostGatherQueryHelper.hasMaterialGroupOtherFlag(colsStrSet)){
			this.getView().setEnable(false,new String[]{"sumkeycols"});
			this.getModel().setValue("sumkeycols",null);
			this.getView().setVisible(true,new String[]{"level"});
		}else{
			this.getView().setEnable(true,new String[]{"sumkeycols"});
			this.getView().setVisible(false,new String[]{"level"});
		}
		//不参与汇总区间包含A或B且已勾选mulbeginconoutnoindata时，分组默认带出“核算组织”，“成本账簿”，“物料”
		String mulnojoinsumrangeStr=(String) this.getModel().getValue("mulnojoinsumrange");
		boolean mulbeginconoutnoindata=(boolean) this.getModel().getValue("mulbeginconoutnoindata");
		// Uses colsStrSet from the user's own pieces, before the base columns and dependents were
		// added, to decide which of group, materialcategory and storageorgunit survive.
		if(kd.bos.util.StringUtils.isNotEmpty(mulnojoinsumrangeStr)&&mulbeginconoutnoindata){
			if(mulnojoinsumrangeStr.contains("A")||mulnojoinsumrangeStr.contains("B")) {
				colsStr = "calorg,costaccount,material";
				if (colsStrSet.contains("group") && colsStrSet.contains("materialcategory")) {
					colsStr += ",group,materialcategory";
				} else if (colsStrSet.contains("group") && !colsStrSet.contains("materialcategory")) {
					colsStr += ",group";
				} else if (!colsStrSet.contains("group") && colsStrSet.contains("materialcategory")) {
					colsStr += ",materialcategory";
				}
				if (!mulnojoinsumrangeStr.contains("B") && colsStrSet.contains("storageorgunit")) {
					colsStr += ",storageorgunit";
				}
				this.getModel().setValue("showkeycols",colsStr);
			}
		}
	}
	
	/**
	 * Returns null unless hasVal is present and addVal is absent. In that case it inserts addVal
	 * right after hasVal and ends the string with a comma. For example, "a,warehouse,b," with
	 * warehouse and storageorgunit gives "a,warehouse,storageorgunit,b,". Trailing empty pieces
	 * are dropped by split, while a leading empty piece is kept.
	 */
	private String checkCoupleItem(String str, String hasVal, String addVal) {
		String[] items = str.split(",");
		int hasValIdx = -1;
		int addValIdx = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(hasVal)) {
				hasValIdx = i;
			} else if (items[i].equals(addVal)) {
				addValIdx = i;
			}
		}
		if (hasValIdx > -1 && addValIdx == -1) {
			items[hasValIdx] = hasVal + "," + addVal;
			return String.join(",", items) + ",";
		}
		return null;
	}
	
	/**
	 * Resets everything that depends on the accounting orgs. Storage orgs are cleared, and the
	 * cost accounts are replaced with every account of the selected orgs, or cleared when there
	 * are none.
	 */
	private void calOrgChanged() {
		// 库存组织依赖核算组织，清空
		this.getModel().setValue("mulstorageorg", null);

		// 设置成本账簿的值
		DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");
		if (calOrgList == null || calOrgList.size() == 0) {
			this.getModel().setValue("mulcostaccount", null);
		} else {
			Set<Long> calOrgIds = new HashSet<>(calOrgList.size());
			for (DynamicObject calOrg : calOrgList) {
				calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
			}
			Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
			if (costAccountIds != null && costAccountIds.size() > 0) {
				this.getModel().setValue("mulcostaccount", costAccountIds.toArray());
			} else {
				this.getModel().setValue("mulcostaccount", null);
			}
		}
	}

	/**
	 * Clears the locations, since the location picker is filtered by the selected warehouses.
	 */
	private void warehouseChanged() {
		// 库位依赖仓库，清空依赖的库位
		this.getModel().setValue("mullocation", null);
	}

	/**
	 * Clears the warehouses, since the warehouse picker is filtered by the selected storage orgs.
	 */
	private void storageOrgChanged() {
		// 仓库的过滤条件为库存组织，清空
		this.getModel().setValue("mulwarehouse", null);
	}

	/**
	 * 注册F7选择、工具栏点击及报表超链接监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The field keys here must match the branches in beforeF7Select. addF7Listener skips keys
		// that have no control on the form.
		addF7Listener(this, "mulcalorg", "mulcostaccount", "mulcalrange", "mulowner", "mulstorageorg", "mulwarehouse",
				"mullocation", "mulmaterial", "materialto", "materialgroupstandard", "mulmaterialgroup", "multracknum",
				"mulnosumbiztype","mulprofitcenter");
		addItemClickListeners("toolbarap");
		ReportList report = (ReportList) this.getControl("reportlistap");
		// 设置标准列表中物料的超链接事件
		report.addHyperClickListener(evt -> {
			String key = evt.getFieldName();
			if ("material".equals(key)) {
				hyperLinkMaterialNameClick(evt);
			}
		});

	}

	/**
	 * Casts each control to BasedataEdit and adds the listener only when the control exists.
	 */
	public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		BasedataEdit f7 = null;
		for (int i = 0, len = f7Name.length; i < len; i++) {
			f7 = (BasedataEdit) this.getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}

	/**
	 * 点击"物料名称"超链接事件
	 */
	private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
		// 获取查询参数对象
		ReportQueryParam queryParam = new ReportQueryParam();
		// Works on a clone, so changing filter items for the detail report leaves this report's
		// own query untouched.
		FilterInfo filter = getView().getQueryParam().getFilter().clone();
		DynamicObject row = (DynamicObject) evt.getRowData();
		// 应该使用mulgrouptype
		String groupType = filter.getString("mulgrouptype");
		if (groupType == null)
			groupType = "A";
		if (hasGroup(groupType, "B")) {
		}
		String chosenGroup = (String) this.getModel().getValue("showkeycols");
		// 没有选上的不放入
		List<String> needSendToDetail = Arrays.stream(chosenGroup.split(",")).filter(a -> !StringUtils.isEmpty(a))
				.collect(Collectors.toList());
		// 将分组维度的行数据传到明细表
		if (hasGroupByName(needSendToDetail, "storageorgunit")) {
			filter.getFilterItem("mulstorageorg").setValue(row.getDynamicObject("storageorgunit"));
		}
		if (hasGroupByName(needSendToDetail, "warehsgroup")) {
			DynamicObject warehsgroup = (DynamicObject) row.getDynamicObject("warehsgroup");
			// A row without a warehouse group adds a filter item with value 0L instead of setting
			// the existing one.
			if (warehsgroup == null)
				filter.addFilterItem("mulwarehsgroup", 0L);
			else
				filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
		}
		if (hasGroupByName(needSendToDetail, "warehouse")) {
			filter.getFilterItem("mulwarehouse").setValue(row.getDynamicObject("warehouse"));
		}
		if (hasGroupByName(needSendToDetail, "location")
				&& row.getString("location") != null && StringUtils.isNotEmpty(row.getString("location").trim())) {
			filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
		}
		// 货主
		if (hasGroupByName(needSendToDetail, "owner")) {
			// The owner type is fixed to bos_org, so the row owner goes into mulowner and
			// ownertypehead is set to bos_org.
			String ownerType = "bos_org";
			DynamicObject info = row.getDynamicObject("owner");
			if ("bos_org".equals(ownerType)) {
				filter.getFilterItem("mulowner").setValue(info);
			} else if ("bd_supplier".equals(ownerType)) {
				filter.getFilterItem("mulsupplierownerfrom").setValue(info);
			} else if ("bd_customer".equals(ownerType)) {
				filter.getFilterItem("mulcustomerownerfrom").setValue(info);
			}
			filter.addFilterItem("ownertypehead", ownerType, "=");
		}
		// 物料组
		if (hasGroupByName(needSendToDetail, "group")) {
			filter.getFilterItem("mulmaterialgroup").setValue(row.getDynamicObject("group"));
		}
		// 物料种类
		if (hasGroupByName(needSendToDetail, "materialcategory")) {
			filter.addFilterItem("mulmatcategory", row.getDynamicObject("materialcategory"), "=");
		}
		//利润中心
		if (hasGroupByName(needSendToDetail, "profitcenter")) {
			filter.getFilterItem("mulprofitcenter").setValue(row.getDynamicObject("profitcenter"));
		}
		// 显示收发类型
		DynamicObjectCollection showreceiver = filter.getDynamicObjectCollection("showreceiver");
		Set<Long> receiver = new HashSet<>();
		if (showreceiver != null) {
			for (DynamicObject receiverObject : showreceiver) {
				receiver.add(receiverObject.getLong("id"));
			}
		}
		// 显示特殊单据
		String showspecialbill = Optional.ofNullable(filter.getString("showspecialbill")).orElse("");
		// 物料
		DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
		info.set("id", row.getDynamicObject("material").get("id"));
		DynamicObjectCollection coll = new DynamicObjectCollection();
		coll.add(info);
		filter.getFilterItem("mulmaterial").setValue(coll);
		filter.getFilterItem("materialto").setValue(info);
		// 日期需要封装进filter
		Date startDate = (Date) this.getModel().getValue("startdate");
		Date endDate = (Date) this.getModel().getValue("enddate");
		// 复制结束日期，避免传递同一对象
		Date finalendDate = new Date(endDate.getTime());
		filter.getFilterItem("startdate").setValue(startDate);
		filter.getFilterItem("enddate").setValue(finalendDate);
		// Turns off zero-hiding and the total-row options, so the detail report shows every line.
		filter.getFilterItem("noshowzeroinout").setValue(Boolean.FALSE);
		filter.getFilterItem("onlyshowsumrow").setValue(Boolean.FALSE);
		filter.getFilterItem("topsumrow").setValue(Boolean.FALSE);
		// 清空部分无效参数
		filter.getFilterItems().remove(filter.getFilterItem("mulgrouptype"));
		filter.getFilterItems().remove(filter.getFilterItem("groupbyperiod"));
		filter.getFilterItems().remove(filter.getFilterItem("sumkeycols"));
		filter.getFilterItems().remove(filter.getFilterItem("showkeycols"));
		filter.getFilterItems().remove(filter.getFilterItem("calshowtotal"));
		filter.getFilterItems().remove(filter.getFilterItem("showqtycols"));
		filter.getFilterItems().remove(filter.getFilterItem("showtotalqty"));
		filter.getFilterItem("showreceiver").setValue(receiver);
		filter.getFilterItem("showspecialbill").setValue(showspecialbill);
		// 不参与汇总的区间
		String mulnojoinsumrange=(String) this.getModel().getValue("mulnojoinsumrange");
		filter.getFilterItem("mulnojoinsumrange").setValue(mulnojoinsumrange);
		// Reads the value from the cloned filter and writes it back to the same item.
		boolean mulbeginconoutnoindata=filter.getBoolean("mulbeginconoutnoindata");
		filter.getFilterItem("mulbeginconoutnoindata").setValue(mulbeginconoutnoindata);
		// 不参与汇总的业务类型
		DynamicObjectCollection mulnosumbiztypes = filter.getDynamicObjectCollection("mulnosumbiztype");
		filter.getFilterItem("mulnosumbiztype").setValue(mulnosumbiztypes);

		queryParam.setFilter(filter);
		FilterGrid grid = (FilterGrid) this.getControl("commonfs");
		FilterCondition condition = grid.getFilterGridState().getFilterCondition();
		MainEntityType type = MetadataServiceHelper.getDataEntityType(grid.getEntityNumber());
		// 需要加入明细表中的分组字段,需要过滤上查询条件中对应的字段
		List<String> groupKeys = new ArrayList<>(needSendToDetail);
		Set<String> pageQueryFields = new HashSet<>();
		// Collects the keys of the controls in the two filter panels, with a leading "mul"
		// removed. For example, "mulwarehouse" becomes "warehouse". These columns already travel
		// as filter items, so they are not added again as grid rows.
		Container container = (Container) this.getView().getControl("flexpanelap2");
		List<Control> items = container.getItems();
		Container containerSecond = (Container) this.getView().getControl("flexpanelap5");
		List<Control> itemsSecond = containerSecond.getItems();
		items.addAll(itemsSecond);
		for (Control item : items) {
			String key = item.getKey();
			if (!StringUtils.isEmpty(key) && key.startsWith("mul"))
				pageQueryFields.add(key.substring(3));
			else if (!StringUtils.isEmpty(key)) {
				pageQueryFields.add(key);
			}
		}
		// The remaining grouping columns become equality or is-null rows in the filter grid
		// condition. ownertype, group, materialcategory and storageorgunit are removed first
		// because they were handled above.
		if (needSendToDetail != null && !needSendToDetail.isEmpty()) {
			needSendToDetail.removeAll(pageQueryFields);
			// 已有的参数移除
			//货主类型，物料组，物料种类，库存组织已单独处理
			needSendToDetail.remove("ownertype");
			needSendToDetail.remove("group");
			needSendToDetail.remove("materialcategory");
			needSendToDetail.remove("storageorgunit");
			
			for (String needSend : needSendToDetail) {
				if (groupKeys.contains(needSend)) {
					Object obj = row.get(needSend);
					SimpleFilterRow filterRow = new SimpleFilterRow();
					filterRow.setLogic("0");
					IDataEntityProperty pro = type.findProperty(needSend);
					// Flex properties are not turned into grid rows, and those columns are not
					// passed on.
					if (pro instanceof FlexProp)
						continue;
					boolean isBaseData = (pro instanceof BasedataProp);
					// Base data columns are compared by their number field, so the row compares
					// "warehouse.number" instead of the object.
					needSend = isBaseData ? (needSend + ".number") : needSend;
					if (obj == null) {
						filterRow.setFieldName(needSend);
						// A null row value becomes an is-null condition chosen by property type,
						// so the detail report matches rows with no value in that column.
						filterRow.setCompareType(getIsNull(pro));
					} else {
						filterRow.setFieldName(needSend);
						filterRow.setCompareType(getEqual(pro));
						List<FilterValue> vals = new ArrayList<>(1);
						FilterValue fVal = new FilterValue();
						Object val = null;
						val = row.get(needSend);
						// Dates are formatted with the property's own date format before they go
						// into the filter value.
						if ((pro instanceof DateTimeProp) && (val instanceof Date)) {
							val = ((DateTimeProp) pro).getDateFormat().format((Date) val);
						}
						fVal.setValue(val);
						vals.add(fVal);
						filterRow.setValue(vals);
					}
					condition.getFilterRow().add(filterRow);
				}
			}
		}
		StockDetailDailyRptParam stockDetailRptParam = new StockDetailDailyRptParam();
		stockDetailRptParam.setCondition(condition);
		// 明细日报没有过滤插件，按本表的条件取数：成本账簿、日期、联查的物料、收发类型和特殊单据
		StockCostGatherRptParam gatherParam = StockCostGatherQueryHelper.buildRptParam(this.getModel().getDataEntity(), chosenGroup, queryParam);
		gatherParam.closeMaterialCategory();
		stockDetailRptParam.setCostAccountIds(gatherParam.getCostaccountIdSet());
		stockDetailRptParam.setBeginDate(startDate);
		stockDetailRptParam.setEndDate(finalendDate);
		stockDetailRptParam.setMaterialIdContainer(new HashSet<>(Collections.singletonList(info.getLong("id"))));
		stockDetailRptParam.setBillno("");
		stockDetailRptParam.setRecSedTypes(gatherParam.getRecSedTypes());
		stockDetailRptParam.setRecSpBills(gatherParam.getRecSpBills());
		stockDetailRptParam.setSedSpBills(gatherParam.getSedSpBills());
		stockDetailRptParam.setNewBalance(gatherParam.isNewBalance());
		stockDetailRptParam.setMulnojoinsumrange(mulnojoinsumrange);
		stockDetailRptParam.setMulbeginconoutnoindata(mulbeginconoutnoindata);
		// 联查行的库存组织、仓库、库位、货主（分组值或本表的过滤值）
		stockDetailRptParam.setStorageOrgs(getBaseDatas(filter, "mulstorageorg"));
		stockDetailRptParam.setWarehouses(getBaseDatas(filter, "mulwarehouse"));
		stockDetailRptParam.setLocations(getBaseDatas(filter, "mullocation"));
		stockDetailRptParam.setOwnerFrom(getBaseDatas(filter, "mulowner"));
		// The owner type is given only when owners are passed. Without owners it stays null.
		stockDetailRptParam.setOwnerType(stockDetailRptParam.getOwnerFrom() == null ? null : "bos_org");
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setCustomParam(StockDetailDailyRptParam.class.getName(), SerializationUtils.toJsonString(stockDetailRptParam));
		showParameter.setFormId("cal_stockdetaildaily_rpt");
		showParameter.setQueryParam(queryParam);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);

	}

	/**
	 * Turns a filter value into a collection. A single object is wrapped in a new collection, and
	 * a non-empty collection is returned as it is. Anything else, including an empty collection,
	 * gives null.
	 */
	private static DynamicObjectCollection getBaseDatas(FilterInfo filter, String key) {
		Object value = filter.getValue(key);
		if (value instanceof DynamicObject) {
			DynamicObjectCollection coll = new DynamicObjectCollection();
			coll.add((DynamicObject) value);
			return coll;
		}
		return value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty() ? (DynamicObjectCollection) value : null;
	}

	/**
	 * 判断分组列中是否含有指定列
	 *
	 * @param showKeyCols
	 *            分组列
	 * @param keyName
	 *            分组列名
	 * @return true-含有keyName属性，false-不含keyName属性，或showKeyCols为空
	 */
	public static boolean hasGroupByName(Collection<String> showKeyCols, String keyName) {
		boolean hasGroupName = false;
		if (showKeyCols != null && showKeyCols.size() > 0 && !kd.bos.util.StringUtils.isBlank(keyName)) {
			if (showKeyCols.contains(keyName)) {
				hasGroupName = true;
			}
		}
		return hasGroupName;
	}

	/**
	 * 查询参数值为空时用的过滤方法
	 */
	private String getIsNull(IDataEntityProperty pro) {
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSISNULL.getId();
		}
		return (pro instanceof ItemClassTypeProp) ? CompareTypeEnum.COMBOBOXISNULL.getId()
				: CompareTypeEnum.ISNULL.getId();
	}

	/**
	 * Same split as getIsNull for equality: ITEMCLASSEQUALS, CHECKBOXEQUAL for ItemClassTypeProp,
	 * or plain EQUAL.
	 */
	private String getEqual(IDataEntityProperty pro) {
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSEQUALS.getId();
		}
		return (pro instanceof ItemClassTypeProp) ? CompareTypeEnum.CHECKBOXEQUAL.getId()
				: CompareTypeEnum.EQUAL.getId();
	}

	/**
	 * A plain substring test, so a groupType of "AB" counts as containing both "A" and "B".
	 */
	private boolean hasGroup(String groupType, String value) {
		return groupType.contains(value);
	}

	/**
	 * 工具栏按钮点击前处理
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		if ("exportexcel".equals(evt.getItemKey())) {
			// 检查导出表格是否超限
			verifyColumnNum(evt);
		}
	}

	/**
	 * 校验导出表格列数
	 */
	private void verifyColumnNum(BeforeItemClickEvent evt) {
		DynamicObjectCollection receivers = (DynamicObjectCollection) this.getModel().getValue("showreceiver");
		int columnNum = 0;
		// 特殊表头处理：调整金额、调整差异金额、调整后金额单据来源列
		String specialBillStr = (String) this.getModel().getValue("showspecialbill");
		// 第一个字符为逗号，所以长度至少1位，为默认项
		if (specialBillStr == null)
			specialBillStr = ",";
		String[] specialBillCol = specialBillStr.split(",");
		int specialBillSize = specialBillCol.length;
		if (specialBillSize > 0) {
			// 剔除默认项
			specialBillSize--;
			String COSTADJUST_REC = "costadjustbillrec";
			// Each cost adjustment bill type adds one column of its own and is taken out of the
			// three-column special bill count.
			if (specialBillStr.contains(COSTADJUST_REC)) {
				columnNum += 1;
				specialBillSize--;
			}

			String COSTADJUST_SED = "costadjustbillsed";
			if (specialBillStr.contains(COSTADJUST_SED)) {
				columnNum += 1;
				specialBillSize--;
			}

			specialBillSize = specialBillSize < 0 ? 0 : specialBillSize;
		}
		// 如果选择全部收发类型列
		int receiverSize = receivers.size();
		for (DynamicObject receiver : receivers) {
			if ("2".equals(receiver.getDynamicObject("fbasedataid").getString("transceiver"))) {
				// A receive/send type whose transceiver is "2" is counted twice, so it adds six
				// columns instead of three.
				receiverSize += 1;
			}
		}

		// 存货、辅助属性列过滤
		String groupType = (String) this.getModel().getValue("showkeycols");
		int groupTypeSize;
		if (StringUtils.isEmpty(groupType))
			groupTypeSize = 1;
		else {
			String[] groupTypeCol = groupType.split(",");
			// One fewer than the number of pieces, and one fewer again when material is present.
			// An empty grouping counts as 1.
			groupTypeSize = groupTypeCol.length - 1;
			if (groupType.contains("material")) {
				groupTypeSize--;
			}
		}

		// 列数计算
		// 导出基础项数目，核算组织、成本账簿、期间、期间年、期间月、币别[仓库、库位、货主、辅助属性] + 开始、结束、金额、数量、单价[存货]
		int EXCEL_BASECOLUMN_NUM = 6;
		// 需要收发存的基础项：期初，入库，出库、结存
		int EXCEL_BASEITEM_NUM = 4;
		columnNum += EXCEL_BASECOLUMN_NUM + EXCEL_BASEITEM_NUM * 3 + specialBillSize * 3 + receiverSize * 3 + groupTypeSize;
		if (columnNum > 256) {
			this.getView().showErrorNotification(ResManager.loadKDString("要导出的列数超过256列，无法导出，请减少显示收发类型的勾选项或重新设置其他查询条件。",
					"StockCostGatherRptFormPlugin_1", "fi-cal-report", new Object[0]));
			evt.setCancel(true);
		}
	}

	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		super.afterSetModelValue(scheme);
		setSumKeyCol();
	}

	/**
	 * Removes from the common filter grid every column whose field is in the excluded list of
	 * filterGrid, and keeps the rest in their original order.
	 */
	private void resetFilterGrid() {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
		String fieldName = null;
		for (Map<String, Object> info : filterColumns) {
			fieldName = (String) info.get("fieldName");
			if (this.filterGrid(fieldName)) {
				cols.add(info);
			}
		}
		filterGrid.setFilterColumns(cols);
	}

	/**
	 * Compares only the first segment of the field path. For example, "warehouse.number" is
	 * excluded because "warehouse" is listed, while an unlisted field such as "billno" stays.
	 */
	private boolean filterGrid(String fieldName) {

		String[] split = fieldName.split("\\.");
		Set<String> removedPros = new HashSet<>(16);
		removedPros.add("costaccount");
		removedPros.add("calorg");
		removedPros.add("material");
		removedPros.add("owner");
		removedPros.add("ownertype");

		removedPros.add("storageorgunit");
		removedPros.add("warehouse");
		removedPros.add("location");
		removedPros.add("period");
		removedPros.add("endperiod");
		removedPros.add("baseunit");
		removedPros.add("currencyid");
		removedPros.add("qtyprecision");

		removedPros.add("calrange");
		removedPros.add("accounttype");
		removedPros.add("materialmodel");
		removedPros.add("group");

		// 辅助属性需要管控
		removedPros.add("assist");
		removedPros.add("warehsgroup");

		removedPros.add("tstype");
		removedPros.add("entityid");
		removedPros.add("recorsed");
		removedPros.add("entryid");
		removedPros.add("billstatus");
		removedPros.add("billtype");
		removedPros.add("createtype");
		removedPros.add("difftype");
		removedPros.add("bookdate");
		removedPros.add("issplitcreate");
		removedPros.add("isinitbill");

		removedPros.add("calbilltype");
		removedPros.add("invscheme");
		removedPros.add("costadjusttype");
		removedPros.add("biztype");
		removedPros.add("materialnum");
		removedPros.add("materialcategory");
		removedPros.add("profitcenter");

		return !removedPros.contains(split[0]);
	}
	
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// 补充报表字段映射配置
		try {
			String targetProp = "wbs";
			RptColMapConfUpgradeUtil.upgradeColMapConf(1402177070024419328L,targetProp);
			targetProp = "profitcenter";
			RptColMapConfUpgradeUtil.upgradeColMapConf(1402177070024419328L,targetProp);
        } catch (Exception ex) {
			logger.error("报表字段映射配置更新异常：", ex);
			this.getView().showTipNotification(ResManager.loadKDString("报表字段映射配置更新异常，请查看后台日志。", "CalReportError_0", "fi-cal-report", new Object[0]));
        }
    }

	/**
	 * “物料组”只能出现一个且没有其他维度时,不允许编辑分组汇总
	 * @return true-分组列中有物料组且没有其他维度
	 */
	private boolean hasMaterialGroupOtherFlag() {
		String colsStr = (String) this.getModel().getValue("showkeycols");
		if (kd.bos.util.StringUtils.isEmpty(colsStr)) {
			colsStr = "calorg,costaccount,material";
		}
		boolean hasGroup = false;
		String[] colsStrs = colsStr.split(",");
		Set<String> colsStrSet = new HashSet<>(16);
		for (String col : colsStrs) {
			if (!kd.bos.util.StringUtils.isEmpty(col)) {
				if ("group".equals(col)) {
					hasGroup = true;
				}
				colsStrSet.add(col);
			}
		}
		// 分组列中有物料组且没有其他维度
		if(hasGroup && !StockCostGatherQueryHelper.hasMaterialGroupOtherFlag(colsStrSet)){
			return true;
		}
		return false;
	}

	/**
	 * Reads the parameter that verifyQuery stored under the class name and returns the total row
	 * count that NewReportDataHelper gives for it.
	 */
	public Integer resetDataCount(){
        int dataTotalCount = NewReportDataHelper.getDataTotalCount(getQueryParam().getCustomParam().get(StockCostGatherRptParam.class.getName()));
        return dataTotalCount;
    }
	
}
