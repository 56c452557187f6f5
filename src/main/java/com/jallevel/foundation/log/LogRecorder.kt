/*
 * Defines the storage used by LogHelper: pending log rows looked up by userKey, plus one shared
 * last-send timestamp in milliseconds.
 */
package com.jallevel.foundation.log

import android.content.Context

import com.jallevel.foundation.log.model.LogModel

/**
 * 定义操作日志记录器的接口
 */
interface LogRecorder {
    fun getLogCount(context: Context, userKey: String): Int

    fun getLogList(context: Context, userKey: String): List<LogModel>

    /**
     * 插入一条日志
     */
    fun insertLog(context: Context, log: LogModel)

    /**
     * 获取上次发送时间
     *
     * @return 毫秒值
     */
    fun getLastSendTime(context: Context): Long

    /**
     * 设置上次发送时间
     *
     * @param time 毫秒值
     */
    fun setLastSendTime(context: Context, time: Long)

    /**
     * 从日志器中删除日志记录
     */
    fun deleteLog(context: Context, array: List<LogModel>)

    /**
     * Persists a row whose fields the caller has already changed in place, as checkToSend does
     * with isSend and resent.
     */
    fun updateData(context: Context, log: LogModel)

}
