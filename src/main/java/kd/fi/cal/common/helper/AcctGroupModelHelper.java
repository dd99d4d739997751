/*
 * Reports whether the new accounting group model is on by reading the system parameter through
 * CalDbParamServiceHelper on every call, with no caching.
 */
package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 核算分组模型
 */
public class AcctGroupModelHelper {

    /**
     * 系统参数启用新分组模型时为真
     */
    public static boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_NEW_ACCTGROUP_MODEL);
    }
}
