/*
 * Holds the stock age detail report's parameters as a serializable bean built on CalBaseRptParam.
 * Each field has a plain getter and setter with no validation, which stores or returns the given
 * reference as is. A caller that changes a returned collection therefore changes this object.
 * StockAgeDetailBplatReportUtil.buildCommonFilter reads the cal org, cost account, material id,
 * owner type, owner, storage org, warehouse, location and track number fields to build the shared
 * query filter. The other fields carry dates, display switches, age settings and totals.
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * @Description 账龄报表参数
 */
public class StockAgeDetailReportBplatParam extends CalBaseRptParam implements Serializable {

    /**
     * An explicit version id keeps Java serialization from computing one from the class shape, so
     * adding fields does not by itself make older serialized objects unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Cal org ids, matched with an in condition on calorg by the filter builder. This starts null,
     * unlike mulCategoryIdSet and showKeyColsSet.
     */
    private Set<Long> calOrgIdSet;

    /**
     * Cost account ids, matched with an in condition on costaccount. This is also null until set.
     */
    private Set<Long> costaccountIdSet;

    private Date mulstartdate;

    private Date mulenddate;

	/**
	 * Compared by equality on the entry owner type; null or empty means no owner type condition is
	 * added.
	 */
	private String ownertype;

	/**
	 * Each row references an owner through fbasedataid; null or an empty collection adds no owner
	 * condition.
	 */
	private DynamicObjectCollection owner;

    /**
     * Rows reference storage orgs through fbasedataid. For cost records they are matched on the
     * header field storageorgunit, not on an entry field.
     */
    private DynamicObjectCollection storageOrg;

    /**
     * Warehouse rows reference warehouses through fbasedataid; null or empty skips the warehouse
     * condition.
     */
    private DynamicObjectCollection warehouse;

    /**
     * Location rows follow the same fbasedataid pattern; null or empty skips the location
     * condition.
     */
    private DynamicObjectCollection location;

    private DynamicObject materialgroupstandard;

    private DynamicObjectCollection mulmaterialgroup;

    /**
     * Starts as an empty set with capacity 16, so getMulCategoryIdSet returns a non-null set
     * unless the setter is given null.
     */
    private Set<Long> mulCategoryIdSet = new HashSet<>(16);

    /**
     * materialFrom is a collection, while materialTo is a single DynamicObject.
     */
    private DynamicObjectCollection materialFrom;

    private DynamicObject materialTo;

    /**
     * Track number rows reference their values through fbasedataid; null or empty adds no track
     * number condition.
     */
    private DynamicObjectCollection multracknumber;

    private Date intervalStartDate;
    /**
     * 过滤的物料
     */
    private Long materialId;
    /**
     * 不统计
     */
    private String nostatistical;

    /**
     * 显示的列
     */
    private Set<String> showKeyColsSet = new HashSet<>(16);

    /**
     * 显示账龄组
     */
    private boolean showAgeGroup;

    /**
     * 回溯天数
     */
    private int retrospectDays;

    /**
     * 不显示期末数量金额为0的行
     */
    private boolean noShowZero;

    private FilterCondition condition;

    /**
     * A BigDecimal that stays null until set; nothing here gives it a default or a range.
     */
    private BigDecimal rangeAmountPrice;

    /**
     * 账龄天数
     */
    private String agedays;
    /**
     * 账龄组
     */
    private String agegroup;
    /**
     * 期初数量、金额不能为0
     */
    private String noStatisticalFilter;
    /**
     * 交易日期结束
     */
    private Date transEndDate;
    /**
     * 交易日期开始
     */
    private Date transIntervalStartDate;
    /**
     * 只显示合计行
     */
    private boolean onlyShowSumRow;
    /**
     * 据物料分类
     */
    private boolean materialClassSum;

    /**
     * 金额合计
     */
    private BigDecimal totalAmount;
    /**
     * 数量合计
     */
    private BigDecimal totalqty;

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

	public DynamicObjectCollection getStorageOrg() {
        return storageOrg;
    }

    public void setStorageOrg(DynamicObjectCollection storageOrg) {
        this.storageOrg = storageOrg;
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

    public Date getIntervalStartDate() {
        return intervalStartDate;
    }

    public void setIntervalStartDate(Date intervalStartDate) {
        this.intervalStartDate = intervalStartDate;
    }

    public DynamicObjectCollection getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(DynamicObjectCollection warehouse) {
        this.warehouse = warehouse;
    }

	public String getNostatistical() {
		return nostatistical;
	}

	public void setNostatistical(String nostatistical) {
		this.nostatistical = nostatistical;
	}

	/**
	 * Returns the live set, so adding to it changes the columns held by this object.
	 */
	public Set<String> getShowKeyColsSet() {
		return showKeyColsSet;
	}

	/**
	 * Replaces the initial empty set; passing null makes getShowKeyColsSet return null afterwards.
	 */
	public void setShowKeyColsSet(Set<String> showKeyColsSet) {
		this.showKeyColsSet = showKeyColsSet;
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

	public DynamicObjectCollection getMultracknumber() {
		return multracknumber;
	}

	public void setMultracknumber(DynamicObjectCollection multracknumber) {
		this.multracknumber = multracknumber;
	}

	public Set<Long> getMulCategoryIdSet() {
		return mulCategoryIdSet;
	}

	public void setMulCategoryIdSet(Set<Long> mulCategoryIdSet) {
		this.mulCategoryIdSet = mulCategoryIdSet;
	}

	/**
	 * Primitive boolean, so it is false until set.
	 */
	public boolean isShowAgeGroup() {
		return showAgeGroup;
	}

	public void setShowAgeGroup(boolean showAgeGroup) {
		this.showAgeGroup = showAgeGroup;
	}

	/**
	 * Primitive int, so it defaults to 0. The setter accepts any int, negative values included.
	 */
	public int getRetrospectDays() {
		return retrospectDays;
	}

	public void setRetrospectDays(int retrospectDays) {
		this.retrospectDays = retrospectDays;
	}

	/**
	 * This is false by default, so zero rows are kept unless a caller sets it.
	 */
	public boolean isNoShowZero() {
		return noShowZero;
	}

	public void setNoShowZero(boolean noShowZero) {
		this.noShowZero = noShowZero;
	}

	public Set<Long> getCostaccountIdSet() {
		return costaccountIdSet;
	}

	public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
		this.costaccountIdSet = costaccountIdSet;
	}

	public Set<Long> getCalOrgIdSet() {
		return calOrgIdSet;
	}

	public void setCalOrgIdSet(Set<Long> calOrgIdSet) {
		this.calOrgIdSet = calOrgIdSet;
	}

	public Date getMulenddate() {
		return mulenddate;
	}

	public void setMulenddate(Date mulenddate) {
		this.mulenddate = mulenddate;
	}

	public Date getMulstartdate() {
		return mulstartdate;
	}

	public void setMulstartdate(Date mulstartdate) {
		this.mulstartdate = mulstartdate;
	}

	public FilterCondition getCondition() {
		return condition;
	}

	public void setCondition(FilterCondition condition) {
		this.condition = condition;
	}

	public Long getMaterialId() {
		return materialId;
	}

	/**
	 * Passing null removes the material condition from buildCommonFilter, while a value limits it
	 * to that one material.
	 */
	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	public BigDecimal getRangeAmountPrice() {
		return rangeAmountPrice;
	}

	public void setRangeAmountPrice(BigDecimal rangeAmountPrice) {
		this.rangeAmountPrice = rangeAmountPrice;
	}

	public String getAgedays() {
		return agedays;
	}

	public void setAgedays(String agedays) {
		this.agedays = agedays;
	}

	public String getAgegroup() {
		return agegroup;
	}

	public void setAgegroup(String agegroup) {
		this.agegroup = agegroup;
	}

	public String getNoStatisticalFilter() {
		return noStatisticalFilter;
	}

	public void setNoStatisticalFilter(String noStatisticalFilter) {
		this.noStatisticalFilter = noStatisticalFilter;
	}

	public Date getTransEndDate() {
		return transEndDate;
	}

	public void setTransEndDate(Date transEndDate) {
		this.transEndDate = transEndDate;
	}

	public Date getTransIntervalStartDate() {
		return transIntervalStartDate;
	}

	public void setTransIntervalStartDate(Date transIntervalStartDate) {
		this.transIntervalStartDate = transIntervalStartDate;
	}

	/**
	 * Primitive boolean, so it is false until set.
	 */
	public boolean isOnlyShowSumRow() {
		return onlyShowSumRow;
	}

	public void setOnlyShowSumRow(boolean onlyShowSumRow) {
		this.onlyShowSumRow = onlyShowSumRow;
	}

	public boolean isMaterialClassSum() {
		return materialClassSum;
	}

	public void setMaterialClassSum(boolean materialClassSum) {
		this.materialClassSum = materialClassSum;
	}

	/**
	 * The amount total is only stored here. It is null until set, and nothing here sums into it,
	 * so the value is whatever the caller computed.
	 */
	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	public BigDecimal getTotalqty() {
		return totalqty;
	}

	/**
	 * Overwrites any earlier quantity total rather than adding to it.
	 */
	public void setTotalqty(BigDecimal totalqty) {
		this.totalqty = totalqty;
	}

}
