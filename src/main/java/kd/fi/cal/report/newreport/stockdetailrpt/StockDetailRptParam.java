/*
 * Holds the query parameters of the stock detail report. The condition, the auxiliary property id
 * and the auxiliary property entries are ordinary fields set by the drill-down caller. Every
 * transient field is rebuilt by setFilter from the filter panel values, loading periods,
 * cost-account start periods, business types, materials and owners through the data services.
 * Report handlers read the results through the getters. The material id set and the field key sets
 * are not touched by setFilter and are filled from outside through their setters. setFilter adds
 * to the period list, the start-period list and the business type sets instead of replacing them.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * 存货收发明细表的查询参数：由存货收发汇总表联查时带入其筛选条件
 */
public class StockDetailRptParam extends CalBaseRptParam {

	private static final long serialVersionUID = 1L;

	/** 汇总表的筛选条件，加上联查行的维度值 */
	private FilterCondition condition;

	/** 按辅助属性汇总时联查行的辅助属性 id */
	private Long auxptyId;

	/** 未按辅助属性汇总时，汇总表上的辅助属性过滤分录 */
	private List<Map<String, Object>> auxptyInfos;

	public FilterCondition getCondition() {
		return condition;
	}

	public void setCondition(FilterCondition condition) {
		this.condition = condition;
	}

	public Long getAuxptyId() {
		return auxptyId;
	}

	public void setAuxptyId(Long auxptyId) {
		this.auxptyId = auxptyId;
	}

	public List<Map<String, Object>> getAuxptyInfos() {
		return auxptyInfos;
	}

	public void setAuxptyInfos(List<Map<String, Object>> auxptyInfos) {
		this.auxptyInfos = auxptyInfos;
	}

	/**
	 * Transient fields are rebuilt by setFilter rather than carried with the serialized parameter.
	 */
	private transient Set<Long> calorgIdSet = new HashSet<>(16);
	private transient Set<Long> costaccountIdSet = new HashSet<>(16);
	private transient DynamicObjectCollection costAccountObject;
	private transient Date beginDate;
	private transient Date endDate;
	/**
	 * Begin date of the end period, as opposed to endDate, which is its end date.
	 */
	private transient Date filter_endStartDate;
	/**
	 * Periods are encoded as year*100+number. For example, number 7 of year y gives y*100+7, so
	 * ordering by plain integer comparison also orders across years.
	 */
	private transient int startPeriodValue;
	private transient int endPeriodValue;
	/**
	 * Holds every non-adjusting period code between the start and end codes, inclusive, in
	 * ascending order.
	 */
	private transient List<Integer> periodNumber = new ArrayList<>(16);
	/**
	 * Each entry is costaccountId#year#number and gives the start period of one selected cost
	 * account.
	 */
	private transient List<String> accountAndStartPeriod = new ArrayList<>(16);
	/**
	 * Stays FALSE until setFilter reads the balance model flag.
	 */
	private transient Boolean isNewBalance = Boolean.FALSE;
	private transient boolean showDetail;
	private transient String orderType;
	private transient boolean topsumrow;
	private transient boolean onlyshowsumrow;
	private transient boolean noshowzeroinout;
	private transient boolean showtotal;
	private transient boolean showyeartotal;
	private transient boolean noShowZero;
	private transient String qtyShowCondition;
	private transient String amountShowCondition;
	private transient String mulnojoinsumrange;
	private transient boolean mulbeginconoutnoindata;
	/**
	 * Holds ids of all business types selected as not summed; the second set keeps only those
	 * numbered 230 or 2301.
	 */
	private transient Set<Long> mulnosumbiztypeIdSet = new HashSet<>(16);
	private transient Set<Long> mulsaleoutnosumbiztypeIdSet = new HashSet<>(16);
	private transient String ownerType;
	private transient DynamicObjectCollection ownerFrom;
	private transient DynamicObjectCollection storageOrgs;
	private transient DynamicObjectCollection warehouses;
	private transient DynamicObjectCollection locations;
	private transient DynamicObjectCollection projects;
	private transient DynamicObjectCollection tracknumbers;
	private transient DynamicObjectCollection invTypes;
	private transient DynamicObjectCollection invStatuss;
	private transient DynamicObjectCollection calRange;
	private transient DynamicObjectCollection subElements;
	private transient DynamicObjectCollection materialFrom;
	private transient DynamicObject materialTo;
	private transient Set<Long> warehouseGroupIds = new HashSet<>(16);
	private transient String[] lotIds;
	private transient Set<String> accountTypeContainer = new HashSet<>(16);
	/**
	 * setFilter never fills this; it is set through setMaterialIdContainer.
	 * AddMaterialGroupTransform uses it to narrow the group lookup when it is non-empty.
	 */
	private transient Set<Long> materialIdContainer;
	/**
	 * Stays null unless the condition carries filter rows, in which case it holds one QFilter.
	 */
	private transient List<QFilter> valueFilter;
	/**
	 * These key sets are only ever assigned through their setters.
	 */
	private transient Set<String> periodInOutFieldKeySet;
	private transient Set<String> periodBeginFieldKeySet;
	private transient Set<String> periodEndFieldKeySet;
	private transient Set<String> periodInQtyBakPeriodInAmountBakSet;
	private transient Set<String> periodEndActualCostSet;

	/**
	 * 按联查带入的查询条件（汇总表的过滤项，已换成联查行的组织、账簿、物料和期间）取查询参数；
	 * 汇总表的筛选条件行转为值过滤
	 */
	public void setFilter(FilterInfo filter) {
		// Single and multiple selections both become id sets; an absent value gives an empty set.
		calorgIdSet = ids(filter.getValue("mulcalorg"));
		// Cost accounts are kept as the selected objects without a reload, because the entity is
		// null, and their ids are taken from them.
		costAccountObject = coll(filter, "mulcostaccount", null);
		costaccountIdSet = ids(costAccountObject);
		// load returns null for a missing or non-object value. The dates, period codes and period
		// list therefore stay unset unless both periods are chosen.
		DynamicObject startPeriod = load("bd_period", filter.getValue("startperiod"));
		DynamicObject endPeriod = load("bd_period", filter.getValue("endperiod"));
		if (startPeriod != null && endPeriod != null) {
			beginDate = startPeriod.getDate("begindate");
			endDate = endPeriod.getDate("enddate");
			filter_endStartDate = endPeriod.getDate("begindate");
			startPeriodValue = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			endPeriodValue = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
			// All non-adjusting periods of the start period's type are read in year and number
			// order, and those within range are kept. For example, a start of y*100+11 and an end
			// of (y+1)*100+2 keep 11 and 12 of y, then 1 and 2 of y+1.
			QFilter q = new QFilter("periodtype", "=", startPeriod.get("periodtype"));
			q.and(new QFilter("isadjustperiod", "=", false));
			for (DynamicObject period : QueryServiceHelper.query("bd_period", "periodyear,periodnumber", q.toArray(),
					"periodyear asc,periodnumber asc")) {
				int number = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
				if (number >= startPeriodValue && number <= endPeriodValue) {
					periodNumber.add(number);
				}
			}
		}
		// Reads the start period of each selected cost account from the system control entries,
		// one string per returned row.
		for (DynamicObject ctrl : QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount.id as costaccountid,"
				+ "entry.startperiod.periodyear as periodyear,entry.startperiod.periodnumber as periodnumber",
				new QFilter("entry.costaccount.id", "in", costaccountIdSet).toArray())) {
			accountAndStartPeriod.add(ctrl.getLong("costaccountid") + "#" + ctrl.getInt("periodyear") + "#" + ctrl.getInt("periodnumber"));
		}
		isNewBalance = CalBalanceModelHelper.isNewBalance();
		showDetail = filter.getBoolean("showdetail");
		orderType = filter.getString("ordertype");
		topsumrow = filter.getBoolean("topsumrow");
		onlyshowsumrow = filter.getBoolean("onlyshowsumrow");
		noshowzeroinout = filter.getBoolean("noshowzeroinout");
		showtotal = filter.getBoolean("showtotal");
		showyeartotal = filter.getBoolean("showyeartotal");
		noShowZero = filter.getBoolean("noshowzero");
		qtyShowCondition = filter.getString("qtyshowcondition");
		amountShowCondition = filter.getString("amountshowcondition");
		mulnojoinsumrange = filter.getString("mulnojoinsumrange");
		mulbeginconoutnoindata = filter.getBoolean("mulbeginconoutnoindata");
		// Business types are reloaded from bd_biztype so their number field is available. Those
		// numbered 230 or 2301 go into both id sets, and all others go into the first set only.
		for (DynamicObject biztype : coll(filter, "mulnosumbiztype", "bd_biztype")) {
			mulnosumbiztypeIdSet.add(biztype.getLong("id"));
			if ("230".equals(biztype.getString("number")) || "2301".equals(biztype.getString("number"))) {
				mulsaleoutnosumbiztypeIdSet.add(biztype.getLong("id"));
			}
		}
		// Which filter key supplies the owner list depends on the owner type. Any other or empty
		// type leaves ownerFrom at its prior value, which is null on a fresh instance.
		ownerType = filter.getString("ownertypehead");
		if ("bos_org".equals(ownerType)) {
			ownerFrom = coll(filter, "mulowner", null);
		} else if ("bd_supplier".equals(ownerType)) {
			ownerFrom = coll(filter, "mulsupplierownerfrom", null);
		} else if ("bd_customer".equals(ownerType)) {
			ownerFrom = coll(filter, "mulcustomerownerfrom", null);
		}
		// 未选货主时只按货主类型过滤
		ownerFrom = ownerFrom == null || ownerFrom.isEmpty() ? null : ownerFrom;
		storageOrgs = coll(filter, "mulstorageorg", null);
		warehouses = coll(filter, "mulwarehouse", null);
		locations = coll(filter, "mullocation", null);
		projects = coll(filter, "mulproject", null);
		tracknumbers = coll(filter, "multracknum", null);
		invTypes = coll(filter, "mulinvtype", null);
		invStatuss = coll(filter, "mulinvstatus", null);
		calRange = coll(filter, "mulcalrange", null);
		subElements = coll(filter, "mulsubelementfilter", null);
		// These three selections are passed to the base class setters rather than to fields of
		// this class.
		setMatcategory(coll(filter, "mulmatcategory", null));
		setProfitcenter(coll(filter, "mulprofitcenter", null));
		setMulprofitcentergroup(coll(filter, "mulprofitcentergroup", null));
		warehouseGroupIds = ids(filter.getValue("mulwarehsgroup"));
		String lot = filter.getString("mullot");
		// Lots arrive as one comma-separated string; an empty string means no lot restriction and
		// gives null.
		lotIds = StringUtils.isEmpty(lot) ? null : lot.split(",");
		String accountTypes = filter.getString("mulaccounttype");
		// Empty pieces are skipped, so "a,,b" adds only a and b; an empty string adds nothing.
		if (!StringUtils.isEmpty(accountTypes)) {
			for (String accountType : accountTypes.split(",")) {
				if (!StringUtils.isEmpty(accountType)) {
					accountTypeContainer.add(accountType);
				}
			}
		}
		// Materials are reloaded from bd_material, and an empty selection becomes null rather than
		// an empty collection.
		DynamicObjectCollection materials = coll(filter, "mulmaterial", "bd_material");
		materialFrom = materials.isEmpty() ? null : materials;
		materialTo = load("bd_material", filter.getValue("materialto"));
		// The summary report's condition rows are turned into a single QFilter. A null condition,
		// or one without rows, leaves valueFilter null.
		if (condition != null && !condition.getFilterRow().isEmpty()) {
			valueFilter = Collections.singletonList(new FilterBuilder(null, condition).getQFilter());
		}
	}

	/** 过滤项的基础资料集合（单个值也按集合取），给出实体时按 id 取全资料 */
	private static DynamicObjectCollection coll(FilterInfo filter, String key, String entity) {
		Object value = filter.getValue(key);
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (DynamicObject obj : value instanceof DynamicObject ? Collections.singletonList((DynamicObject) value)
				: value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new DynamicObjectCollection()) {
			// When no entity is given the filter object is used as is. When the reload yields
			// null, the filter object itself is kept, so the result always has one entry per
			// input.
			DynamicObject full = entity == null ? obj : load(entity, obj);
			result.add(full == null ? obj : full);
		}
		return result;
	}

	/**
	 * Returns null for null or non-DynamicObject values; otherwise it reloads the full record by
	 * primary key.
	 */
	private static DynamicObject load(String entity, Object value) {
		if (!(value instanceof DynamicObject)) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(((DynamicObject) value).getPkValue(), entity);
	}

	private static Set<Long> ids(Object value) {
		Set<Long> ids = new HashSet<>(16);
		List<DynamicObject> objs = value instanceof DynamicObject ? Arrays.asList((DynamicObject) value)
				: value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new ArrayList<>();
		for (DynamicObject obj : objs) {
			// Primary keys go through their string form to Long, so a non-numeric key throws
			// NumberFormatException.
			ids.add(Long.valueOf(obj.getPkValue().toString()));
		}
		return ids;
	}

	public List<Object> getAuxptyIds() {
		// Returns null when no auxiliary property id was set, and otherwise a one-element list
		// holding it.
		return auxptyId == null ? null : Collections.singletonList((Object) auxptyId);
	}

	public Set<Long> getCalorgIdSet() {
		return calorgIdSet;
	}

	public Set<Long> getCostaccountIdSet() {
		return costaccountIdSet;
	}

	public DynamicObjectCollection getCostAccountObject() {
		return costAccountObject;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public Date getFilter_endStartDate() {
		return filter_endStartDate;
	}

	public int getStartPeriodValue() {
		return startPeriodValue;
	}

	public int getEndPeriodValue() {
		return endPeriodValue;
	}

	public List<Integer> getPeriodNumber() {
		return periodNumber;
	}

	public List<String> getAccountAndStartPeriod() {
		return accountAndStartPeriod;
	}

	public Boolean getIsNewBalance() {
		return isNewBalance;
	}

	public boolean isShowDetail() {
		return showDetail;
	}

	public String getOrderType() {
		return orderType;
	}

	public boolean isTopsumrow() {
		return topsumrow;
	}

	public boolean isOnlyshowsumrow() {
		return onlyshowsumrow;
	}

	public boolean isNoshowzeroinout() {
		return noshowzeroinout;
	}

	public boolean isShowtotal() {
		return showtotal;
	}

	public boolean isShowyeartotal() {
		return showyeartotal;
	}

	public boolean isNoShowZero() {
		return noShowZero;
	}

	public String getQtyShowCondition() {
		return qtyShowCondition;
	}

	public String getAmountShowCondition() {
		return amountShowCondition;
	}

	public String getMulnojoinsumrange() {
		return mulnojoinsumrange;
	}

	public boolean isMulbeginconoutnoindata() {
		return mulbeginconoutnoindata;
	}

	public Set<Long> getMulnosumbiztypeIdSet() {
		return mulnosumbiztypeIdSet;
	}

	public Set<Long> getMulsaleoutnosumbiztypeIdSet() {
		return mulsaleoutnosumbiztypeIdSet;
	}

	public String getOwnerType() {
		return ownerType;
	}

	public DynamicObjectCollection getOwnerFrom() {
		// Stays null when an owner type was chosen but no owners were selected.
		return ownerFrom;
	}

	public DynamicObjectCollection getStorageOrgs() {
		return storageOrgs;
	}

	public DynamicObjectCollection getWarehouses() {
		return warehouses;
	}

	public DynamicObjectCollection getLocations() {
		return locations;
	}

	public DynamicObjectCollection getProjects() {
		return projects;
	}

	public DynamicObjectCollection getTracknumbers() {
		return tracknumbers;
	}

	public DynamicObjectCollection getInvTypes() {
		return invTypes;
	}

	public DynamicObjectCollection getInvStatuss() {
		return invStatuss;
	}

	public DynamicObjectCollection getCalRange() {
		return calRange;
	}

	public DynamicObjectCollection getSubElements() {
		return subElements;
	}

	public DynamicObjectCollection getMaterialFrom() {
		return materialFrom;
	}

	public DynamicObject getMaterialTo() {
		return materialTo;
	}

	public Set<Long> getWarehouseGroupIds() {
		return warehouseGroupIds;
	}

	public String[] getLotIds() {
		return lotIds;
	}

	public Set<String> getAccountTypeContainer() {
		return accountTypeContainer;
	}

	public Set<Long> getMaterialIdContainer() {
		return materialIdContainer;
	}

	public void setMaterialIdContainer(Set<Long> materialIdContainer) {
		this.materialIdContainer = materialIdContainer;
	}

	public List<QFilter> getValueFilter() {
		return valueFilter;
	}

	public Set<String> getPeriodInOutFieldKeySet() {
		return periodInOutFieldKeySet;
	}

	public void setPeriodInOutFieldKeySet(Set<String> periodInOutFieldKeySet) {
		this.periodInOutFieldKeySet = periodInOutFieldKeySet;
	}

	public Set<String> getPeriodBeginFieldKeySet() {
		return periodBeginFieldKeySet;
	}

	public void setPeriodBeginFieldKeySet(Set<String> periodBeginFieldKeySet) {
		this.periodBeginFieldKeySet = periodBeginFieldKeySet;
	}

	public Set<String> getPeriodEndFieldKeySet() {
		return periodEndFieldKeySet;
	}

	public void setPeriodEndFieldKeySet(Set<String> periodEndFieldKeySet) {
		this.periodEndFieldKeySet = periodEndFieldKeySet;
	}

	public Set<String> getPeriodInQtyBakPeriodInAmountBakSet() {
		return periodInQtyBakPeriodInAmountBakSet;
	}

	public void setPeriodInQtyBakPeriodInAmountBakSet(Set<String> periodInQtyBakPeriodInAmountBakSet) {
		this.periodInQtyBakPeriodInAmountBakSet = periodInQtyBakPeriodInAmountBakSet;
	}

	public Set<String> getPeriodEndActualCostSet() {
		return periodEndActualCostSet;
	}

	public void setPeriodEndActualCostSet(Set<String> periodEndActualCostSet) {
		this.periodEndActualCostSet = periodEndActualCostSet;
	}
}
