// Stand-in for the platform's permission service: the one signed-in user holds every permission in every organisation of the store (stubs/, not the real platform).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private static List<Long> permOrgs;

    // stub-internal: the organisations the user may see (null: every organisation)
    public static void setPermOrgs(List<Long> orgIds) {
        permOrgs = orgIds;
    }

    // All organisations (bos_org) of the store, by id, or only those set with setPermOrgs.
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        if (permOrgs != null) {
            return new HasPermOrgResult(false, new ArrayList<>(permOrgs));
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null, "id asc")) {
            orgIds.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, orgIds);
    }
}
