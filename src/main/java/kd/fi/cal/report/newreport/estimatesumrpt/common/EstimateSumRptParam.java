/*
 * Carries the estimate summary report's query settings as a plain bean: values go in through
 * setters and come back through getters, with no checks and no derived values. Related fields are
 * stored separately and never kept in step: startPeriod, startPeriodId and startPeriodNumber;
 * showKeyCols and showKeyColsSet; sumkeycols and sumkeycolSet; and the two group-by-period flags.
 * Getters return the held object itself, so a caller that changes a returned collection or array
 * changes this parameter. Only showKeyColsSet and periodNumberMap start non-null; every other
 * object field stays null until it is set.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.common;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Description : 暂估汇总表参数
 *
 */
public class EstimateSumRptParam extends CalBaseRptParam implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both id sets stay null until their setters run, since no empty set is created, so readers
     * must handle null.
     */
    private Set<Long> costAccountIdSet;
    private Set<Long> calOrgIdSet;

    private DynamicObject startPeriod;//期间开始
    /**
     * Held apart from startPeriod: setting one does not update the other. It defaults to 0 when
     * never set.
     */
    private long startPeriodId;
    private DynamicObject endPeriod;//期间结束

    private Date endDate; //结束期间的最后一天
    private Date startDate;//开始期间的第一天

    /**
     * Plain int values with no validation; nothing here checks that startPeriodNumber is not above
     * endPeriodNumber.
     */
    private int startPeriodNumber;//开始期间的number
    private int endPeriodNumber;//期间结束number

    /**
     * Separate from groupbyperiod below. isGroupByPeriod() and setGroupByPeriod reach this field,
     * while isGroupbyperiod() and setGroupbyperiod reach the other, so code must write and read
     * through the same pair.
     */
    private boolean isGroupByPeriod;//是否按照期间汇总，还是逐期显示
    private boolean iscontainadjustbill;  //是否包含调整单

    /**
     * Defaults to 0 when never set; no range is enforced.
     */
    private int level;//按物料分类级次汇总

    private String ownertype; //所有者类型
    private DynamicObjectCollection owner;
    private DynamicObjectCollection customer;  //客户
    private DynamicObjectCollection supplier;  //供应商
    private DynamicObjectCollection storageOrg; //库存组织
    private DynamicObjectCollection warehouse; //仓库
    private DynamicObjectCollection location; //库位
    private DynamicObjectCollection materialFrom; //物料从
    private DynamicObject materialTo; //物料至
    private DynamicObject materialgroupstandard;
    private DynamicObjectCollection mulmaterialgroup;
    //是否不显示物料分组
    private boolean notShowMaterialGroup;
    private boolean showperiodrow; //以期间呈现
    private boolean onlyshowsumrow; //仅显示合计行
    private boolean topsumrow; //合计行置顶
    private boolean showsumrow;
    /**
     * Independent of sumkeycolSet: setting this string does not fill the set, which stays null
     * until setSumkeycolSet is called.
     */
    private String sumkeycols; //小计行需要汇总的指标（key）
    private Set<String> sumkeycolSet; //小计行需要汇总的指标
    /**
     * The array is stored and returned as the same reference, so changing an element through the
     * getter changes this parameter. It is null until set.
     */
    private String[] dischargeType;  //费用类型
    private boolean isshowsubrow; //是否显示物料小类（物料分组）

    private boolean isshowsubrow4MatGroup;//是否显示明细（物料分类）
    private List<String> mgFieldList;
    private Set<Long> warehsGroupSet; //仓库组
    /**
     * Independent of showKeyColsSet; the set is not derived from this string.
     */
    private String showKeyCols; //展示的指标字段

    /**
     * Starts as an empty HashSet with initial capacity 16, so getShowKeyColsSet() is non-null
     * unless a caller sets null.
     */
    private Set<String> showKeyColsSet = new HashSet<String>(16);

    private boolean endqtyzeronoshow;  //期末数量为零的数据不显示

    /**
     * The second group-by-period flag; see the note on isGroupByPeriod. Both default to false.
     */
    private boolean groupbyperiod;

    public Set<Long> getCostAccountIdSet() {
        return costAccountIdSet;
    }

    @SdkDeprecated
    public void setCostAccountIdSet(Set<Long> costAccountIdSet) {
        this.costAccountIdSet = costAccountIdSet;
    }

    public Set<Long> getCalOrgIdSet() {
        return calOrgIdSet;
    }

    @SdkDeprecated
    public void setCalOrgIdSet(Set<Long> calOrgIdSet) {
        this.calOrgIdSet = calOrgIdSet;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    @SdkDeprecated
    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    @SdkDeprecated
    public void setStartPeriodId(long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    @SdkDeprecated
    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public Date getEndDate() {
        return endDate;
    }

    @SdkDeprecated
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getStartPeriodNumber() {
        return startPeriodNumber;
    }

    @SdkDeprecated
    public void setStartPeriodNumber(int startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public int getEndPeriodNumber() {
        return endPeriodNumber;
    }

    @SdkDeprecated
    public void setEndPeriodNumber(int endPeriodNumber) {
        this.endPeriodNumber = endPeriodNumber;
    }

    /**
     * Reads isGroupByPeriod, not groupbyperiod.
     */
    public boolean isGroupByPeriod() {
        return isGroupByPeriod;
    }

    /**
     * Assigns without this. because the parameter name groupByPeriod differs from the field name
     * isGroupByPeriod.
     */
    public void setGroupByPeriod(boolean groupByPeriod) {
        isGroupByPeriod = groupByPeriod;
    }

    public String getOwnertype() {
        return ownertype;
    }

    @SdkDeprecated
    public void setOwnertype(String ownertype) {
        this.ownertype = ownertype;
    }

    public DynamicObjectCollection getOwner() {
        return owner;
    }

    public void setOwner(DynamicObjectCollection owner) {
        this.owner = owner;
    }

    public DynamicObjectCollection getCustomer() {
        return customer;
    }

    public void setCustomer(DynamicObjectCollection customer) {
        this.customer = customer;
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

    public Set<Long> getWarehsGroupSet() {
        return warehsGroupSet;
    }

    @SdkDeprecated
    public void setWarehsGroupSet(Set<Long> warehsGroupSet) {
        this.warehsGroupSet = warehsGroupSet;
    }

    public String getShowKeyCols() {
        return showKeyCols;
    }

    @SdkDeprecated
    public void setShowKeyCols(String showKeyCols) {
        this.showKeyCols = showKeyCols;
    }

    /**
     * Returns the live set, so a caller that adds or removes keys modifies this parameter
     * directly.
     */
    public Set<String> getShowKeyColsSet() {
        return showKeyColsSet;
    }

    @SdkDeprecated
    public void setShowKeyColsSet(Set<String> showKeyColsSet) {
        this.showKeyColsSet = showKeyColsSet;
    }

    public boolean isShowperiodrow() {
        return showperiodrow;
    }

    public void setShowperiodrow(boolean showperiodrow) {
        this.showperiodrow = showperiodrow;
    }

    public boolean isOnlyshowsumrow() {
        return onlyshowsumrow;
    }

    public void setOnlyshowsumrow(boolean onlyshowsumrow) {
        this.onlyshowsumrow = onlyshowsumrow;
    }

    public boolean isTopsumrow() {
        return topsumrow;
    }

    public void setTopsumrow(boolean topsumrow) {
        this.topsumrow = topsumrow;
    }

    public boolean isShowsumrow() {
        return showsumrow;
    }

    public void setShowsumrow(boolean showsumrow) {
        this.showsumrow = showsumrow;
    }

    public String getSumkeycols() {
        return sumkeycols;
    }

    public void setSumkeycols(String sumkeycols) {
        this.sumkeycols = sumkeycols;
    }

    public Set<String> getSumkeycolSet() {
        return sumkeycolSet;
    }

    public void setSumkeycolSet(Set<String> sumkeycolSet) {
        this.sumkeycolSet = sumkeycolSet;
    }

    public boolean isIsshowsubrow() {
        return isshowsubrow;
    }

    public void setIsshowsubrow(boolean isshowsubrow) {
        this.isshowsubrow = isshowsubrow;
    }

    public Date getStartDate() {
        return startDate;
    }

    @SdkDeprecated
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
    public DynamicObjectCollection getSupplier() {
        return supplier;
    }

    public void setSupplier(DynamicObjectCollection supplier) {
        this.supplier = supplier;
    }

    public String[] getDischargeType() {
        return dischargeType;
    }

    public void setDischargeType(String[] dischargeType) {
        this.dischargeType = dischargeType;
    }

    public boolean Iscontainadjustbill() {
        return iscontainadjustbill;
    }

    public void setIscontainadjustbill(boolean iscontainadjustbill) {
        this.iscontainadjustbill = iscontainadjustbill;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<String> getMgFieldList() {
        return mgFieldList;
    }

    public void setMgFieldList(List<String> mgFieldList) {
        this.mgFieldList = mgFieldList;
    }

    public boolean isIsshowsubrow4MatGroup() {
        return isshowsubrow4MatGroup;
    }

    public void setIsshowsubrow4MatGroup(boolean isshowsubrow4MatGroup) {
        this.isshowsubrow4MatGroup = isshowsubrow4MatGroup;
    }

    public boolean isEndqtyzeronoshow() {
        return endqtyzeronoshow;
    }

    public void setEndqtyzeronoshow(boolean endqtyzeronoshow) {
        this.endqtyzeronoshow = endqtyzeronoshow;
    }

    public boolean isGroupbyperiod() {
        return groupbyperiod;
    }

    public void setGroupbyperiod(boolean groupbyperiod) {
        this.groupbyperiod = groupbyperiod;
    }

    /**
     * Declared after the accessors but initialized with the other fields when an instance is
     * created. It starts empty with capacity 16, and its key and value types match startPeriodId
     * (long) and the int period numbers.
     */
    private Map<Long, Integer> periodNumberMap = new HashMap<>(16);

    public Map<Long, Integer> getPeriodNumberMap() {
        return periodNumberMap;
    }

    /**
     * Replaces the map reference rather than copying entries; passing null makes
     * getPeriodNumberMap() return null.
     */
    public void setPeriodNumberMap(Map<Long, Integer> periodNumberMap) {
        this.periodNumberMap = periodNumberMap;
    }

}
