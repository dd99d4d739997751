package kd.fi.cal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 核算报表工具类
 */
public class ReportUtil {

    /**
     * 物料分组过滤：按分组长编码匹配所选分组，onlySelf 为 false 时包含其下级分组。
     * 分组可以是多选基础资料行（fbasedataid）或分组本身。
     */
    public static QFilter getGroupFilter(DynamicObjectCollection groups, boolean onlySelf, String longNumberField) {
        QFilter filter = null;
        for (DynamicObject row : groups) {
            DynamicObject group = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
            if (group == null) {
                continue;
            }
            String longNumber = group.getString("longnumber");
            QFilter groupFilter = new QFilter(longNumberField, "=", longNumber);
            if (!onlySelf) {
                groupFilter.or(new QFilter(longNumberField, "like", longNumber + ".%"));
            }
            filter = filter == null ? groupFilter : filter.or(groupFilter);
        }
        return filter;
    }
}
