/*
 * Resolves the organisation links of costing: the calculation organisation a login organisation
 * maps to, that organisation's cost accounts, and the storage organisations whose bos_org.calorg
 * points at it. Every method queries on each call. getCalOrgByUserOrg also checks the user's
 * permission through PermissionHelper before it returns an organisation.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织：核算组织（成本账簿的 calorg）、其库存组织（bos_org.calorg 指向它的组织）与成本账簿
 */
public class OrgHelper {

    private static final String COSTACCOUNT_ENTITY = "cal_bd_costaccount";

    /**
     * 用户登录组织对应的核算组织：登录组织本身是核算组织时取它，否则取登录组织所属的核算组织（bos_org.calorg）；
     * 用户无该核算组织权限或找不到时返回 0
     */
    public static Long getCalOrgByUserOrg(Long userId, Long userOrgId, String entityNumber) {
        if (userOrgId == null || userOrgId.longValue() == 0L) {
            return 0L;
        }
        Long calOrgId = 0L;
        // An organisation counts as a calculation organisation when any cost account names it as
        // calorg.
        if (QueryServiceHelper.exists(COSTACCOUNT_ENTITY, new QFilter[] {new QFilter("calorg", "=", userOrgId)})) {
            calOrgId = userOrgId;
        } else {
            // Otherwise the calorg link on bos_org is used; a missing organisation row leaves 0.
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "calorg",
                new QFilter[] {new QFilter("id", "=", userOrgId)});
            if (org != null) {
                calOrgId = org.getLong("calorg");
            }
        }
        // The permission check runs only for a found organisation. Example: login org 100 has no
        // cost account, its bos_org.calorg is 200, and the user holds permission on 200, so 200 is
        // returned.
        if (calOrgId != 0L && !PermissionHelper.orgPermVerify(userId, entityNumber, "47150e89000000ac", calOrgId)) {
            return 0L;
        }
        return calOrgId;
    }

    /**
     * 核算组织的主账簿（ismainaccount），没有主账簿时取编码最小的账簿；没有账簿时返回 null
     */
    public static DynamicObject getCostAccountByCalOrg(Long calOrgId) {
        DynamicObjectCollection costAccounts = QueryServiceHelper.query(COSTACCOUNT_ENTITY, "id,number,ismainaccount",
            new QFilter[] {new QFilter("calorg", "=", calOrgId)}, "number asc");
        for (DynamicObject costAccount : costAccounts) {
            if (costAccount.getBoolean("ismainaccount")) {
                return costAccount;
            }
        }
        return costAccounts.isEmpty() ? null : costAccounts.get(0);
    }

    /**
     * 核算组织的全部成本账簿
     */
    public static Set<Long> getCostAccountIdsByCalOrg(Set<Long> calOrgIds) {
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject costAccount : QueryServiceHelper.query(COSTACCOUNT_ENTITY, "id",
            new QFilter[] {new QFilter("calorg", "in", calOrgIds)})) {
            costAccountIds.add(costAccount.getLong("id"));
        }
        return costAccountIds;
    }

    /**
     * 核算组织核算的库存组织：bos_org 中 calorg 为该核算组织的组织
     */
    public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgId) {
        List<Long> storageOrgIds = new ArrayList<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
            new QFilter[] {new QFilter("calorg", "=", calOrgId)}, "id asc")) {
            storageOrgIds.add(org.getLong("id"));
        }
        return storageOrgIds;
    }
}
