/*
 * Keeps every log row in one in-memory list and mirrors it as Gson JSON in SharedPreferences, with
 * the last send time stored beside it. The constructor reloads both once. Each write serialises
 * the whole list again, so its cost grows with the number of stored rows. The userKey arguments
 * are accepted but do not filter anything.
 */
package com.jallevel.foundation.log

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jallevel.foundation.log.model.LogModel

/**
 * 提供记录保存的默认实现
 */
class LogRecorderImp(context: Context) : LogRecorder {

    companion object {
        val FILE_NAME = "LOG_RECORDER_SHAREDPREFERENCES"
        val KEY_TIME = "key_time"
        val KEY_DATA = "key_data"
    }

    private var lastTime: Long = 0L

    private val gson = Gson()

    private var list = mutableListOf<LogModel>()

    init {
        val sh = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        // If reading fails, the value falls back to 0, which LogHelper treats as first use.
        lastTime = try {
            sh.getLong(KEY_TIME, 0)
        } catch (e: Exception) {
            0
        }

        val data = try {
            sh.getString(KEY_DATA, "") ?: ""
        } catch (e: Exception) {
            ""
        }
        if (data != "") {
            // Unparsable JSON starts an empty list, so construction does not fail.
            list = try {
                gson.fromJson<MutableList<LogModel>>(data)
            } catch (e: Exception) {
                mutableListOf()
            }
        }

    }

    override fun insertLog(context: Context, log: LogModel) {
        list.add(log)
        syscData(context)
    }

    override fun getLastSendTime(context: Context): Long {
        return lastTime
    }

    override fun setLastSendTime(context: Context, time: Long) {
        lastTime = time
        val sh = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        sh.edit().putLong(KEY_TIME, lastTime).apply()
    }

    override fun deleteLog(context: Context, array: List<LogModel>) {
        // removeAll compares rows with equals(), so matching depends on LogModel's equality.
        list.removeAll(array)
        syscData(context)
    }

    override fun getLogCount(context: Context, userKey: String): Int {
        return list.size
    }

    override fun getLogList(context: Context, userKey: String): MutableList<LogModel> {
        // Returns the live list, so changes the caller makes to its rows are already in place
        // before updateData is called.
        return list
    }

    private fun syscData(context: Context) {
        val sh = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        sh.edit().putString(KEY_DATA, gson.toJson(list)).apply()
    }

    private inline fun <reified T> Gson.fromJson(json: String): T {
        // The anonymous TypeToken subclass keeps the reified generic type, so Gson builds LogModel
        // elements rather than generic maps.
        return this.fromJson<T>(json, object : TypeToken<T>() {}.type)
    }

    override fun updateData(context: Context, log: LogModel) {
        // The log argument is not used, because the changed row is already inside list; the method
        // only rewrites the stored JSON.
        syscData(context)
    }

}
