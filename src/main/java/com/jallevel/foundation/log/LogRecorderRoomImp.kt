/*
 * Stores log records through the Room DAO from LogDatabase and keeps the last send time in private
 * SharedPreferences. Every DAO call tolerates a null database or DAO by doing nothing, and the two
 * read methods also turn exceptions into empty results. The send time is read once in init and
 * cached in lastTime, so reads never touch preferences again.
 */
package com.jallevel.foundation.log

import android.content.Context
import android.content.Context.MODE_PRIVATE

import com.jallevel.foundation.database.room.LogDatabase
import com.jallevel.foundation.log.model.LogModel

class LogRecorderRoomImp(context: Context) : LogRecorder {

    /**
     * In-memory copy of the stored send time; setLastSendTime keeps it and preferences in step.
     */
    private var lastTime = 0L

    override fun updateData(context: Context, log: LogModel) {
        LogDatabase.getInstance(context)?.logModelDao()?.updateLog(log)
    }

    override fun deleteLog(context: Context, array: List<LogModel>) {
        // Only primary keys are passed on, so rows are deleted by id; an empty list yields an
        // empty id list.
        val ids = ArrayList<Long>()
        array.forEach {
            ids.add(it.id)
        }
        LogDatabase.getInstance(context)?.logModelDao()?.deleteLogs(ids)
    }

    override fun insertLog(context: Context, log: LogModel) {
        LogDatabase.getInstance(context)?.logModelDao()?.insertLog(log)
    }

    init {
        val sh = context.getSharedPreferences(
            FILE_NAME,
            MODE_PRIVATE
        )
        // Falls back to 0 if reading throws, for example when the key holds a non-long value.
        lastTime = try {
            sh.getLong(
                KEY_TIME, 0L
            )
        } catch (e: Exception) {
            0L
        }
    }

    override fun getLastSendTime(context: Context): Long {
        return lastTime
    }

    override fun setLastSendTime(context: Context, time: Long) {
        // The cache is set before the asynchronous apply(), so getLastSendTime returns the new
        // value at once.
        lastTime = time
        val sh =
            context.getSharedPreferences(FILE_NAME, MODE_PRIVATE)
        sh.edit()
            .putLong(KEY_TIME, lastTime)
            .apply()
    }

    override fun getLogCount(context: Context, userKey: String): Int {
        // Returns 0 both when the database or DAO is null and when the query throws, so callers
        // cannot tell failure from zero logs.
        return try {
            LogDatabase.getInstance(context)?.logModelDao()?.getLogCount(userKey) ?: 0
        } catch (e: Exception) {
            0
        }
    }

    override fun getLogList(context: Context, userKey: String): List<LogModel> {
        // Like getLogCount, failure and a null database both give an empty list.
        return try {
            LogDatabase.getInstance(context)?.logModelDao()?.getLogList(userKey)
                ?: listOf<LogModel>()
        } catch (e: Exception) {
            listOf<LogModel>()
        }
    }

    companion object {
        val FILE_NAME = "LOG_RECORDER_SHAREDPREFERENCES"
        val KEY_ALL_USER = "key_all_user"
        val KEY_TIME = "key_time"
    }
}
