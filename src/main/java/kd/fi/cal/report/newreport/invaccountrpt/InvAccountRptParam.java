/*
 * Serializable holder for the inventory reconciliation report options, which InvAccountRptHelper
 * and the transforms read.
 */
package kd.fi.cal.report.newreport.invaccountrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * 存货账存对账表参数
 */
public class InvAccountRptParam implements Serializable {

	private static final long serialVersionUID = 1L;

	// 成本账簿
	private Long costaccount;
	// 期间编号（年*100+期）
	private int periodnumber;
	// 期间开始、结束日期
	private Date startdate;
	/**
	 * The end date is inclusive of the whole day. The filters add one day to it and use "<".
	 */
	private Date enddate;
	// 库存组织
	private Set<Long> storageorgs;
	// 物料
	private Set<Long> materials;
	// 只查期初
	private boolean isinit;
	// 按单据明细查看
	private boolean showdetail;

	/**
	 * A null cost account adds no cost account condition to the record or balance filters.
	 */
	public Long getCostaccount() {
		return costaccount;
	}

	public void setCostaccount(Long costaccount) {
		this.costaccount = costaccount;
	}

	/**
	 * This is the year*100+period number compared with a balance row's period and endperiod. A
	 * value of 0 makes the record filter throw.
	 */
	public int getPeriodnumber() {
		return periodnumber;
	}

	public void setPeriodnumber(int periodnumber) {
		this.periodnumber = periodnumber;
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

	/**
	 * Null or empty means every organization, because the helper adds no "in" condition for it.
	 */
	public Set<Long> getStorageorgs() {
		return storageorgs;
	}

	public void setStorageorgs(Set<Long> storageorgs) {
		this.storageorgs = storageorgs;
	}

	public Set<Long> getMaterials() {
		return materials;
	}

	public void setMaterials(Set<Long> materials) {
		this.materials = materials;
	}

	/**
	 * When true, the in, out and end quantity columns are hidden.
	 */
	public boolean isIsinit() {
		return isinit;
	}

	public void setIsinit(boolean isinit) {
		this.isinit = isinit;
	}

	/**
	 * When true, the begin and end quantity columns are hidden, and the source bill columns join
	 * the grouping and sort keys.
	 */
	public boolean isShowdetail() {
		return showdetail;
	}

	public void setShowdetail(boolean showdetail) {
		this.showdetail = showdetail;
	}
}
