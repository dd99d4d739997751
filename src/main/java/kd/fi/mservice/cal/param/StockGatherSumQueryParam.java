/*
 * Holds the options of one summary-report query as a serializable bean. An org id, a cost account
 * id and a period id pick the data. Two string sets name the shown and subtotal dimensions, and
 * boolean and string switches decide which rows appear and how totals are laid out. Every field is
 * only stored and returned by its plain getter and setter, with nothing checked or derived, so a
 * caller must set whatever the reading service needs before handing the object on.
 */
package kd.fi.mservice.cal.param;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 存货收发存汇总表查询服务参数
 */
public class StockGatherSumQueryParam implements Serializable {

    /**
     * Kept at 1 so a serialized instance still deserializes into this class as long as the field
     * layout stays compatible; changing it makes earlier serialized forms unreadable.
     */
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
    /** 期间 */
    private Long periodId;
    /** 按分项结转明细查看 */
    private boolean showdetail;
    /** 不参与汇总的业务类型 */
    private Set<Long> mulnosumbiztypeIdSet = new HashSet<>();
    /** 不参与汇总范围 */
    private String mulnojoinsumrange;
    /** 按期间分组 */
    private boolean groupByPeriod;
    /** 不显示无发生额 */
    private boolean noShowZeroInOut;
    /** 显示全零行 */
    private boolean showAllZero;
    /** 仅显示合计行 */
    private boolean onlyShowSumRow;
    /** 合计行置顶 */
    private boolean topSumRow;
    /** 显示总计 */
    private boolean showtotalflag;
    /** 期初有结存无收发 */
    private boolean mulbeginconoutnoindata;
    /** 数量显示条件 */
    private String qtyShowCondition;
    /** 金额显示条件 */
    private String amountShowCondition;

    /**
     * The id fields are boxed Longs and stay null until set, so a caller unboxing one without a
     * check gets a NullPointerException.
     */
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

    /**
     * Has no initial value, unlike the excluded business-type set, so this returns null until set;
     * otherwise it returns the very set the setter stored, and changes made through either
     * reference show in both.
     */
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

    /**
     * Primitive booleans start as false, so every display switch is off on a fresh instance until
     * its setter turns it on.
     */
    public boolean isNoShowZero() {
        return noShowZero;
    }

    public void setNoShowZero(boolean noShowZero) {
        this.noShowZero = noShowZero;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public boolean isShowdetail() {
        return showdetail;
    }

    public void setShowdetail(boolean showdetail) {
        this.showdetail = showdetail;
    }

    /**
     * Starts as an empty HashSet, so a fresh instance can be iterated without a null check; the
     * field itself is returned, so adding to the result changes this parameter.
     */
    public Set<Long> getMulnosumbiztypeIdSet() {
        return mulnosumbiztypeIdSet;
    }

    /**
     * Replaces the whole set, null included, which removes the empty default that readers of the
     * getter could otherwise rely on.
     */
    public void setMulnosumbiztypeIdSet(Set<Long> mulnosumbiztypeIdSet) {
        this.mulnosumbiztypeIdSet = mulnosumbiztypeIdSet;
    }

    /**
     * The range and the two show-condition fields are free strings; nothing here limits their
     * values, so their meaning is set entirely by the code that reads them.
     */
    public String getMulnojoinsumrange() {
        return mulnojoinsumrange;
    }

    public void setMulnojoinsumrange(String mulnojoinsumrange) {
        this.mulnojoinsumrange = mulnojoinsumrange;
    }

    public boolean isGroupByPeriod() {
        return groupByPeriod;
    }

    public void setGroupByPeriod(boolean groupByPeriod) {
        this.groupByPeriod = groupByPeriod;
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

    public boolean isShowtotalflag() {
        return showtotalflag;
    }

    public void setShowtotalflag(boolean showtotalflag) {
        this.showtotalflag = showtotalflag;
    }

    public boolean isMulbeginconoutnoindata() {
        return mulbeginconoutnoindata;
    }

    public void setMulbeginconoutnoindata(boolean mulbeginconoutnoindata) {
        this.mulbeginconoutnoindata = mulbeginconoutnoindata;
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
}
