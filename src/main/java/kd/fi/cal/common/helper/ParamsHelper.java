/*
 * Reads a per-organisation application parameter. When the organisation's row is missing or lacks
 * the field, it falls back to the default row whose org is 0.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核算应用参数（cal_appparam）：每个组织一张，参数为同名字段；组织未设置的参数取 org 为 0 的默认参数
 */
public class ParamsHelper {

    private static final String PARAM_ENTITY = "cal_appparam";

    /**
     * 组织的应用参数值，组织与默认参数都没有时为 null
     */
    public static Object getAppParam(Long orgId, String key) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle(PARAM_ENTITY, key,
            new QFilter[] {new QFilter("org", "=", orgId)});
        // The fallback also applies when a row exists but the loaded object has no such property.
        if (param == null || !param.containsProperty(key)) {
            param = BusinessDataServiceHelper.loadSingle(PARAM_ENTITY, key, new QFilter[] {new QFilter("org", "=", 0L)});
        }
        return param == null ? null : param.get(key);
    }

    /**
     * 核算组织是否多工厂核算（参数 multifactoryaccount）
     */
    public static boolean getMultifactoryaccountByCalOrg(Long calOrgId) {
        Object value = getAppParam(calOrgId, "multifactoryaccount");
        // Only a value whose text is true, ignoring case, gives true; null and any other text give
        // false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
