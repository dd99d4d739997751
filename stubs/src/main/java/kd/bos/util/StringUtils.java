// Stand-in for the platform's string helper: the same helper as kd.bos.dataentity.utils.StringUtils (stubs/, not the real platform).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
