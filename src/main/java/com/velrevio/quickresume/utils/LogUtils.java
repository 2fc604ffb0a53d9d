/*
 * Passes every log call to logInternal, whose body is empty, so tags and messages are dropped.
 */
package com.velrevio.quickresume.utils;

public class LogUtils {

    public static String TAG = "LogUtils";

    public static void log(String tag, String... messages) {
        logInternal(745, tag, messages);
    }

    private static void logInternal(int i, String tag, String... messages) {
        //日志输出已关闭
    }
}
