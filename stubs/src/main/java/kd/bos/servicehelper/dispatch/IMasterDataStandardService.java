// Stand-in for the platform's master-data standard service: group standards and groups of a base data entity (bd_material: bd_materialgroupstandard, bd_materialgroup) usable by organisations, from the store (stubs/, not the real platform).
package kd.bos.servicehelper.dispatch;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IMasterDataStandardService {

    // Standards usable by the organisation: standards created by it or by no organisation, and the
    // standards of the groups usable by it.
    public Set<Long> getGroupStandard(String entityNumber, Object orgId, Boolean includeGroups) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject standard : QueryServiceHelper.query(entityNumber + "groupstandard", "id",
                new QFilter[] {orgFilter(orgId)}, "id asc")) {
            ids.add(standard.getLong("id"));
        }
        if (Boolean.TRUE.equals(includeGroups)) {
            for (DynamicObject group : QueryServiceHelper.query(entityNumber + "group", "standard",
                    new QFilter[] {orgFilter(orgId)}, "id asc")) {
                if (group.getLong("standard") != 0L) {
                    ids.add(group.getLong("standard"));
                }
            }
        }
        return ids;
    }

    // The groups of the standard usable by the organisations (all groups of it when none is given),
    // as an id filter on the group entity.
    public QFilter getGroupByOrgs(String entityNumber, List<Long> orgIds, Long standardId, Boolean includeChildOrgs) {
        QFilter filter = new QFilter("standard", "=", standardId);
        if (orgIds != null && !orgIds.isEmpty()) {
            filter.and(orgFilter(orgIds));
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject group : QueryServiceHelper.query(entityNumber + "group", "id", new QFilter[] {filter}, "id asc")) {
            ids.add(group.getLong("id"));
        }
        return new QFilter("id", "in", ids);
    }

    private static QFilter orgFilter(Object orgIds) {
        return new QFilter("createorg", "is null", null).or(new QFilter("createorg", "in", orgIds));
    }
}
