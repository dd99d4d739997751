/*
 * Logs an exception at error level with its message and stack trace.
 */
package kd.fi.cal.common.helper;

import kd.bos.logging.Log;

/**
 * 日志
 */
public class WriteLogHelper {

    /**
     * 记录异常及其堆栈
     */
    public static void writeErrorLog(Log logger, Throwable e) {
        logger.error(e.getMessage(), e);
    }
}
