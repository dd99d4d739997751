/*
 * Concatenates arrays in order into one new array whose size is the sum of all lengths.
 */
package kd.fi.cal.common.util;

import java.util.Arrays;

/**
 * 数组工具
 */
public class ArrayUtils {

    /**
     * 按顺序拼接多个数组，结果的元素类型取第一个数组的类型
     */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        // copyOf keeps the runtime type of first, so elements of rest must fit it or arraycopy
        // throws ArrayStoreException; a null array throws NullPointerException.
        T[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
