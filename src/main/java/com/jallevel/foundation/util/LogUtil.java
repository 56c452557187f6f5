/*
 * Error-level logging through Android's Log, under a fixed tag or one the caller gives.
 */
package com.jallevel.foundation.util;

import android.util.Log;

/**
 * 错误日志
 */
public class LogUtil {
    private static final String TAG = "foundation";

    private LogUtil() {
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String tag, String message) {
        // A null message is logged as the text null instead of failing.
        Log.e(tag, String.valueOf(message));
    }
}
