/*
 * Expands the selected profit centre groups into the ids of the profit centres assigned to them,
 * using one query on bd_profitcenter.
 */
package kd.fi.cal.common.helper.profitcenter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心
 */
public class ProfitCenterCommomHelper {

    /**
     * 利润中心分组下的利润中心；isMulBasedata 为 true 时分组是多选基础资料行（fbasedataid）。
     * 未选分组时返回空集合。
     */
    public static Set<Long> getProfitcenterByProfitcenterGroup(DynamicObjectCollection groups, boolean isMulBasedata) {
        Set<Long> profitCenterIds = new HashSet<>(16);
        if (groups == null || groups.isEmpty()) {
            return profitCenterIds;
        }
        Set<Object> groupIds = new HashSet<>(16);
        for (DynamicObject group : groups) {
            // isMulBasedata decides whether the group is read from fbasedataid; null entries are
            // skipped.
            DynamicObject info = isMulBasedata ? group.getDynamicObject("fbasedataid") : group;
            if (info != null) {
                groupIds.add(info.getPkValue());
            }
        }
        // Only profit centres whose group field is one of the selected groups are matched.
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_profitcenter", "id",
                new QFilter[] {new QFilter("group", "in", groupIds)});
        for (DynamicObject row : rows) {
            profitCenterIds.add(row.getLong("id"));
        }
        return profitCenterIds;
    }
}
