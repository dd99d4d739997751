/*
 * Small string and collection checks shared by costing code.
 */
package kd.fi.cal.common.util;

import java.util.Collection;

/**
 * 通用工具类
 */
public class CommonUtils {

    /**
     * 去掉字符串首尾的逗号
     */
    public static String trimComma(String str) {
        if (str == null) {
            return null;
        }
        int begin = 0;
        int end = str.length();
        // All leading and trailing commas are removed while inner ones stay: ",,a,b," becomes
        // "a,b" and ",,," becomes empty.
        while (begin < end && str.charAt(begin) == ',') {
            begin++;
        }
        while (end > begin && str.charAt(end - 1) == ',') {
            end--;
        }
        return str.substring(begin, end);
    }

    /**
     * 集合为 null 或为空
     */
    public static boolean isNull4List(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
