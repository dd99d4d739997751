/*
 * Looks up cost-account periods. getSysCtrlEntity reads the start and current period ids of an
 * account from the control entity entry and loads them as full bd_period objects. Every other
 * public method except getPeriodByDate builds on it. The batch getters call it once per account,
 * so each account costs up to three queries. getCostAccountNextPeriodQf turns the control data
 * into a filter over selectable periods.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算期间：成本账簿的启用期间、当前期间（cal_sysctrlentity 分录）与会计期间（bd_period）
 */
public class PeriodHelper {

    private static final String SYSCTRL_ENTITY = "cal_sysctrlentity";

    private static final String PERIOD_ENTITY = "bd_period";

    /**
     * 成本账簿的启用控制：costaccount、startperiod（启用期间）、currentperiod（当前期间，未结过账时为启用期间），
     * 期间为完整的 bd_period；账簿未启用时返回 null
     */
    public static DynamicObject getSysCtrlEntity(long costAccountId) {
        // queryOne takes one matching entry; the ids are read through flat aliases.
        DynamicObject row = QueryServiceHelper.queryOne(SYSCTRL_ENTITY,
            "entry.costaccount.id as costaccount,entry.startperiod.id as startperiod,entry.currentperiod.id as currentperiod",
            new QFilter[] {new QFilter("entry.costaccount.id", "=", costAccountId)});
        // No entry, or no start period, means the account has not been started.
        if (row == null || row.getLong("startperiod") == 0L) {
            return null;
        }
        DynamicObject startPeriod = getPeriod(row.getLong("startperiod"));
        // A current period of 0 falls back to the start period, so both keys are always set on a
        // returned object.
        DynamicObject currentPeriod = row.getLong("currentperiod") == 0L ? startPeriod : getPeriod(row.getLong("currentperiod"));
        // A bare DynamicObject carries the three values to callers under the keys they read.
        DynamicObject ctrl = new DynamicObject();
        ctrl.set("costaccount", costAccountId);
        ctrl.set("startperiod", startPeriod);
        ctrl.set("currentperiod", currentPeriod);
        return ctrl;
    }

    /**
     * 成本账簿当前期间
     */
    public static DynamicObject getCurrentPeriod(long costAccountId) {
        DynamicObject ctrl = getSysCtrlEntity(costAccountId);
        return ctrl == null ? null : ctrl.getDynamicObject("currentperiod");
    }

    /**
     * 成本账簿 -> 当前期间，未启用的账簿不在其中
     */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        return getPeriods(costAccountIds, "currentperiod");
    }

    /**
     * 成本账簿 -> 启用期间，未启用的账簿不在其中
     */
    public static Map<Long, DynamicObject> getStartPeriods(Set<Long> costAccountIds) {
        return getPeriods(costAccountIds, "startperiod");
    }

    /**
     * 日期所在的期间：成本账簿核算政策的期间类型下、非调整期，开始日期 <= date <= 结束日期
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        // The period type comes from the account's calculation policy.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype",
            new QFilter[] {new QFilter("id", "=", costAccountId)});
        // An unknown account or a null date gives null.
        if (costAccount == null || date == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", costAccount.getLong("calpolicy.periodtype"));
        // Adjustment periods are excluded, and both date bounds are inclusive.
        filter.and("isadjustperiod", "=", false);
        filter.and("begindate", "<=", date);
        filter.and("enddate", ">=", date);
        return BusinessDataServiceHelper.loadSingle(PERIOD_ENTITY, null, new QFilter[] {filter});
    }

    /**
     * 成本账簿可选的期间：账簿期间类型下的非调整期，从启用期间到当前期间的下一期间；账簿未启用时返回 null
     */
    public static QFilter getCostAccountNextPeriodQf(DynamicObject costAccount) {
        if (costAccount == null) {
            return null;
        }
        DynamicObject ctrl = getSysCtrlEntity(costAccount.getLong("id"));
        if (ctrl == null) {
            return null;
        }
        DynamicObject startPeriod = ctrl.getDynamicObject("startperiod");
        DynamicObject currentPeriod = ctrl.getDynamicObject("currentperiod");
        // Here the period type is taken from the start period, not from the account policy as in
        // getPeriodByDate.
        QFilter typeFilter = new QFilter("periodtype", "=", startPeriod.getLong("periodtype"));
        typeFilter.and("isadjustperiod", "=", false);
        // typeFilter is copied so the next-period condition stays out of the returned filter; only
        // the first period beginning after the current period's end is fetched.
        DynamicObjectCollection next = QueryServiceHelper.query(PERIOD_ENTITY, "id,begindate",
            new QFilter[] {typeFilter.copy().and("begindate", ">", currentPeriod.getDate("enddate"))}, "begindate asc", 1);
        // Without a later period the range stops at the current period. Example: start is January,
        // current is March, and April exists, so begin dates from January 1 to April 1 are
        // allowed.
        Date lastBegin = next.isEmpty() ? currentPeriod.getDate("begindate") : next.get(0).getDate("begindate");
        // This adds to typeFilter itself and returns it.
        return typeFilter.and("begindate", ">=", startPeriod.getDate("begindate")).and("begindate", "<=", lastBegin);
    }

    private static Map<Long, DynamicObject> getPeriods(Set<Long> costAccountIds, String periodKey) {
        Map<Long, DynamicObject> periods = new HashMap<>(16);
        // A null set gives an empty map.
        if (costAccountIds == null) {
            return periods;
        }
        for (Long costAccountId : costAccountIds) {
            DynamicObject ctrl = getSysCtrlEntity(costAccountId);
            // Accounts that are not started are left out rather than mapped to null.
            if (ctrl != null && ctrl.getDynamicObject(periodKey) != null) {
                periods.put(costAccountId, ctrl.getDynamicObject(periodKey));
            }
        }
        return periods;
    }

    private static DynamicObject getPeriod(long periodId) {
        // Loads the full period object by its id.
        return BusinessDataServiceHelper.loadSingle(periodId, PERIOD_ENTITY);
    }
}
