/*
 * Finds the owners in scope of a cost account's accounting system with two queries. The first
 * reads the account's calsystem and the second reads the owner column of that system's entries.
 * Owner ids of 0 are skipped, and the LinkedHashSet keeps first-seen order while collapsing
 * duplicates across entries.
 */
package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算体系（cal_bd_accountingsys）：成本账簿的 calsystem，分录 entry 的 owner 为记账范围内的货主
 */
public class AccountingSysHelper {

    /**
     * 成本账簿核算体系记账范围内的货主；账簿没有核算体系时为空数组
     */
    public static Long[] getOwners(Long costAccountId) {
        Set<Long> owners = new LinkedHashSet<>(16);
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calsystem",
            new QFilter[] {new QFilter("id", "=", costAccountId)});
        if (costAccount != null && costAccount.getLong("calsystem") != 0L) {
            for (DynamicObject row : QueryServiceHelper.query("cal_bd_accountingsys", "entry.owner as owner",
                new QFilter[] {new QFilter("id", "=", costAccount.getLong("calsystem"))})) {
                if (row.getLong("owner") != 0L) {
                    owners.add(row.getLong("owner"));
                }
            }
        }
        // An unknown account, or one without calsystem, gives a zero-length array, never null.
        return owners.toArray(new Long[0]);
    }
}
