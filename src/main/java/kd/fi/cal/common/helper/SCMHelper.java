/*
 * Collects the storage locations of the given warehouses in one query, ordered by id and kept in
 * that order by the LinkedHashSet.
 */
package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链基础资料
 */
public class SCMHelper {

    /**
     * 仓库下的全部仓位（bd_location.warehouse）
     */
    public static Set<Long> getAllLocationIDs(Object[] warehouseIds) {
        Set<Long> locationIds = new LinkedHashSet<>(16);
        for (DynamicObject location : QueryServiceHelper.query("bd_location", "id",
            new QFilter[] {new QFilter("warehouse", "in", warehouseIds)}, "id asc")) {
            locationIds.add(location.getLong("id"));
        }
        return locationIds;
    }
}
