/*
 * Carries the stock gather sum report's filter values, display switches and precomputed lookup
 * data to the code that builds the report. Every member here is a field with a plain getter and
 * setter: nothing is validated, defaulted or derived. Flag combinations and the consistency of the
 * key sets are left to the code that fills and reads them. Setters keep the passed reference, so
 * collections, maps, dates and filters stay shared with whoever set them.
 */
package kd.fi.cal.report.newreport.stocksumlrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Default Java serialization writes every non-transient field, so each object stored here must
 * itself be serializable at run time. That includes the DynamicObject collections, the QFilter
 * values and the property map; otherwise writing the object fails with NotSerializableException.
 */
public class StockGatherSumReportParam extends CalBaseRptParam implements Serializable {
	/**
	 * Kept at 1L; changing it makes instances serialized under the current value unreadable by
	 * ObjectInputStream.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Set of Long IDs; a contains check with an int or Integer argument boxes to Integer and never
	 * matches.
	 */
	private Set<Long> costaccountIdSet;
	/**
	 * Holds boxed Integers and is null until setPeriodNumberList is called, as is every object
	 * field here.
	 */
	private List<Integer> periodNumberList;
	/**
	 * Because the field starts with is, the accessors are isGroupByPeriod and setGroupByPeriod, so
	 * bean tools see the property as groupByPeriod.
	 */
	private boolean isGroupByPeriod;
	private boolean noShowZeroInOut;
	/**
	 * showAllZero, noShowZeroInOut and noShowZero are stored independently; nothing here stops
	 * them from being set to conflicting values.
	 */
	private boolean showAllZero;
	/**
	 * onlyShowSumRow and topSumRow are separate booleans, and both read false until set.
	 */
	private boolean onlyShowSumRow;// 只显示汇总
	private boolean topSumRow;
	/**
	 * Primitive, so an unset value reads as 0 rather than null, unlike defaultCurrency below.
	 */
	private long currencyId;
	private String ownertype;
	/**
	 * ownertype is a String while ownerFrom is a collection; this class does not relate the two.
	 */
	private DynamicObjectCollection ownerFrom;
	private DynamicObjectCollection mulcalrange;
	private DynamicObjectCollection storageOrg;
	private DynamicObjectCollection warehouse;
	private DynamicObjectCollection location;
	private DynamicObjectCollection materialFrom;
	/**
	 * A single object, while materialFrom is a collection, so callers handle the two bounds with
	 * different types.
	 */
	private DynamicObject materialTo;
	private String qtyShowCondition; //数量单位查询
	private String amountShowCondition;//金额单位查询
	private String mulaccounttype;
	private DynamicObject materialgroupstandard;
	private boolean notShowMaterialGroup;
	private DynamicObject startPeriod;
	private DynamicObject endPeriod;
	private DynamicObjectCollection multracknumber;
	private DynamicObjectCollection mulmaterialgroup;
	private DynamicObjectCollection mulwarehsgroup;
	private boolean onlyqueryemptygroup;
	private boolean hasMaterialGroup;
	/**
	 * Primitive int that reads 0 until set.
	 */
	private int hierarchylevel;
	private boolean newBalanceFlag;
	/**
	 * getBalanceHeadFilters returns this same list, so filters added through the getter change
	 * this parameter object.
	 */
	private List<QFilter> balanceHeadFilters;

	private Set<Long> calorgIdSet;
	private Map<String, IDataEntityProperty> dataEntityPropertyMap;
	private String colsStr;

	/**
	 * Separate from onlyShowSumRow and topSumRow; each switch has its own accessor pair.
	 */
	private boolean showtotalflag;

	/**
	 * Keyed by Long, so a lookup with an int key boxes to Integer and returns null even when the
	 * ID is present. costaccountIdSysMap below follows the same rule.
	 */
	private Map<Long,DynamicObject> costAccountStartPeriodMap;//成本核算体系对应的开始期间
	private boolean sumKeyhasMaterialGroup;//汇总key是否包含物料分组
	/**
	 * Boxed Long that stays null until set; in that case, unboxing getDefaultCurrency() into a
	 * long throws NullPointerException.
	 */
	private Long defaultCurrency;

	//过滤条件-不参与汇总的业务过滤参数
	private String mulnojoinsumrange;//过滤条件-不参与汇总的业务 单选框
	/**
	 * Separate from mulsaleoutnosumbiztypeIdSet; filling one does not fill the other.
	 */
	private Set<Long> mulnosumbiztypeIdSet;//过滤条件-不参与汇总的业务 不满足的单据类型ID集合
	private Set<String> qtyFieldKeySet;//数量集合
	private Set<String> amtFieldKeySet;//金额集合-成本
	private Set<String> priceFieldKeySet;//单位成本集合
	/**
	 * Not computed from the three sets above; it holds whatever was last passed to
	 * setAllQtyAmtPriceFieldKeySet.
	 */
	private Set<String> allQtyAmtPriceFieldKeySet;//所有数量、成本、单价集合
	private boolean mulbeginconoutnoindata;
	/**
	 * java.util.Date is mutable and the setter keeps the reference, so changing the caller's Date
	 * afterwards also moves this bound.
	 */
	private Date filter_endDate;
	private Date filter_startDate;
	/**
	 * The accessors keep this spelling: isNewGoupModel and setNewGoupModel.
	 */
	private boolean isNewGoupModel;
	private Date filter_endStartDate;
	/**
	 * A set of Strings, unlike the Long ID sets above, so its entries are matched by text.
	 */
	private Set<String> mulbizbillstrSet;//存放查询后过滤出来的单据的BillType

	/**
	 * Stored as given; getCommonFilter returns the same instance.
	 */
	private QFilter commonFilter;


	/**
	 * The element type is Object, so the list may hold IDs of mixed types; this class does not
	 * check them.
	 */
	private List<Object> auxptyIds;

	/**
	 * Boxed and null until set; in that case, assigning getStartPeriodNumber() or
	 * getEndPeriodNumber() to an int throws NullPointerException.
	 */
	private Integer startPeriodNumber;
	private Integer endPeriodNumber;

	private boolean noShowZero;// 不显示成本=0的数据
	private boolean showdetail;// 显示明细
	/**
	 * Holds Long IDs; costsubelementHasTotal below is a separate switch and is not tied to whether
	 * this set is empty or null.
	 */
	private Set<Long> costsubelementSet;// 成本要素
	private boolean costsubelementHasTotal;// 汇总行是否按成本要素汇总

	private Map<Long, Integer> costaccountIdSysMap;//核算体系ID:开启账期
	private Set<Long> mulsaleoutnosumbiztypeIdSet;// 过滤条件-不参与汇总的业务 卖出方向的单据类型id

	/**
	 * Returns the stored collection itself, not a copy; every object-valued getter in this class
	 * behaves the same way.
	 */
	public DynamicObjectCollection getMultracknumber() {
		return multracknumber;
	}

	public void setMultracknumber(DynamicObjectCollection multracknumber) {
		this.multracknumber = multracknumber;
	}

	public List<Integer> getPeriodNumberList() {
		return periodNumberList;
	}

	public void setPeriodNumberList(List<Integer> periodNumberList) {
		this.periodNumberList = periodNumberList;
	}

	public boolean isGroupByPeriod() {
		return isGroupByPeriod;
	}

	public void setGroupByPeriod(boolean isGroupByPeriod) {
		this.isGroupByPeriod = isGroupByPeriod;
	}

	public boolean isNoShowZeroInOut() {
		return noShowZeroInOut;
	}

	public void setNoShowZeroInOut(boolean noShowZeroInOut) {
		this.noShowZeroInOut = noShowZeroInOut;
	}

	public boolean isShowAllZero() {
		return showAllZero;
	}

	public void setShowAllZero(boolean showAllZero) {
		this.showAllZero = showAllZero;
	}
	
	public boolean isOnlyShowSumRow() {
		return onlyShowSumRow;
	}

	public void setOnlyShowSumRow(boolean onlyShowSumRow) {
		this.onlyShowSumRow = onlyShowSumRow;
	}

	public boolean isTopSumRow() {
		return topSumRow;
	}

	public void setTopSumRow(boolean topSumRow) {
		this.topSumRow = topSumRow;
	}

    /**
     * Never returns null; an unset currency and an explicit 0 read the same.
     */
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

	public String getQtyShowCondition() {
		return qtyShowCondition;
	}

	public void setQtyShowCondition(String qtyShowCondition) {
		this.qtyShowCondition = qtyShowCondition;
	}

	public String getAmountShowCondition() {
		return amountShowCondition;
	}

	public void setAmountShowCondition(String amountShowCondition) {
		this.amountShowCondition = amountShowCondition;
	}

	public String getOwnertype() {
		return ownertype;
	}

	public void setOwnertype(String ownertype) {
		this.ownertype = ownertype;
	}

	public DynamicObjectCollection getOwnerFrom() {
		return ownerFrom;
	}

	public void setOwnerFrom(DynamicObjectCollection ownerFrom) {
		this.ownerFrom = ownerFrom;
	}

	public DynamicObjectCollection getMulcalrange() {
		return mulcalrange;
	}

	public void setMulcalrange(DynamicObjectCollection mulcalrange) {
		this.mulcalrange = mulcalrange;
	}

	public DynamicObjectCollection getStorageOrg() {
		return storageOrg;
	}

	public void setStorageOrg(DynamicObjectCollection storageOrg) {
		this.storageOrg = storageOrg;
	}

	public DynamicObjectCollection getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(DynamicObjectCollection warehouse) {
		this.warehouse = warehouse;
	}

	public DynamicObjectCollection getLocation() {
		return location;
	}

	public void setLocation(DynamicObjectCollection location) {
		this.location = location;
	}

	public DynamicObjectCollection getMaterialFrom() {
		return materialFrom;
	}

	public void setMaterialFrom(DynamicObjectCollection materialFrom) {
		this.materialFrom = materialFrom;
	}

	public DynamicObject getMaterialTo() {
		return materialTo;
	}

	public void setMaterialTo(DynamicObject materialTo) {
		this.materialTo = materialTo;
	}

	public String getMulaccounttype() {
		return mulaccounttype;
	}

	public void setMulaccounttype(String mulaccounttype) {
		this.mulaccounttype = mulaccounttype;
	}

	public DynamicObject getMaterialgroupstandard() {
		return materialgroupstandard;
	}

	public void setMaterialgroupstandard(DynamicObject materialgroupstandard) {
		this.materialgroupstandard = materialgroupstandard;
	}

	public boolean isNotShowMaterialGroup() {
		return notShowMaterialGroup;
	}

	public void setNotShowMaterialGroup(boolean notShowMaterialGroup) {
		this.notShowMaterialGroup = notShowMaterialGroup;
	}

	public DynamicObjectCollection getMulmaterialgroup() {
		return mulmaterialgroup;
	}

	public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
		this.mulmaterialgroup = mulmaterialgroup;
	}

	public DynamicObjectCollection getMulwarehsgroup() {
		return mulwarehsgroup;
	}

	public void setMulwarehsgroup(DynamicObjectCollection mulwarehsgroup) {
		this.mulwarehsgroup = mulwarehsgroup;
	}

	public boolean isOnlyqueryemptygroup() {
		return onlyqueryemptygroup;
	}

	public void setOnlyqueryemptygroup(boolean onlyqueryemptygroup) {
		this.onlyqueryemptygroup = onlyqueryemptygroup;
	}

	public boolean isHasMaterialGroup() {
		return hasMaterialGroup;
	}

	public void setHasMaterialGroup(boolean hasMaterialGroup) {
		this.hasMaterialGroup = hasMaterialGroup;
	}

	public DynamicObject getStartPeriod() {
		return startPeriod;
	}

	public void setStartPeriod(DynamicObject startPeriod) {
		this.startPeriod = startPeriod;
	}

	public DynamicObject getEndPeriod() {
		return endPeriod;
	}

	public void setEndPeriod(DynamicObject endPeriod) {
		this.endPeriod = endPeriod;
	}

	public int getHierarchylevel() {
		return hierarchylevel;
	}

	public void setHierarchylevel(int hierarchylevel) {
		this.hierarchylevel = hierarchylevel;
	}

	public List<QFilter> getBalanceHeadFilters() {
		return balanceHeadFilters;
	}

	public void setBalanceHeadFilters(List<QFilter> balanceHeadFilters) {
		this.balanceHeadFilters = balanceHeadFilters;
	}

	public Set<Long> getCostaccountIdSet() {
		return costaccountIdSet;
	}

	public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
		this.costaccountIdSet = costaccountIdSet;
	}

	public Map<String, IDataEntityProperty> getDataEntityPropertyMap() {
		return dataEntityPropertyMap;
	}

	public void setDataEntityPropertyMap(Map<String, IDataEntityProperty> dataEntityPropertyMap) {
		this.dataEntityPropertyMap = dataEntityPropertyMap;
	}
	
	public boolean isNewBalanceFlag() {
		return newBalanceFlag;
	}

	public void setNewBalanceFlag(boolean newBalanceFlag) {
		this.newBalanceFlag = newBalanceFlag;
	}
	
	/**
	 * Only the getter carries SdkDeprecated; setCalorgIdSet is not marked.
	 */
	@SdkDeprecated
	public Set<Long> getCalorgIdSet() {
		return calorgIdSet;
	}

	public void setCalorgIdSet(Set<Long> calorgIdSet) {
		this.calorgIdSet = calorgIdSet;
	}

	public String getColsStr() {
		return colsStr;
	}

	public void setColsStr(String colsStr) {
		this.colsStr = colsStr;
	}

	public boolean isShowtotalflag() {
		return showtotalflag;
	}

	public void setShowtotalflag(boolean showtotalflag) {
		this.showtotalflag = showtotalflag;
	}

	public Map<Long, DynamicObject> getCostAccountStartPeriodMap() {
		return costAccountStartPeriodMap;
	}

	public void setCostAccountStartPeriodMap(Map<Long, DynamicObject> costAccountStartPeriodMap) {
		this.costAccountStartPeriodMap = costAccountStartPeriodMap;
	}

	public boolean isSumKeyhasMaterialGroup() {
		return sumKeyhasMaterialGroup;
	}

	public void setSumKeyhasMaterialGroup(boolean sumKeyhasMaterialGroup) {
		this.sumKeyhasMaterialGroup = sumKeyhasMaterialGroup;
	}

	public Long getDefaultCurrency() {
		return defaultCurrency;
	}

	public void setDefaultCurrency(Long defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	}

	public String getMulnojoinsumrange() {
		return mulnojoinsumrange;
	}

	public void setMulnojoinsumrange(String mulnojoinsumrange) {
		this.mulnojoinsumrange = mulnojoinsumrange;
	}

	public boolean isMulbeginconoutnoindata() {
		return mulbeginconoutnoindata;
	}

	public void setMulbeginconoutnoindata(boolean mulbeginconoutnoindata) {
		this.mulbeginconoutnoindata = mulbeginconoutnoindata;
	}

	/**
	 * The underscore comes from the field name, so bean tools see the properties as
	 * filter_endDate, filter_startDate and filter_endStartDate.
	 */
	public Date getFilter_endDate() {
		return filter_endDate;
	}

	public void setFilter_endDate(Date filter_endDate) {
		this.filter_endDate = filter_endDate;
	}

	public boolean isNewGoupModel() {
		return isNewGoupModel;
	}

	public void setNewGoupModel(boolean isNewGoupModel) {
		this.isNewGoupModel = isNewGoupModel;
	}

	public Set<Long> getMulnosumbiztypeIdSet() {
		return mulnosumbiztypeIdSet;
	}

	public void setMulnosumbiztypeIdSet(Set<Long> mulnosumbiztypeIdSet) {
		this.mulnosumbiztypeIdSet = mulnosumbiztypeIdSet;
	}

	public Set<String> getMulbizbillstrSet() {
		return mulbizbillstrSet;
	}

	public void setMulbizbillstrSet(Set<String> mulbizbillstrSet) {
		this.mulbizbillstrSet = mulbizbillstrSet;
	}

	public Date getFilter_startDate() {
		return filter_startDate;
	}

	public void setFilter_startDate(Date filter_startDate) {
		this.filter_startDate = filter_startDate;
	}

    public QFilter getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(QFilter commonFilter) {
        this.commonFilter = commonFilter;
    }

	public Date getFilter_endStartDate() {
		return filter_endStartDate;
	}

	public void setFilter_endStartDate(Date filter_endStartDate) {
		this.filter_endStartDate = filter_endStartDate;
	}

	public List<Object> getAuxptyIds() {
		return auxptyIds;
	}

	public void setAuxptyIds(List<Object> auxptyIds) {
		this.auxptyIds = auxptyIds;
	}

    public Integer getStartPeriodNumber() {
        return startPeriodNumber;
    }

    public void setStartPeriodNumber(Integer startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public Integer getEndPeriodNumber() {
        return endPeriodNumber;
    }

    public void setEndPeriodNumber(Integer endPeriodNumber) {
        this.endPeriodNumber = endPeriodNumber;
    }

	public boolean isNoShowZero() {
		return noShowZero;
	}

	/**
	 * Setting noShowZero does not touch noShowZeroInOut; callers must set each one.
	 */
	public void setNoShowZero(boolean noShowZero) {
		this.noShowZero = noShowZero;
	}

	public boolean isShowdetail() {
		return showdetail;
	}

	public void setShowdetail(boolean showdetail) {
		this.showdetail = showdetail;
	}

	public Set<Long> getCostsubelementSet() {
		return costsubelementSet;
	}

	public void setCostsubelementSet(Set<Long> costsubelementSet) {
		this.costsubelementSet = costsubelementSet;
	}

	public boolean isCostsubelementHasTotal() {
		return costsubelementHasTotal;
	}

	public void setCostsubelementHasTotal(boolean costsubelementHasTotal) {
		this.costsubelementHasTotal = costsubelementHasTotal;
	}

	/**
	 * Values are boxed Integers, and get returns null for an absent key, so unboxing that result
	 * to int throws NullPointerException.
	 */
	public Map<Long, Integer> getCostaccountIdSysMap() {
		return costaccountIdSysMap;
	}

	public void setCostaccountIdSysMap(Map<Long, Integer> costaccountIdSysMap) {
		this.costaccountIdSysMap = costaccountIdSysMap;
	}

	/**
	 * Same rule as the other ID sets: Long elements, returned by reference.
	 */
	public Set<Long> getMulsaleoutnosumbiztypeIdSet() {
		return mulsaleoutnosumbiztypeIdSet;
	}

	public void setMulsaleoutnosumbiztypeIdSet(Set<Long> mulsaleoutnosumbiztypeIdSet) {
		this.mulsaleoutnosumbiztypeIdSet = mulsaleoutnosumbiztypeIdSet;
	}

	/**
	 * qtyFieldKeySet, amtFieldKeySet and priceFieldKeySet may overlap; nothing here keeps them
	 * disjoint.
	 */
	public Set<String> getQtyFieldKeySet() {
		return qtyFieldKeySet;
	}

	public void setQtyFieldKeySet(Set<String> qtyFieldKeySet) {
		this.qtyFieldKeySet = qtyFieldKeySet;
	}

	public Set<String> getAmtFieldKeySet() {
		return amtFieldKeySet;
	}

	public void setAmtFieldKeySet(Set<String> amtFieldKeySet) {
		this.amtFieldKeySet = amtFieldKeySet;
	}

	public Set<String> getPriceFieldKeySet() {
		return priceFieldKeySet;
	}

	public void setPriceFieldKeySet(Set<String> priceFieldKeySet) {
		this.priceFieldKeySet = priceFieldKeySet;
	}

	public Set<String> getAllQtyAmtPriceFieldKeySet() {
		return allQtyAmtPriceFieldKeySet;
	}

	/**
	 * Keeps the caller's set, so later additions by the caller show up here.
	 */
	public void setAllQtyAmtPriceFieldKeySet(Set<String> allQtyAmtPriceFieldKeySet) {
		this.allQtyAmtPriceFieldKeySet = allQtyAmtPriceFieldKeySet;
	}

}
