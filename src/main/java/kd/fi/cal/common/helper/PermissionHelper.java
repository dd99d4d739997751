/*
 * Wraps the platform permission service for the cal application. Both public methods fetch the
 * organisations the user may use for a form and permission item, then return either the list or a
 * membership test.
 */
package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 核算应用的组织权限
 */
public class PermissionHelper {

    /**
     * 用户在该表单、权限项下有权限的组织；有全部组织权限时为 null（不限组织）
     */
    public static List<Long> getUserPermOrgs(Long userId, String entityNumber, String permItemId) {
        HasPermOrgResult result = getPermOrgs(userId, entityNumber, permItemId);
        // Callers must read null as all organisations, not as none.
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }

    /**
     * 用户在该表单、权限项下是否有该组织的权限
     */
    public static boolean orgPermVerify(Long userId, String entityNumber, String permItemId, Long orgId) {
        HasPermOrgResult result = getPermOrgs(userId, entityNumber, permItemId);
        // All-organisation permission short-circuits the list lookup.
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId);
    }

    private static HasPermOrgResult getPermOrgs(Long userId, String entityNumber, String permItemId) {
        // The application id is looked up by the number cal on each call.
        String appId = AppMetadataCache.getAppInfo("cal").getId();
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId);
    }
}
