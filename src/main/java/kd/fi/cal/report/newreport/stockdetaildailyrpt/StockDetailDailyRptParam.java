/*
 * Holds the filter and display settings of the daily stock detail report in one bean, on top of
 * what CalBaseRptParam carries. Every property is a plain field with a getter and setter that
 * store and return the same reference without copying. A collection changed through a getter
 * therefore changes what every later reader of this object sees. Most fields are package-private,
 * so classes in this package can read them directly. The material, condition and mul-prefixed
 * fields are private and reachable only through their accessors.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * Extending CalBaseRptParam lets the shared report settings and these daily-report filters travel
 * as one object, such as the param that CostRecordTransform receives. Nothing here validates or
 * defaults a value beyond Java's own defaults, so unset object fields read as null and unset flags
 * as false.
 */
public class StockDetailDailyRptParam extends CalBaseRptParam implements Serializable {

    /**
     * Set of cost account ids, so an id added twice is held once; until setCostAccountIds is
     * called this stays null rather than empty.
     */
    Set<Long> costAccountIds;

    /**
     * 开始日期
     */
    Date beginDate;
    /**
     * 结束日期
     */
    Date endDate;

    /**
     * 货主类型
     */
    String ownerType;

    /**
     * The explicit null matches the Java default for an object field, so getOwnerFrom returns null
     * until setOwnerFrom is called.
     */
    DynamicObjectCollection ownerFrom = null;

    /**
     * 计算范围
     */
    DynamicObjectCollection calRange;

    /**
     * 仓储组织
     */

    DynamicObjectCollection storageOrgs;

    /**
     * 仓库组过滤
     */
    Set<Long> warehouseGroupIds;

    /**
     * 仓库过滤
     */
    DynamicObjectCollection warehouses;
    /**
     * 库位过滤
     */
    DynamicObjectCollection locations;

    /**
     * 批号过滤可多个
     */
    String[] lotIds;

    /**
     * 项目过滤可多个
     */
    DynamicObjectCollection projects;

    /**
     * Filter entries for tracknumbers, held as DynamicObjects in the same way as projects rather
     * than as ids.
     */
    DynamicObjectCollection tracknumbers;

    /**
     * 库存类型过滤可多个
     */
    DynamicObjectCollection invTypes;

    /**
     * Filter entries for invStatuss, stored as a DynamicObjectCollection like invTypes.
     */
    DynamicObjectCollection invStatuss;

    /**
     * 数量显示方式
     */
    String qtyShowCondition;

    /**
     * 金额显示方式
     */
    String amountShowCondition;

    /**
     * Flag that stays false until setOnlyqueryemptygroup is called, read through
     * isOnlyqueryemptygroup like the other boolean flags.
     */
    boolean onlyqueryemptygroup;

    /**
     * 合计放上面
     */
    boolean topsumrow;

    /**
     * 只显示汇总行
     */
    boolean onlyshowsumrow;

    /**
     * 不显示发生额为零的行
     */
    boolean noshowzeroinout;

    /**
     * Period numbers kept as a List, so order and repeated values are preserved, unlike the Set
     * fields of this class.
     */
    List<Integer> periodNumber;

    /**
     * String entries named for account, year and period; they are held as plain strings, so any
     * reader must build and parse them in the same way the writer does.
     */
    List<String> accountAndYearAndPeriod;

    /**
     * sedSpBills, recSpBills and recSedTypes are Sets, so a value added twice is stored once; the
     * first two hold strings and recSedTypes holds Long ids.
     */
    Set<String> sedSpBills;

    Set<String> recSpBills;

    Set<Long> recSedTypes;

    /**
     * 币别
     */
    long currencyId;

    /**
     * 物料
     */
    String materialIds;

    /**
     * 是否新期初
     */
   boolean isNewBalance;

    /**
     * QFilter list stored as given, so filters a caller appends after setValueFilter are still
     * seen by later readers of this object.
     */
    List<QFilter> valueFilter;

    /**
     * 物料分组方案
     */
    private DynamicObject materialgroupstandard;
    /**
     * 物料分组
     */
    private DynamicObjectCollection mulmaterialgroup;
    /**
     * 物料起
     */
    private DynamicObjectCollection materialFrom;
    /**
     * 物料止
     */
    private DynamicObject materialTo;

    /**
     * 物料ID集合
     */
    Set<Long> materialIdContainer;

    /**
     *  过滤条件
     */
    private FilterCondition condition;

    /**
     *  单据编号
     */
    String billno;

    /**
     *  单据类型
     */
    DynamicObjectCollection billtypes;

    /**
     * Maps a cost account id to a Boolean; Map.get returns null for an id that is not a key, and
     * unboxing that null into a boolean throws, so readers must check for the key first.
     */
    Map<Long,Boolean> costAccountIdAndElement;
    /**
     * 成本账簿对应的开始期间
     */
    Map<Long,DynamicObject> costAccountIdAndStartPeriod;


    /**
     * Returns the stored set itself, so adding or removing ids through it changes this parameter.
     */
    public Set<Long> getCostAccountIds() {
        return costAccountIds;
    }

    /**
     * Keeps the caller's reference, so later changes the caller makes to that set are visible here
     * too.
     */
    public void setCostAccountIds(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public DynamicObjectCollection getOwnerFrom() {
        return ownerFrom;
    }

    public void setOwnerFrom(DynamicObjectCollection ownerFrom) {
        this.ownerFrom = ownerFrom;
    }

    public DynamicObjectCollection getCalRange() {
        return calRange;
    }

    public void setCalRange(DynamicObjectCollection calRange) {
        this.calRange = calRange;
    }

    public DynamicObjectCollection getStorageOrgs() {
        return storageOrgs;
    }

    public void setStorageOrgs(DynamicObjectCollection storageOrgs) {
        this.storageOrgs = storageOrgs;
    }

    public Set<Long> getWarehouseGroupIds() {
        return warehouseGroupIds;
    }

    public void setWarehouseGroupIds(Set<Long> warehouseGroupIds) {
        this.warehouseGroupIds = warehouseGroupIds;
    }

    public DynamicObjectCollection getWarehouses() {
        return warehouses;
    }

    public void setWarehouses(DynamicObjectCollection warehouses) {
        this.warehouses = warehouses;
    }

    public DynamicObjectCollection getLocations() {
        return locations;
    }

    public void setLocations(DynamicObjectCollection locations) {
        this.locations = locations;
    }

    /**
     * Returns the stored array directly, so writing into an element of the result changes the lot
     * filter held here.
     */
    public String[] getLotIds() {
        return lotIds;
    }

    public void setLotIds(String[] lotIds) {
        this.lotIds = lotIds;
    }

    public DynamicObjectCollection getProjects() {
        return projects;
    }

    public void setProjects(DynamicObjectCollection projects) {
        this.projects = projects;
    }

    public DynamicObjectCollection getInvTypes() {
        return invTypes;
    }

    public void setInvTypes(DynamicObjectCollection invTypes) {
        this.invTypes = invTypes;
    }

    public DynamicObjectCollection getInvStatuss() {
        return invStatuss;
    }

    public void setInvStatuss(DynamicObjectCollection invStatuss) {
        this.invStatuss = invStatuss;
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

    public boolean isOnlyqueryemptygroup() {
        return onlyqueryemptygroup;
    }

    public void setOnlyqueryemptygroup(boolean onlyqueryemptygroup) {
        this.onlyqueryemptygroup = onlyqueryemptygroup;
    }

    public boolean isTopsumrow() {
        return topsumrow;
    }

    public void setTopsumrow(boolean topsumrow) {
        this.topsumrow = topsumrow;
    }

    public boolean isOnlyshowsumrow() {
        return onlyshowsumrow;
    }

    public void setOnlyshowsumrow(boolean onlyshowsumrow) {
        this.onlyshowsumrow = onlyshowsumrow;
    }

    public boolean isNoshowzeroinout() {
        return noshowzeroinout;
    }

    public void setNoshowzeroinout(boolean noshowzeroinout) {
        this.noshowzeroinout = noshowzeroinout;
    }

    public List<Integer> getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(List<Integer> periodNumber) {
        this.periodNumber = periodNumber;
    }

    public List<String> getAccountAndYearAndPeriod() {
        return accountAndYearAndPeriod;
    }

    public void setAccountAndYearAndPeriod(List<String> accountAndYearAndPeriod) {
        this.accountAndYearAndPeriod = accountAndYearAndPeriod;
    }

    /**
     * Primitive long, so this returns 0 when setCurrencyId was never called rather than null.
     */
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public String getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(String materialIds) {
        this.materialIds = materialIds;
    }

    /**
     * The field is named isNewBalance, but this getter and setNewBalance give the bean property
     * the name newBalance.
     */
    public boolean isNewBalance() {
        return isNewBalance;
    }

    /**
     * Assigns without this., which works because the parameter is named newBalance and does not
     * shadow the field isNewBalance.
     */
    public void setNewBalance(boolean newBalance) {
        isNewBalance = newBalance;
    }

    public List<QFilter> getValueFilter() {
        return valueFilter;
    }

    public void setValueFilter(List<QFilter> valueFilter) {
        this.valueFilter = valueFilter;
    }

    public DynamicObject getMaterialgroupstandard() {
        return materialgroupstandard;
    }

    public void setMaterialgroupstandard(DynamicObject materialgroupstandard) {
        this.materialgroupstandard = materialgroupstandard;
    }

    public DynamicObjectCollection getMulmaterialgroup() {
        return mulmaterialgroup;
    }

    public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
        this.mulmaterialgroup = mulmaterialgroup;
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

    public FilterCondition getCondition() {
        return condition;
    }

    public void setCondition(FilterCondition condition) {
        this.condition = condition;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public DynamicObjectCollection getBilltypes() {
        return billtypes;
    }

    public void setBilltypes(DynamicObjectCollection billtypes) {
        this.billtypes = billtypes;
    }

    public Map<Long, Boolean> getCostAccountIdAndElement() {
        return costAccountIdAndElement;
    }

    public void setCostAccountIdAndElement(Map<Long, Boolean> costAccountIdAndElement) {
        this.costAccountIdAndElement = costAccountIdAndElement;
    }

    public Map<Long, DynamicObject> getCostAccountIdAndStartPeriod() {
        return costAccountIdAndStartPeriod;
    }

    public void setCostAccountIdAndStartPeriod(Map<Long, DynamicObject> costAccountIdAndStartPeriod) {
        this.costAccountIdAndStartPeriod = costAccountIdAndStartPeriod;
    }

    public Set<Long> getMaterialIdContainer() {
        return materialIdContainer;
    }

    public void setMaterialIdContainer(Set<Long> materialIdContainer) {
        this.materialIdContainer = materialIdContainer;
    }

    public DynamicObjectCollection getTracknumbers() {
        return tracknumbers;
    }

    public void setTracknumbers(DynamicObjectCollection tracknumbers) {
        this.tracknumbers = tracknumbers;
    }

    public Set<String> getSedSpBills() {
        return sedSpBills;
    }

    public void setSedSpBills(Set<String> sedSpBills) {
        this.sedSpBills = sedSpBills;
    }

    public Set<String> getRecSpBills() {
        return recSpBills;
    }

    public void setRecSpBills(Set<String> recSpBills) {
        this.recSpBills = recSpBills;
    }

    public Set<Long> getRecSedTypes() {
        return recSedTypes;
    }

    public void setRecSedTypes(Set<Long> recSedTypes) {
        this.recSedTypes = recSedTypes;
    }


    /**
     * CostRecordTransform runs NoInOutCostRecordFilterFunction over cost records only when this
     * string is non-empty; null or an empty string skips that filter entirely.
     */
    private String mulnojoinsumrange;
    /**
     * Handed to NoInOutCostRecordFilterFunction together with mulnojoinsumrange, and read there
     * only when mulnojoinsumrange is non-empty.
     */
    private Set<Long> mulnosumbiztypeIdSet;
    /**
     * Primitive flag, false until setMulbeginconoutnoindata is called.
     */
    private boolean mulbeginconoutnoindata;

    /**
     * Set of strings, so a repeated entry is held once; it stays null until set.
     */
    private Set<String> mulbizbillstrSet;

    public String getMulnojoinsumrange() {
        return mulnojoinsumrange;
    }

    public void setMulnojoinsumrange(String mulnojoinsumrange) {
        this.mulnojoinsumrange = mulnojoinsumrange;
    }

    public Set<Long> getMulnosumbiztypeIdSet() {
        return mulnosumbiztypeIdSet;
    }

    public void setMulnosumbiztypeIdSet(Set<Long> mulnosumbiztypeIdSet) {
        this.mulnosumbiztypeIdSet = mulnosumbiztypeIdSet;
    }

    public boolean isMulbeginconoutnoindata() {
        return mulbeginconoutnoindata;
    }

    public void setMulbeginconoutnoindata(boolean mulbeginconoutnoindata) {
        this.mulbeginconoutnoindata = mulbeginconoutnoindata;
    }

    public Set<String> getMulbizbillstrSet() {
        return mulbizbillstrSet;
    }

    public void setMulbizbillstrSet(Set<String> mulbizbillstrSet) {
        this.mulbizbillstrSet = mulbizbillstrSet;
    }
}
