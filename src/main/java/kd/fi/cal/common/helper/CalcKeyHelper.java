/*
 * Builds a stable key string from a dimension map. Copying into a TreeMap sorts by field name, so
 * the same dimensions in any map order give the same key; an empty map gives an empty string.
 */
package kd.fi.cal.common.helper;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * 成本维度键（keycol）：维度字段名与取值按字段名排序后拼成“字段:值”，以分号分隔，如 "lot:L1;warehouse:301"
 */
public class CalcKeyHelper {

    public static String getCalcKey(Map<String, Object> keyColMap) {
        StringJoiner key = new StringJoiner(";");
        for (Map.Entry<String, Object> entry : new TreeMap<>(keyColMap).entrySet()) {
            key.add(entry.getKey() + ":" + entry.getValue());
        }
        return key.toString();
    }
}
