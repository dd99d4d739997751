/*
 * Holds the filter selections and lookup tables for a stock age report. These include cost account
 * and org id sets; owner, storage, warehouse, location and material choices; date bounds; interval
 * day strings; and per-org flags and maps keyed by cost account, currency or org id. Apart from
 * serialVersionUID, every declared member is a field with a plain getter and setter, so the class
 * computes nothing itself. Most set and map fields start as empty HashSet or HashMap instances,
 * but the remaining object fields stay null until their setter runs. Every getter returns the
 * stored reference, so a change made through a returned set, map, array or buffer changes this
 * object.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
 * 参数封装类
 *
 */
public class StockAgeReportBplatParam extends CalBaseRptParam implements Serializable {

    /**
     * Fixed at 1L. Changing it makes instances serialized under the old value fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 成本账簿IDSet
     */
    private Set<Long> costaccountIdSet;

    /**
     * 核算组织IDSet
     */
    private Set<Long> calOrgIdSet;

    /**
     * 金额小数位数
     */
    private int amountPrecision;

    /**
     * 货主类型
     */
    private String ownertype;

    /**
     * 货主
     */
    private DynamicObjectCollection owner;

    /**
     * 库存组织
     */
    private DynamicObjectCollection storageOrg;

    /**
     * 仓库分组
     */
    private Set<Long> warehsGroupSet = new HashSet<>(8);

    /**
     * 库位
     */
    private DynamicObjectCollection location;

    /**
     * 物料范围从
     */
    private DynamicObjectCollection materialFrom;

    /**
     * 物料范围到
     */
    private DynamicObject materialTo;

    /**
     * 多选跟踪号
     */
    private DynamicObjectCollection multracknumber;

    /**
     * 存在物料分组维度
     */
    private boolean hasMaterialgroup;

    /**
     * 存在物料维度-物料分组项-是否包含'其他物料分组'
     */
    private boolean hasMaterialGroupOtherFlag;

    /**
     * 截止日期
     */
    private Date endDate;

    /**
     * 区间天数
     */
    private String[] intervalDays;

    /**
     * 期间
     */
    private int startPeriod;

    /**
     * 起始日期
     */
    private Date startDate;

    /**
     * 区间起始日期
     */
    private Date intervalStartDate;

    /**
     * 物料IDSet
     */
    private Set<Long> materialIds = new HashSet<>(16);

    /**
     * 查找余额表的物料集合
     */
    private Set<Long> balanceMaterialIds = new HashSet<>(16);

    /**
     * 查找余额表的成本类型集
     */
    private Set<Long> balanceCostTypeIds = new HashSet<>(16);

    /**
     * 分厂核算标识(key-核算组织)
     */
    private Map<Long, Boolean> multifactoryaccountmap = new HashMap<>(16);

    /**
     * 精细版true|核算组织
     */
    private Set<Long> multifactoryTrueCalOrgIdSet = new HashSet<>(16);

    /**
     * 精细版false|核算组织
     */
    private Set<Long> multifactoryFalseCalOrgIdSet = new HashSet<>(16);

    /**
     * 是否包含差异(key-核算组织)
     */
    private Map<Long, Boolean> containDiffermap = new HashMap<>(16);

    /**
     * 含差异true|核算组织
     */
    private Set<Long> containDifferTrueCalOrgIdSet = new HashSet<>(16);

    /**
     * 含差异false|核算组织
     */
    private Set<Long> containDifferFalseCalOrgIdSet = new HashSet<>(16);

    /**
     * 仓库
     */
    private DynamicObjectCollection warehouse;

    /**
     * 排除非统计账簿
     */
    private String nostatistical;

    /**
     * 筛选框输入的条件
     */
    private String filterFields;

    /**
     * 批次范围
     */
    private String[] filter_lot;

    /**
     * 存放本位币等信息
     */
    private DynamicObject localcurrency;

    /**
     * 库龄分布sql串
     */
    private StringBuffer sbInvageGroup;

    /**
     * 显示的关键列集合
     */
    private Set<String> showKeyColsSet = new HashSet<>(16);

    /**
     * 分组合并字段连接串
     */
    private Set<String> groupUnionStrSet = new HashSet<>(16);

    /**
     * 分组不合并字段连接串
     */
    private Set<String> groupUnUnionStrSet = new HashSet<>(16);

    /**
     * 成本账簿-对应-本位币
     */
    private Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);

    /**
     * 本位币对应的金额精度
     */
    private Map<Long, Integer> currencyAmtprecisionMap = new HashMap<>(16);

    /**
     * 物料分组标准
     */
    private DynamicObject materialgroupstandard;

    /**
     * 物料分组
     */
    private DynamicObjectCollection mulmaterialgroup;

    /**
     * 数据实体属性的Map
     */
    private Map<String, IDataEntityProperty> dataEntityPropertyMap;

    /**
     * 余额表查询条件
     */
    private List<QFilter> balanceHeadFilters;

    /**
     * 空的日期区间标识集合
     */
    private Set<Long> emptyRangeIdsSet = new HashSet<>(16);

    /**
     * 成本账簿与划分依据的映射集合
     */
    private Map<Long, String> dividebasisMap = new HashMap<>(16);

    /**
     * 成本账簿与核算维度的映射集合
     */
    private Map<Long, String> caldimensionMap = new HashMap<>(16);

    /**
     * 物料维度的映射集合
     */
    private Map<String, String> materialDimensionMap = new HashMap<>(16);

    /**
     * 有分厂的核算组织Id集合
     */
    private Set<Long> hasMultifactoryOrg = new HashSet<>(16);

    /**
     * 核算组织与成本类型的映射集合
     */
    private Map<String, Long> orgCostTypeMap = new HashMap<>(16);

    /**
     * 公共过滤
     */
    private QFilter commonFilter;

    /**
     * 核算组织与差异列的映射集合
     */
    private Map<Long, String> calorgdiffcolMap = new HashMap<>(16);

    /**
     * 物料分类
     */
    private Set<Long> mulCategoryIdSet = new HashSet<>(16);

    /**
     * 成本账簿与划分依据的映射集合
     */
    private Map<Long, Long> costAccountDividebasisMap = new HashMap<>(16);

    /**
     * 是否显示账龄分组
     */
    private boolean showAgeGroup;

    /**
     * 追溯天数
     */
    private int retrospectDays;

    /**
     * 是否不显示零值
     */
    private boolean noShowZero;

    /**
     * Separate from intervalStartDate. Each has its own setter, and setting one leaves the other
     * as it was.
     */
    private Date intervalRangeStartDate;

    /**
     * Separate from endDate, and null until setEndRangeDate is called.
     */
    private Date endRangeDate;

    /**
     * 大范围日期查询
     */
    private boolean bigRangeQuery;

    /**
     * 记账日期拆分大小
     **/
    private Integer bookDateSplitSize;

    /**
     * A plain String that is null until setInitbillDateName stores one. It is returned unchanged.
     */
    private String initbillDateName;

    /**
     * Null until setCostrecordDateName runs. No link to initbillDateName is kept here.
     */
    private String costrecordDateName;

    /**
     * 区间金额数量字段集
     */
    private Set<String> rangeAmountQtySet = new HashSet<>(16);

    /**
     * 是否显示汇总关键数据
     */
    private boolean showSumKeyData = false;

    /**
     * Returns 0 when setAmountPrecision was never called, because the int field has no
     * initializer. Per-currency values are held apart, in currencyAmtprecisionMap.
     */
    @SdkDeprecated
    public int getAmountPrecision() {
        return amountPrecision;
    }

    public void setAmountPrecision(int amountPrecision) {
        this.amountPrecision = amountPrecision;
    }

    /**
     * Null until set. The string comes back exactly as stored, with no check on its value.
     */
    public String getOwnertype() {
        return ownertype;
    }

    public void setOwnertype(String ownertype) {
        this.ownertype = ownertype;
    }

    /**
     * Returns the stored collection or null. Unlike the Set fields, it has no empty default.
     */
    public DynamicObjectCollection getOwner() {
        return owner;
    }

    public void setOwner(DynamicObjectCollection owner) {
        this.owner = owner;
    }

    public DynamicObjectCollection getStorageOrg() {
        return storageOrg;
    }

    public void setStorageOrg(DynamicObjectCollection storageOrg) {
        this.storageOrg = storageOrg;
    }

    /**
     * The field starts as an empty HashSet with capacity 8, so this returns null only if null was
     * passed to the setter. Adding to the returned set changes this object directly.
     */
    public Set<Long> getWarehsGroupSet() {
        return warehsGroupSet;
    }

    /**
     * Stores the caller's reference in place of the default set without copying it. Later changes
     * the caller makes to that set show up here.
     */
    public void setWarehsGroupSet(Set<Long> warehsGroupSet) {
        this.warehsGroupSet = warehsGroupSet;
    }

    public DynamicObjectCollection getLocation() {
        return location;
    }

    public void setLocation(DynamicObjectCollection location) {
        this.location = location;
    }

    /**
     * The lower end of the material range is a collection, while materialTo is a single
     * DynamicObject. The two setters are independent, and nothing here checks that the range is
     * ordered.
     */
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

    /**
     * Only the getter carries SdkDeprecated; setEndDate is unmarked. The same Date instance that
     * was set is returned, so mutating it moves this object's end date.
     */
    @SdkDeprecated
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns the array itself, not a copy, or null if never set. Entries stay strings; this class
     * does no numeric conversion.
     */
    public String[] getIntervalDays() {
        return intervalDays;
    }

    public void setIntervalDays(String[] intervalDays) {
        this.intervalDays = intervalDays;
    }

    /**
     * Returns 0 when never set, which cannot be told apart from an explicit 0.
     */
    public int getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(int startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * A deprecated getter whose setter is unmarked. intervalRangeStartDate is a different field
     * and is not derived from this one.
     */
    @SdkDeprecated
    public Date getIntervalStartDate() {
        return intervalStartDate;
    }

    public void setIntervalStartDate(Date intervalStartDate) {
        this.intervalStartDate = intervalStartDate;
    }

    /**
     * Starts as an empty HashSet of 16, so callers can add ids without calling the setter first. A
     * set that was never filled looks the same as an empty selection.
     */
    @SdkDeprecated
    public Set<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(Set<Long> materialIds) {
        this.materialIds = materialIds;
    }

    /**
     * Unlike most sets here, this field has no initializer. It is null until setCostaccountIdSet
     * runs, and calling contains on the result before then throws NullPointerException.
     */
    @SdkDeprecated
    public Set<Long> getCostaccountIdSet() {
        return costaccountIdSet;
    }

    public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
        this.costaccountIdSet = costaccountIdSet;
    }

    public DynamicObjectCollection getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(DynamicObjectCollection warehouse) {
        this.warehouse = warehouse;
    }

    /**
     * Keyed by org id. get returns null, not false, for a missing key. The true and false org id
     * sets are separate fields, and nothing in this class keeps them in step with this map.
     */
    public Map<Long, Boolean> getMultifactoryaccountmap() {
        return multifactoryaccountmap;
    }

    public void setMultifactoryaccountmap(Map<Long, Boolean> multifactoryaccountmap) {
        this.multifactoryaccountmap = multifactoryaccountmap;
    }

    /**
     * Same shape as multifactoryaccountmap. A missing org key yields null, and the containDiffer
     * true and false sets are filled independently of this map.
     */
    public Map<Long, Boolean> getContainDiffermap() {
        return containDiffermap;
    }

    public void setContainDiffermap(Map<Long, Boolean> containDiffermap) {
        this.containDiffermap = containDiffermap;
    }

    /**
     * Held apart from materialIds, each in its own HashSet, so filling one leaves the other as it
     * was.
     */
    @SdkDeprecated
    public Set<Long> getBalanceMaterialIds() {
        return balanceMaterialIds;
    }

    public void setBalanceMaterialIds(Set<Long> balanceMaterialIds) {
        this.balanceMaterialIds = balanceMaterialIds;
    }

    @SdkDeprecated
    public Set<Long> getBalanceCostTypeIds() {
        return balanceCostTypeIds;
    }

    public void setBalanceCostTypeIds(Set<Long> balanceCostTypeIds) {
        this.balanceCostTypeIds = balanceCostTypeIds;
    }

    /**
     * Kept as a String rather than a boolean. Its allowed values are not checked here.
     */
    public String getNostatistical() {
        return nostatistical;
    }

    public void setNostatistical(String nostatistical) {
        this.nostatistical = nostatistical;
    }

    /**
     * Returns the stored string unchanged, or null if never set.
     */
    public String getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(String filterFields) {
        this.filterFields = filterFields;
    }

    /**
     * An org id can sit in both the true and the false set, because neither setter touches the
     * other set.
     */
    public Set<Long> getMultifactoryTrueCalOrgIdSet() {
        return multifactoryTrueCalOrgIdSet;
    }

    public void setMultifactoryTrueCalOrgIdSet(Set<Long> multifactoryTrueCalOrgIdSet) {
        this.multifactoryTrueCalOrgIdSet = multifactoryTrueCalOrgIdSet;
    }

    public Set<Long> getMultifactoryFalseCalOrgIdSet() {
        return multifactoryFalseCalOrgIdSet;
    }

    public void setMultifactoryFalseCalOrgIdSet(Set<Long> multifactoryFalseCalOrgIdSet) {
        this.multifactoryFalseCalOrgIdSet = multifactoryFalseCalOrgIdSet;
    }

    public Set<Long> getContainDifferTrueCalOrgIdSet() {
        return containDifferTrueCalOrgIdSet;
    }

    public void setContainDifferTrueCalOrgIdSet(Set<Long> containDifferTrueCalOrgIdSet) {
        this.containDifferTrueCalOrgIdSet = containDifferTrueCalOrgIdSet;
    }

    public Set<Long> getContainDifferFalseCalOrgIdSet() {
        return containDifferFalseCalOrgIdSet;
    }

    public void setContainDifferFalseCalOrgIdSet(Set<Long> containDifferFalseCalOrgIdSet) {
        this.containDifferFalseCalOrgIdSet = containDifferFalseCalOrgIdSet;
    }

    /**
     * Null until set, like costaccountIdSet. hasMultifactoryOrg and the split org sets start as
     * empty collections instead.
     */
    @SdkDeprecated
    public Set<Long> getCalOrgIdSet() {
        return calOrgIdSet;
    }

    public void setCalOrgIdSet(Set<Long> calOrgIdSet) {
        this.calOrgIdSet = calOrgIdSet;
    }

    /**
     * Returns the array reference, so writing into it changes the stored lot range. Null until
     * setFilter_lot is called.
     */
    public String[] getFilter_lot() {
        return filter_lot;
    }

    public void setFilter_lot(String[] filter_lot) {
        this.filter_lot = filter_lot;
    }

    @SdkDeprecated
    public DynamicObject getLocalcurrency() {
        return localcurrency;
    }

    public void setLocalcurrency(DynamicObject localcurrency) {
        this.localcurrency = localcurrency;
    }

    /**
     * Returns the StringBuffer itself, so a caller's appends build up in this object. It is null
     * until setSbInvageGroup supplies a buffer.
     */
    public StringBuffer getSbInvageGroup() {
        return sbInvageGroup;
    }

    public void setSbInvageGroup(StringBuffer sbInvageGroup) {
        this.sbInvageGroup = sbInvageGroup;
    }

    /**
     * Because this is a Set, adding the same column key twice keeps a single entry.
     */
    public Set<String> getShowKeyColsSet() {
        return showKeyColsSet;
    }

    public void setShowKeyColsSet(Set<String> showKeyColsSet) {
        this.showKeyColsSet = showKeyColsSet;
    }

    /**
     * Kept apart from groupUnUnionStrSet. A string can appear in both, since neither setter checks
     * the other.
     */
    public Set<String> getGroupUnionStrSet() {
        return groupUnionStrSet;
    }

    public void setGroupUnionStrSet(Set<String> groupUnionStrSet) {
        this.groupUnionStrSet = groupUnionStrSet;
    }

    public Set<String> getGroupUnUnionStrSet() {
        return groupUnUnionStrSet;
    }

    public void setGroupUnUnionStrSet(Set<String> groupUnUnionStrSet) {
        this.groupUnUnionStrSet = groupUnUnionStrSet;
    }

    /**
     * Combined with currencyAmtprecisionMap, this gives a two-step lookup: a cost account id maps
     * to a currency id, and that currency id maps to a precision. For example, account 10 →
     * currency 1 → precision 2. A missing key at either step returns null.
     */
    @SdkDeprecated
    public Map<Long, Long> getCostAccountCurrencyMap() {
        return costAccountCurrencyMap;
    }

    public void setCostAccountCurrencyMap(Map<Long, Long> costAccountCurrencyMap) {
        this.costAccountCurrencyMap = costAccountCurrencyMap;
    }

    /**
     * Values are boxed Integer. Assigning a missing entry to an int unboxes null and throws
     * NullPointerException.
     */
    @SdkDeprecated
    public Map<Long, Integer> getCurrencyAmtprecisionMap() {
        return currencyAmtprecisionMap;
    }

    public void setCurrencyAmtprecisionMap(Map<Long, Integer> currencyAmtprecisionMap) {
        this.currencyAmtprecisionMap = currencyAmtprecisionMap;
    }

    public DynamicObject getMaterialgroupstandard() {
        return materialgroupstandard;
    }

    public void setMaterialgroupstandard(DynamicObject materialgroupstandard) {
        this.materialgroupstandard = materialgroupstandard;
    }

    /**
     * Setting this collection does not change hasMaterialgroup or hasMaterialGroupOtherFlag. Those
     * booleans are set separately.
     */
    public DynamicObjectCollection getMulmaterialgroup() {
        return mulmaterialgroup;
    }

    public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
        this.mulmaterialgroup = mulmaterialgroup;
    }

    /**
     * Has no initializer, so it is null until set. The other maps in this class start empty.
     */
    public Map<String, IDataEntityProperty> getDataEntityPropertyMap() {
        return dataEntityPropertyMap;
    }

    public void setDataEntityPropertyMap(Map<String, IDataEntityProperty> dataEntityPropertyMap) {
        this.dataEntityPropertyMap = dataEntityPropertyMap;
    }

    /**
     * Returns the list reference, or null before the setter runs. Adding a QFilter to it changes
     * the filters stored here.
     */
    public List<QFilter> getBalanceHeadFilters() {
        return balanceHeadFilters;
    }

    public void setBalanceHeadFilters(List<QFilter> balanceHeadFilters) {
        this.balanceHeadFilters = balanceHeadFilters;
    }

    /**
     * An empty HashSet by default. Ids added through the returned set are kept by this object.
     */
    public Set<Long> getEmptyRangeIdsSet() {
        return emptyRangeIdsSet;
    }

    public void setEmptyRangeIdsSet(Set<Long> emptyRangeIdsSet) {
        this.emptyRangeIdsSet = emptyRangeIdsSet;
    }

    /**
     * Both this map and costAccountDividebasisMap are keyed by cost account id, one mapping to
     * String and the other to Long. They are stored independently.
     */
    public Map<Long, String> getDividebasisMap() {
        return dividebasisMap;
    }

    public void setDividebasisMap(Map<Long, String> dividebasisMap) {
        this.dividebasisMap = dividebasisMap;
    }

    public Map<Long, String> getCaldimensionMap() {
        return caldimensionMap;
    }

    public void setCaldimensionMap(Map<Long, String> caldimensionMap) {
        this.caldimensionMap = caldimensionMap;
    }

    public DynamicObjectCollection getMultracknumber() {
        return multracknumber;
    }

    public void setMultracknumber(DynamicObjectCollection multracknumber) {
        this.multracknumber = multracknumber;
    }

    /**
     * Keyed by String rather than by an id, unlike the neighbouring maps.
     */
    public Map<String, String> getMaterialDimensionMap() {
        return materialDimensionMap;
    }

    public void setMaterialDimensionMap(Map<String, String> materialDimensionMap) {
        this.materialDimensionMap = materialDimensionMap;
    }

    public Set<Long> getHasMultifactoryOrg() {
        return hasMultifactoryOrg;
    }

    public void setHasMultifactoryOrg(Set<Long> hasMultifactoryOrg) {
        this.hasMultifactoryOrg = hasMultifactoryOrg;
    }

    /**
     * Keyed by String, not Long. A lookup must use the same string form that was used to fill the
     * map.
     */
    public Map<String, Long> getOrgCostTypeMap() {
        return orgCostTypeMap;
    }

    public void setOrgCostTypeMap(Map<String, Long> orgCostTypeMap) {
        this.orgCostTypeMap = orgCostTypeMap;
    }

    /**
     * A deprecated getter for one QFilter, which is null until setCommonFilter runs.
     */
    @SdkDeprecated
    public QFilter getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(QFilter commonFilter) {
        this.commonFilter = commonFilter;
    }

    /**
     * Keyed by org id. A missing org returns null.
     */
    public Map<Long, String> getCalorgdiffcolMap() {
        return calorgdiffcolMap;
    }

    public void setCalorgdiffcolMap(Map<Long, String> calorgdiffcolMap) {
        this.calorgdiffcolMap = calorgdiffcolMap;
    }

    public Set<Long> getMulCategoryIdSet() {
        return mulCategoryIdSet;
    }

    public void setMulCategoryIdSet(Set<Long> mulCategoryIdSet) {
        this.mulCategoryIdSet = mulCategoryIdSet;
    }

    public Map<Long, Long> getCostAccountDividebasisMap() {
        return costAccountDividebasisMap;
    }

    public void setCostAccountDividebasisMap(Map<Long, Long> costAccountDividebasisMap) {
        this.costAccountDividebasisMap = costAccountDividebasisMap;
    }

    public boolean isShowAgeGroup() {
        return showAgeGroup;
    }

    public void setShowAgeGroup(boolean showAgeGroup) {
        this.showAgeGroup = showAgeGroup;
    }

    /**
     * Returns 0 when never set.
     */
    public int getRetrospectDays() {
        return retrospectDays;
    }

    public void setRetrospectDays(int retrospectDays) {
        this.retrospectDays = retrospectDays;
    }

    /**
     * Returns false when never set.
     */
    public boolean isNoShowZero() {
        return noShowZero;
    }

    public void setNoShowZero(boolean noShowZero) {
        this.noShowZero = noShowZero;
    }

    public Date getIntervalRangeStartDate() {
        return intervalRangeStartDate;
    }

    public void setIntervalRangeStartDate(Date intervalRangeStartDate) {
        this.intervalRangeStartDate = intervalRangeStartDate;
    }

    public Date getEndRangeDate() {
        return endRangeDate;
    }

    public void setEndRangeDate(Date endRangeDate) {
        this.endRangeDate = endRangeDate;
    }

    /**
     * Returns false by default. Setting it leaves bookDateSplitSize untouched.
     */
    public boolean isBigRangeQuery() {
        return bigRangeQuery;
    }

    public void setBigRangeQuery(boolean bigRangeQuery) {
        this.bigRangeQuery = bigRangeQuery;
    }

    /**
     * A boxed Integer that is null until set. Unboxing it into an int before setBookDateSplitSize
     * runs throws NullPointerException.
     */
    public Integer getBookDateSplitSize() {
        return bookDateSplitSize;
    }

    public void setBookDateSplitSize(Integer bookDateSplitSize) {
        this.bookDateSplitSize = bookDateSplitSize;
    }

    public String getInitbillDateName() {
        return initbillDateName;
    }

    public void setInitbillDateName(String initbillDateName) {
        this.initbillDateName = initbillDateName;
    }

    public String getCostrecordDateName() {
        return costrecordDateName;
    }

    public void setCostrecordDateName(String costrecordDateName) {
        this.costrecordDateName = costrecordDateName;
    }

    /**
     * Starts as an empty HashSet of 16. As with the other sets, a duplicate field name is stored
     * once.
     */
    public Set<String> getRangeAmountQtySet() {
        return rangeAmountQtySet;
    }

    public void setRangeAmountQtySet(Set<String> rangeAmountQtySet) {
        this.rangeAmountQtySet = rangeAmountQtySet;
    }

    /**
     * The field is explicitly set to false, which is also the default for a boolean field.
     */
    public boolean isShowSumKeyData() {
        return showSumKeyData;
    }

    public void setShowSumKeyData(boolean showSumKeyData) {
        this.showSumKeyData = showSumKeyData;
    }

    public boolean isHasMaterialgroup() {
        return hasMaterialgroup;
    }

    public void setHasMaterialgroup(boolean hasMaterialgroup) {
        this.hasMaterialgroup = hasMaterialgroup;
    }

    /**
     * Holds only this flag. Setting it adds nothing to mulmaterialgroup.
     */
    public boolean isHasMaterialGroupOtherFlag() {
        return hasMaterialGroupOtherFlag;
    }

    public void setHasMaterialGroupOtherFlag(boolean hasMaterialGroupOtherFlag) {
        this.hasMaterialGroupOtherFlag = hasMaterialGroupOtherFlag;
    }
}
