// Stand-in for the platform's permission service: the one signed-in user holds every permission in every organisation of the store (stubs/, not the real platform).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    // All organisations (bos_org) of the store, by id.
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null, "id asc")) {
            orgIds.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, orgIds);
    }
}
