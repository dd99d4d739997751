/*
 * Reads the costing common settings: the business types that must not update the stock balance,
 * merged over all setting rows, and a partially loaded setting object with three business-type
 * fields.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算公共设置
 */
public class CommonSettingHelper {

    private static final String SETTING_ENTITY = "cal_commonsetting";

    /**
     * 公共设置中不更新结存的业务类型
     */
    public static Set<Long> getNotUpdBalBizType() {
        Set<Long> bizTypes = new HashSet<>(16);
        // No filter is given, so the multi-select values of every setting row are merged into one
        // set.
        DynamicObjectCollection rows = QueryServiceHelper.query(SETTING_ENTITY,
                "notupdbalbiztype.fbasedataid as biztype", null);
        for (DynamicObject row : rows) {
            long bizType = row.getLong("biztype");
            // Empty references come back as 0 and are left out.
            if (bizType != 0L) {
                bizTypes.add(bizType);
            }
        }
        return bizTypes;
    }

    /**
     * 核算公共设置（业务对象：purbiztype 采购入库，ominbiztype 委外入库，outsplitebiztype 销售出库）
     */
    public static DynamicObject getSettingObj() {
        // Only the three listed fields are loaded, so other properties are absent on the returned
        // object.
        return BusinessDataServiceHelper.loadSingle(SETTING_ENTITY, "purbiztype,ominbiztype,outsplitebiztype", (QFilter[]) null);
    }
}
