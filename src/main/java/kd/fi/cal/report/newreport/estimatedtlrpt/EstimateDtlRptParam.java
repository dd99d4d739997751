/*
 * Carries the filter values and display options of the estimate detail report, on top of the
 * common fields of CalBaseRptParam. It is a plain bean: every getter returns the field itself, and
 * every setter stores the value it is given with no checks, defaults or conversions. Some fields
 * describe the same thing, such as a period record, its ID and its number. No method keeps these
 * in step, so the code that fills the parameter must set each of them.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

public class EstimateDtlRptParam extends CalBaseRptParam implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Sets, collections and arrays are stored and returned by reference, so a caller that changes
     * a returned set also changes this parameter.
     */
    private Set<Long> costAccountIdSet;
    private Set<Long> calOrgIdSet;//核算组织
    private DynamicObject startPeriod;//起始会计期间
    /**
     * Primitive fields start at 0 or false, so an ID that was never set reads as 0 rather than
     * null.
     */
    private long startPeriodId;//起始期间ID
    private DynamicObject endPeriod;//截止会计期间
    private long endPeriodId;//结束期间ID
    private Date startDate;
    private Date endDate;
    /**
     * For example, period 7 of year y gives y*100+7. As long as period numbers stay below 100,
     * comparing two such numbers orders the periods in time.
     */
    private int startPeriodNumber;//起始期间所在年*100+期间
    private int endPeriodNumber;//结束期间所在年*100+期间

    private String ownertype;//货主类型
    /**
     * Multi-select filters keep the selected records as DynamicObjectCollection values, while
     * materialTo and materialgroupstandard each hold a single record.
     */
    private DynamicObjectCollection owner;
    private DynamicObjectCollection customer;
    private DynamicObjectCollection supplier;
    private DynamicObjectCollection storageOrg;
    private DynamicObjectCollection warehouse;//仓库
    private DynamicObjectCollection location;//库位
    private DynamicObjectCollection materialFrom;
    private DynamicObject materialTo;
    private DynamicObject materialgroupstandard;
    private DynamicObjectCollection mulmaterialgroup;

    private boolean notShowMaterialGroup;//不显示物料分类列
    /**
     * This holds a set of warehouse-group IDs, unlike warehouse, which holds the selected
     * warehouse records.
     */
    private Set<Long> warehsGroupSet;//仓库分组
    /**
     * Billno and lot each hold one text value rather than a collection of records.
     */
    private String billno;//单据编号
    private DynamicObjectCollection billtype;//单据类型
    private String lot;//批号
    private boolean noShowZeroInOut;//本期入库、本期出库同时为零的不显示
    private String[] dischargeType;
    private boolean iscontainadjustbill;//包含当前暂估单据
    /**
     * This is stored as a bare ID rather than a record, unlike most filters here, and it holds 0
     * until its setter is called.
     */
    private long trackNumberId;

    private String finalGroupFields;//分组字段汇总
    private boolean writeoffqtyzeronoshow;

    public Set<Long> getCostAccountIdSet() {
        return costAccountIdSet;
    }

    public void setCostAccountIdSet(Set<Long> costAccountIdSet) {
        this.costAccountIdSet = costAccountIdSet;
    }

    public Set<Long> getCalOrgIdSet() {
        return calOrgIdSet;
    }

    public void setCalOrgIdSet(Set<Long> calOrgIdSet) {
        this.calOrgIdSet = calOrgIdSet;
    }

    /**
     * Set this together with setStartPeriodId and setStartPeriodNumber. The three describe one
     * period, and nothing here derives one from another.
     */
    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    /**
     * Start and end dates are kept apart from the period fields. No method checks that they match
     * the chosen periods or that the start comes before the end.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }



    /**
     * Returns the year*100+period value that was last set, or 0 if none was set.
     */
    public int getStartPeriodNumber() {
        return startPeriodNumber;
    }

    public void setStartPeriodNumber(int startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public int getEndPeriodNumber() {
        return endPeriodNumber;
    }

    public void setEndPeriodNumber(int endPeriodNumber) {
        this.endPeriodNumber = endPeriodNumber;
    }

    public String getOwnertype() {
        return ownertype;
    }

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

    public DynamicObjectCollection getSupplier() {
        return supplier;
    }

    public void setSupplier(DynamicObjectCollection supplier) {
        this.supplier = supplier;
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

    public void setWarehsGroupSet(Set<Long> warehsGroupSet) {
        this.warehsGroupSet = warehsGroupSet;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public DynamicObjectCollection getBilltype() {
        return billtype;
    }

    public void setBilltype(DynamicObjectCollection billtype) {
        this.billtype = billtype;
    }

    public boolean isNoShowZeroInOut() {
        return noShowZeroInOut;
    }

    public void setNoShowZeroInOut(boolean noShowZeroInOut) {
        this.noShowZeroInOut = noShowZeroInOut;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public String getFinalGroupFields() {
        return finalGroupFields;
    }

    public void setFinalGroupFields(String finalGroupFields) {
        this.finalGroupFields = finalGroupFields;
    }

    /**
     * Returns the array itself, so writing into it changes the parameter.
     */
    public String[] getDischargeType() {
        return dischargeType;
    }

    public void setDischargeType(String[] dischargeType) {
        this.dischargeType = dischargeType;
    }

    /**
     * Unlike the other boolean getters, this one has the same name as its field, with no is or get
     * prefix, so callers must use this exact name.
     */
    public boolean iscontainadjustbill() {
        return iscontainadjustbill;
    }

    public void setIscontainadjustbill(boolean iscontainadjustbill) {
        this.iscontainadjustbill = iscontainadjustbill;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Returns 0 when no track number ID was set.
     */
    public long getTrackNumberId() {
        return trackNumberId;
    }

    public void setTrackNumberId(long trackNumberId) {
        this.trackNumberId = trackNumberId;
    }

    public boolean isWriteoffqtyzeronoshow() {
        return writeoffqtyzeronoshow;
    }

    public void setWriteoffqtyzeronoshow(boolean writeoffqtyzeronoshow) {
        this.writeoffqtyzeronoshow = writeoffqtyzeronoshow;
    }
}
