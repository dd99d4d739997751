/*
 * Holds the stock cost summary report settings as plain fields with getters and setters. Values
 * are stored by reference without checks or copies. StockCostGatherQueryHelper.buildRptParam fills
 * most fields from the filter form, and getFilter reads them back to build the fixed query
 * condition. Fields not set there keep their defaults unless a caller sets them.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * 库存汇总表（特殊表样）查询参数
 */
public class StockCostGatherRptParam extends CalBaseRptParam implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Selected cost account ids. getFilter always adds an in condition on them.
     */
    private Set<Long> costaccountIdSet;
    /**
     * Selected calendar organization ids. getFilter always adds an in condition on them.
     */
    private Set<Long> calorgIdSet;
    private Date startdate;
    private Date enddate;
    private boolean newBalance;
    /**
     * The raw transceiver selection. buildRptParam derives recSedTypes, recs and sends from it.
     */
    private DynamicObjectCollection showReceiver;
    /**
     * Ids of every selected transceiver type, whichever direction it belongs to.
     */
    private Set<Long> recSedTypes;
    /**
     * Ordered receipt columns. Keys are a type id string or a special-bill entity followed by 0,
     * and values are display names.
     */
    private Map<String, String> recs;
    /**
     * Ordered issue columns keyed by a type id string or a special-bill entity followed by 1.
     */
    private Map<String, String> sends;
    /**
     * Entity names, prefixed cal_ or im_, of special bills chosen for the receipt side.
     */
    private Set<String> recSpBills;
    /**
     * Entity names of special bills chosen for the issue side.
     */
    private Set<String> sedSpBills;
    private boolean disPlayIn;
    private boolean disPlayOut;
    /**
     * Business types that do not update balances, loaded from the common settings.
     */
    private Set<Long> notUpdBalBizTypes;
    /**
     * Either bos_org or null. A non-empty value makes getFilter add the owner type and owner id
     * conditions.
     */
    private String ownertype;
    /**
     * Selected owners. Their fbasedataid ids feed the owner condition.
     */
    private DynamicObjectCollection ownerFrom;
    /**
     * Storage organization selection. When null or empty, getFilter leaves the field unrestricted,
     * and the same holds for warehouse and location.
     */
    private DynamicObjectCollection storageOrg;
    private DynamicObjectCollection warehouse;
    private DynamicObjectCollection location;
    /**
     * With more than one entry it is read as an exact id list, and with one entry as the lower
     * bound of a material number.
     */
    private DynamicObjectCollection materialFrom;
    /**
     * The end material. Its number is the inclusive upper bound in getFilter.
     */
    private DynamicObject materialTo;
    private DynamicObject materialgroupstandard;
    private DynamicObjectCollection mulmaterialgroup;
    /**
     * True only when neither a material group standard nor any material group was chosen.
     */
    private boolean notShowMaterialGroup;
    private boolean hasMaterialGroup;
    private int hierarchylevel;
    private List<String> fieldList;
    private boolean noShowZeroInOut;
    private boolean onlyShowSumRow;
    private boolean topSumRow;
    private boolean showTotalQty;
    /**
     * Not set by buildRptParam.
     */
    private Long defaultCurrency;
    private boolean showadjustdiffamout;
    /**
     * Extra conditions ANDed by getFilter only when it is called with balanceHeadFilter true. Null
     * means none.
     */
    private List<QFilter> balanceHeadFilters;
    private String mulnojoinsumrange;
    private boolean mulbeginconoutnoindata;
    private Set<Long> mulnosumbiztypeIdSet;
    private Set<String> mulbizbillstrSet;

    /**
     * Returns the stored set itself, so changes made by a caller are visible to later filters.
     */
    public Set<Long> getCostaccountIdSet() {
        return costaccountIdSet;
    }

    public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
        this.costaccountIdSet = costaccountIdSet;
    }

    public Set<Long> getCalorgIdSet() {
        return calorgIdSet;
    }

    public void setCalorgIdSet(Set<Long> calorgIdSet) {
        this.calorgIdSet = calorgIdSet;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public boolean isNewBalance() {
        return newBalance;
    }

    public void setNewBalance(boolean newBalance) {
        this.newBalance = newBalance;
    }

    public DynamicObjectCollection getShowReceiver() {
        return showReceiver;
    }

    public void setShowReceiver(DynamicObjectCollection showReceiver) {
        this.showReceiver = showReceiver;
    }

    public Set<Long> getRecSedTypes() {
        return recSedTypes;
    }

    public void setRecSedTypes(Set<Long> recSedTypes) {
        this.recSedTypes = recSedTypes;
    }

    /**
     * Insertion order is kept when buildRptParam supplies a LinkedHashMap, which the column layout
     * depends on.
     */
    public Map<String, String> getRecs() {
        return recs;
    }

    public void setRecs(Map<String, String> recs) {
        this.recs = recs;
    }

    public Map<String, String> getSends() {
        return sends;
    }

    public void setSends(Map<String, String> sends) {
        this.sends = sends;
    }

    public Set<String> getRecSpBills() {
        return recSpBills;
    }

    public void setRecSpBills(Set<String> recSpBills) {
        this.recSpBills = recSpBills;
    }

    public Set<String> getSedSpBills() {
        return sedSpBills;
    }

    public void setSedSpBills(Set<String> sedSpBills) {
        this.sedSpBills = sedSpBills;
    }

    public boolean isDisPlayIn() {
        return disPlayIn;
    }

    public void setDisPlayIn(boolean disPlayIn) {
        this.disPlayIn = disPlayIn;
    }

    public boolean isDisPlayOut() {
        return disPlayOut;
    }

    public void setDisPlayOut(boolean disPlayOut) {
        this.disPlayOut = disPlayOut;
    }

    public Set<Long> getNotUpdBalBizTypes() {
        return notUpdBalBizTypes;
    }

    public void setNotUpdBalBizTypes(Set<Long> notUpdBalBizTypes) {
        this.notUpdBalBizTypes = notUpdBalBizTypes;
    }

    /**
     * getFilter tests this with StringUtils.isNotEmpty, so both null and an empty string skip the
     * owner conditions.
     */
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

    /**
     * May be null, in which case getFilter adds no lower material bound.
     */
    public DynamicObjectCollection getMaterialFrom() {
        return materialFrom;
    }

    public void setMaterialFrom(DynamicObjectCollection materialFrom) {
        this.materialFrom = materialFrom;
    }

    /**
     * May be null, in which case getFilter adds no upper material bound.
     */
    public DynamicObject getMaterialTo() {
        return materialTo;
    }

    public void setMaterialTo(DynamicObject materialTo) {
        this.materialTo = materialTo;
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

    public boolean isNotShowMaterialGroup() {
        return notShowMaterialGroup;
    }

    public void setNotShowMaterialGroup(boolean notShowMaterialGroup) {
        this.notShowMaterialGroup = notShowMaterialGroup;
    }

    public boolean isHasMaterialGroup() {
        return hasMaterialGroup;
    }

    public void setHasMaterialGroup(boolean hasMaterialGroup) {
        this.hasMaterialGroup = hasMaterialGroup;
    }

    public int getHierarchylevel() {
        return hierarchylevel;
    }

    public void setHierarchylevel(int hierarchylevel) {
        this.hierarchylevel = hierarchylevel;
    }

    public List<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<String> fieldList) {
        this.fieldList = fieldList;
    }

    public boolean isNoShowZeroInOut() {
        return noShowZeroInOut;
    }

    public void setNoShowZeroInOut(boolean noShowZeroInOut) {
        this.noShowZeroInOut = noShowZeroInOut;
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

    public boolean isShowTotalQty() {
        return showTotalQty;
    }

    public void setShowTotalQty(boolean showTotalQty) {
        this.showTotalQty = showTotalQty;
    }

    public Long getDefaultCurrency() {
        return defaultCurrency;
    }

    public void setDefaultCurrency(Long defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    public boolean isShowadjustdiffamout() {
        return showadjustdiffamout;
    }

    public void setShowadjustdiffamout(boolean showadjustdiffamout) {
        this.showadjustdiffamout = showadjustdiffamout;
    }

    /**
     * May be null. getFilter checks for null before iterating.
     */
    public List<QFilter> getBalanceHeadFilters() {
        return balanceHeadFilters;
    }

    public void setBalanceHeadFilters(List<QFilter> balanceHeadFilters) {
        this.balanceHeadFilters = balanceHeadFilters;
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

    public Set<Long> getMulnosumbiztypeIdSet() {
        return mulnosumbiztypeIdSet;
    }

    public void setMulnosumbiztypeIdSet(Set<Long> mulnosumbiztypeIdSet) {
        this.mulnosumbiztypeIdSet = mulnosumbiztypeIdSet;
    }

    /**
     * Stores the set by reference, like every other setter here.
     */
    public void setMulbizbillstrSet(Set<String> mulbizbillstrSet) {
        this.mulbizbillstrSet = mulbizbillstrSet;
    }
}
