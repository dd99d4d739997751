/*
 * Reads single values from the t_cal_dbparam key-value table on the cal route and converts them to
 * Boolean or Integer. Both typed getters go through one parameterised query in getValue.
 */
package kd.fi.cal.common.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 核算系统参数（t_cal_dbparam）
 */
public class CalDbParamServiceHelper {

    private static final String SQL = "select fvalue from t_cal_dbparam where fkey = ?";

    /**
     * 参数值为 true 或 1 时为真；未设置时为假
     */
    public static Boolean getBoolean(String key) {
        String value = getValue(key);
        // Case is ignored only for true; a missing key gives false, never null.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * 整数参数值；未设置时为 null
     */
    public static Integer getInteger(String key) {
        String value = getValue(key);
        // A value that is not a whole number makes Integer.valueOf throw NumberFormatException; a
        // missing or blank value gives null.
        return value == null || value.isEmpty() ? null : Integer.valueOf(value);
    }

    private static String getValue(String key) {
        String value = null;
        try (DataSet ds = DB.queryDataSet(CalDbParamServiceHelper.class.getName(), DBRoute.of("cal"), SQL,
                new Object[] {key})) {
            // If several rows share the key, the last one read wins; the value is trimmed before
            // it is returned.
            for (Row row : ds) {
                value = row.getString("fvalue");
            }
        }
        return value == null ? null : value.trim();
    }
}
