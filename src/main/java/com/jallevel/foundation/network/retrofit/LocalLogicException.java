/*
 * Checked exception for failures that are handled inside the app. Each constructor passes its
 * message, cause and flags unchanged to Exception.
 */
package com.jallevel.foundation.network.retrofit;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * 本地处理异常
 * 如果需要和服务器端交流的信息请使用ServerLogicException
 * 其他应用中的异常可使用通用Exception
 */
@SuppressWarnings("unused")
public class LocalLogicException extends Exception {

    public LocalLogicException(String detailMessage) {
        super(detailMessage);
    }

    public LocalLogicException(String message, Throwable cause) {
        super(message, cause);
    }

    public LocalLogicException(Throwable cause) {
        super(cause);
    }

    /**
     * The four-argument Exception constructor exists only from Android N, so TargetApi marks this
     * constructor for that API level.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public LocalLogicException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
