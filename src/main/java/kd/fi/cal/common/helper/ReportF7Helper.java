/*
 * Limits the warehouse picker of report filters to warehouses created by the chosen storage
 * organisations. When none are chosen, it uses every storage organisation of the calculation
 * organisation, found through OrgHelper.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表过滤界面的 F7 范围
 */
public class ReportF7Helper {

    /**
     * 仓库 F7 可选的仓库：所选库存组织（未选时为核算组织的全部库存组织）创建的仓库（bd_warehouse.createorg）
     */
    public static Set<Object> beforeF7Warehouse(DynamicObjectCollection storageOrgs, DynamicObject calOrg) {
        Set<Object> orgIds = new HashSet<>(16);
        if (storageOrgs != null && !storageOrgs.isEmpty()) {
            for (DynamicObject storageOrg : storageOrgs) {
                // Rows are multi-select entries, so the organisation is under fbasedataid.
                orgIds.add(storageOrg.getDynamicObject("fbasedataid").getPkValue());
            }
        } else if (calOrg != null) {
            orgIds.addAll(OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id")));
        }
        Set<Object> warehouseIds = new HashSet<>(16);
        // With no organisation the query is skipped and the set stays empty.
        if (orgIds.isEmpty()) {
            return warehouseIds;
        }
        for (DynamicObject warehouse : QueryServiceHelper.query("bd_warehouse", "id",
            new QFilter[] {new QFilter("createorg", "in", orgIds)})) {
            warehouseIds.add(warehouse.getLong("id"));
        }
        return warehouseIds;
    }
}
