/*
 * Runs a countdown whose start time is saved as text under mCountDownEventKey through Utils, so
 * the countdown outlives the object that started it. startCountDown starts an Android
 * CountDownTimer for the full time and records the current time. onStop cancels only the running
 * timer and keeps the saved start time, so a later onStart can work out how much time is left and
 * start a timer for that, or report the end to the listener at once. isFinish checks the same
 * saved time without starting anything, and clean clears it.
 */
package com.jallevel.foundation.util

import android.content.Context
import android.os.CountDownTimer
import java.util.Calendar
import java.util.Date

class CountDownHelper(val context:Context, val mLoginFailedTimerListener: ICountDownListener?, val mCountDownTotalTime:Long,
                      private val mCountDownEventKey: String) {

    private var mTimeCount: TimeCount? = null

    fun isFinish(): Boolean {
        val lastStartTime = Utils.getString(context, mCountDownEventKey, "")
        // An empty or non-numeric saved value leaves 0, the epoch, so the elapsed time exceeds any
        // total and the countdown counts as finished; after clean() isFinish returns true.
        var startTime = 0L
        try {
            startTime = lastStartTime.toLong()
        } catch (e: Exception) {
        }

        val waitTime = getWaitTime(startTime)
        return waitTime <= 0
    }

    fun startCountDown() {
        mTimeCount?.cancel()
        mTimeCount = null
        // Ticks once a second for the whole mCountDownTotalTime.
        mTimeCount = TimeCount(mCountDownTotalTime, 1000)
        mTimeCount?.start()

        Utils.setString(context, mCountDownEventKey, System.currentTimeMillis().toString())
    }

    fun clean() {
        Utils.setString(context, mCountDownEventKey, "")
    }

    // Remaining milliseconds since the stored start time, or -1 once the total time has elapsed
    private fun getWaitTime(time: Long): Long {
        val c1 = Calendar.getInstance()
        val c2 = Calendar.getInstance()
        c1.time = Date(time)
        c2.time = Date()
        val time1 = c1.timeInMillis
        val time2 = c2.timeInMillis

        // E.g. a total of 60000 ms with a start 45000 ms ago gives 15000 ms left; 60000 ms or more
        // ago gives -1.
        val times = time2 - time1
        if (times >= mCountDownTotalTime) {
            return -1
        }
        return mCountDownTotalTime - times
    }

    fun onStop() {
        mTimeCount?.cancel()
    }

    fun onStart() {
        val lastStartTime = Utils.getString(context, mCountDownEventKey, "")

        var startTime = 0L
        try {
            startTime = lastStartTime.toLong()
        } catch (e:Exception) {

        }

        val waitTime = getWaitTime(startTime)

        if (waitTime > 0) {
            // Resumes with only the time left, so the listener sees the ticks continue from the
            // saved start.
            mTimeCount = TimeCount(waitTime, 1000)
            mTimeCount!!.start()
        } else {
            // Also reached when nothing was ever started, so the listener is told the countdown
            // has finished.
            mLoginFailedTimerListener?.onFinish()
        }
    }

    interface ICountDownListener {
        fun onFinish()
        /**
         * Receives whole seconds, not milliseconds.
         */
        fun onTick(secondUntilFinished: Long)
    }

    private inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {
            mLoginFailedTimerListener?.onFinish()
        }

        /**
         * E.g. 2600 ms left gives (2600 + 500) / 1000 = 3 and 2400 ms gives 2.
         */
        override fun onTick(millisUntilFinished: Long) {
            // Rounded to the nearest second
            mLoginFailedTimerListener?.onTick((millisUntilFinished + 500) / 1000)
        }
    }
}
