/*
 * Mutable, serializable parameter bean for the stock age query service. Setters store references
 * as given, so the sets and the array stay shared with the caller. Unset booleans read false,
 * retrospectDays reads 0, and object fields read null.
 */
package kd.fi.mservice.cal.param;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * 存货账龄分析表查询服务参数
 */
public class StockAgeReportQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 核算组织 */
    private Long calorgId;
    /** 成本账簿 */
    private Long costaccountId;
    /** 显示维度 */
    private Set<String> showkeycols;
    /** 小计维度 */
    private Set<String> sumkeycols;
    /** 不显示零值 */
    private boolean noShowZero;
    /** 截止日期 */
    private Date endDate;
    /** 账龄分组间隔天数，最后一组为空组 */
    private String[] intervalDays;
    /** 不参与统计的单据：单据类型[:业务类型][:库存事务]，逗号分隔 */
    private String nostatistical;
    /** 物料 */
    private Set<Long> materialIdSet;
    /** 按账龄分组显示 */
    private boolean showAgeGroup;
    /** 账龄追溯范围（天） */
    private int retrospectDays;

    public Long getCalorgId() {
        return calorgId;
    }

    public void setCalorgId(Long calorgId) {
        this.calorgId = calorgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Set<String> getShowkeycols() {
        return showkeycols;
    }

    public void setShowkeycols(Set<String> showkeycols) {
        this.showkeycols = showkeycols;
    }

    public Set<String> getSumkeycols() {
        return sumkeycols;
    }

    public void setSumkeycols(Set<String> sumkeycols) {
        this.sumkeycols = sumkeycols;
    }

    public boolean isNoShowZero() {
        return noShowZero;
    }

    public void setNoShowZero(boolean noShowZero) {
        this.noShowZero = noShowZero;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns the stored array itself, not a copy, so the caller's changes show up in this
     * parameter.
     */
    public String[] getIntervalDays() {
        return intervalDays;
    }

    /**
     * Keeps the caller's array without copying it.
     */
    public void setIntervalDays(String[] intervalDays) {
        this.intervalDays = intervalDays;
    }

    public String getNostatistical() {
        return nostatistical;
    }

    public void setNostatistical(String nostatistical) {
        this.nostatistical = nostatistical;
    }

    /**
     * Returns the stored set, which may be null when it was never set.
     */
    public Set<Long> getMaterialIdSet() {
        return materialIdSet;
    }

    public void setMaterialIdSet(Set<Long> materialIdSet) {
        this.materialIdSet = materialIdSet;
    }

    public boolean isShowAgeGroup() {
        return showAgeGroup;
    }

    public void setShowAgeGroup(boolean showAgeGroup) {
        this.showAgeGroup = showAgeGroup;
    }

    public int getRetrospectDays() {
        return retrospectDays;
    }

    public void setRetrospectDays(int retrospectDays) {
        this.retrospectDays = retrospectDays;
    }
}
