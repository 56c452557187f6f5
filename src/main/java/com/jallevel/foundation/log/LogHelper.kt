/*
 * Buffers log rows through a LogRecorder and hands them in batches to a sender supplied by the
 * caller. init must run first, because until it sets logRecorder every recorder call is skipped.
 * Each insert and each check runs on an RxJava io thread. A check fires when a user's stored count
 * reaches maxCount or interval minutes have passed since the last send time; it marks the rows as
 * sent and passes copies to the callback. The callback reports back through sendCallBack, which
 * deletes the sent rows and restarts the timer on success, and clears sendingFlag in either case.
 */
package com.jallevel.foundation.log

import android.content.Context

import com.jallevel.foundation.log.model.LogModel

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

object LogHelper {

    /**
     * Rows stored under this key are inserted, but insertLog never starts a check for them.
     */
    val KEY_ALL_USER = "key_all_user"
    private const val KEY_ALL_USER_DEFAULT = "key_all_user"

    private var interval = 3
    /**
     * Milliseconds per minute, so an interval of 3 gives a timeout of 180000 ms.
     */
    private const val ONE_M = 1000 * 60
    private var maxCount = 20

    val FILE_NAME = "LOG_RECORDER_SHAREDPREFERENCES"
    val KEY_TIME = "key_time"

    /**
     * Set while a batch is out with the callback. It is volatile so that a reset made on the
     * thread running sendCallBack is seen by later checks.
     */
    @Volatile
    private var sendingFlag = false

    private var callback: ((MutableList<LogModel>, (flag: Boolean, context: Context, userKey: String) -> Unit) -> Unit)? = null

    private var logRecorder: LogRecorder? = null

    fun init(context: Context, interval: Int, maxCount: Int, callback: (array: MutableList<LogModel>,
                                                                        sendCallBack: (flag: Boolean, context: Context, userKey: String) -> Unit) -> Unit) {
        this.interval = interval
        this.maxCount = maxCount
        this.callback = callback
        this.logRecorder = LogRecorderRoomImp(context)
    }

    /**
     * 结果回调 如果成功删除并更新上次发送时间为当前
     */
    private val sendCallBack: (flag: Boolean, context: Context, userKey: String) -> Unit = { flag, context, userKey ->
        if (flag) {
            clearLog(context, userKey)
            logRecorder?.setLastSendTime(context, System.currentTimeMillis())
        }
        // Cleared last, so no check hands out the sent rows again before they are deleted.
        sendingFlag = false
    }

    @Synchronized
    fun insertLog(context: Context, log: LogModel) {

        Observable.create<Unit> {

            logRecorder?.insertLog(context, log)

            val count = logRecorder?.getLogCount(context, log.userKey) ?: 0
            // When the first pending row arrives after the timeout has already passed, the clock
            // restarts. A lone new row then waits a full interval instead of being sent at once.
            if (count == 1 && isTimeOut(context)) {
                logRecorder?.setLastSendTime(context, System.currentTimeMillis())
            }

            if (log.userKey != KEY_ALL_USER) {
                checkToSend(context, log.userKey)
            }
        }.subscribeOn(Schedulers.io())
                .subscribe()
    }

    @Synchronized
    fun checkToSend(context: Context, userKey: String) {

        Observable.create<Unit> {
            val array = ArrayList<LogModel>()
            // Checks run on several io threads: the check and the marking hold LogHelper's lock, so
            // two checks never hand out the same batch, while the callback runs outside it.
            synchronized(LogHelper) {
                val count = logRecorder?.getLogCount(context, userKey) ?: 0
                // Example: with maxCount 20, twenty stored rows are sent at once, while five rows
                // are sent only after interval minutes have passed.
                if (!sendingFlag && (maxCount <= count || isTimeOut(context))) {
                    val list = logRecorder?.getLogList(context, userKey)
                    list?.forEach {
                        // The copy is taken before the stored row is flagged, so the batch carries
                        // the pre-send isSend and resent values.
                        array.add(it.copy())
                        it.isSend = true
                        it.resent = 1
                        logRecorder?.updateData(context, it)
                    }
                    // An empty list leaves the flag clear, so the next check can try again.
                    sendingFlag = array.size > 0
                }
            }
            if (array.size > 0) {
                // The callback is invoked outside the lock. sendingFlag is reset only in
                // sendCallBack, so no further batch goes out until the callback calls it.
                callback?.invoke(array, sendCallBack)
            }
        }.subscribeOn(Schedulers.io())
                .subscribe()

    }

    @Synchronized
    internal fun isTimeOut(context: Context): Boolean {

        val currentTime = System.currentTimeMillis()

        val lastTime = logRecorder?.getLastSendTime(context) ?: 0L

        //首次
        if (lastTime == 0L) {
            // The first check starts the clock instead of reporting a timeout, so the first
            // interval counts from that check.
            logRecorder?.setLastSendTime(context, currentTime)
            return false
        } else {
            // Example: with interval 3 and a last send 200000 ms ago, 200000 >= 180000 returns
            // true.
            return (currentTime - lastTime) >= interval * ONE_M
        }

    }

    @Synchronized
    internal fun clearLog(context: Context, userKey: String) {

        val list = logRecorder?.getLogList(context, userKey)
        val array: MutableList<LogModel> = ArrayList()

        // Only rows flagged by checkToSend are deleted; rows inserted after the batch went out
        // stay for the next batch.
        list?.filter {
            it.isSend
        }?.let {
            array.addAll(it)
        }

        logRecorder?.deleteLog(context, array)

    }

}
