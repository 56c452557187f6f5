/*
 * Robolectric tests for log recording. One drives LogHelper with a sender that only queues each
 * batch and its callback, which lets the test decide how each send ends. It checks that a user's
 * logs go out once three are stored, that rows under KEY_ALL_USER stay behind, and that only a
 * successful callback deletes what was sent. The other test checks that LogRecorderImp's logs,
 * deletions and last send time are still there for a new instance.
 */
package com.jallevel.foundation.log

import android.content.Context
import com.jallevel.foundation.database.room.LogDatabase
import com.jallevel.foundation.idleUntil
import com.jallevel.foundation.log.model.LogModel
import com.jallevel.foundation.offMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun logHelperSendsFullBatchesAndDeletesOnlyWhatWasSentSuccessfully() {
        val batches = LinkedBlockingQueue<Pair<List<LogModel>, (Boolean, Context, String) -> Unit>>()
        // The sender lambda never sends anything itself; it hands each batch with its callback to
        // the queue for the test to finish.
        LogHelper.init(context, 3, 3) { array, sendCallBack -> batches.add(array to sendCallBack) }
        val dao = LogDatabase.getInstance(context)!!.logModelDao()
        fun insert(key: String, userKey: String = "u") {
            val count = offMain { dao.getLogCount(userKey) }
            LogHelper.insertLog(context, LogModel(key, "2026-12-17", userKey))
            // Waits until the stored count for that user has risen by one, because the test only
            // goes on once the row is in the database.
            idleUntil { offMain { dao.getLogCount(userKey) } == count + 1 }
        }
        // These three rows belong to KEY_ALL_USER, and the end of the test expects all three still
        // stored and never batched with u's logs.
        repeat(3) { insert("all", LogHelper.KEY_ALL_USER) }
        insert("a")
        insert("b")
        insert("c")
        val (first, firstCallBack) = batches.poll(10, TimeUnit.SECONDS)!!
        assertEquals(listOf("a", "b", "c"), first.map { it.key })
        // Reporting failure keeps a, b and c stored, so the next batch carries them again together
        // with d.
        offMain { firstCallBack(false, context, "u") }

        insert("d")
        val (second, secondCallBack) = batches.poll(10, TimeUnit.SECONDS)!!
        assertEquals(listOf("a", "b", "c", "d"), second.map { it.key })
        offMain { secondCallBack(true, context, "u") }

        assertEquals(0, offMain { dao.getLogCount("u") })
        assertEquals(3, offMain { dao.getLogCount(LogHelper.KEY_ALL_USER) })
        // After the successful send no further batch was handed over.
        assertTrue(batches.isEmpty())
    }

    @Test
    fun logRecorderImpKeepsLogsInSharedPreferences() {
        val recorder = LogRecorderImp(context)
        recorder.insertLog(context, LogModel("a", "d1", "u"))
        recorder.insertLog(context, LogModel("b", "d2", "u"))
        recorder.deleteLog(context, recorder.getLogList(context, "u").filter { it.key == "a" })
        recorder.setLastSendTime(context, 42)

        val reloaded = LogRecorderImp(context)
        assertEquals(1, reloaded.getLogCount(context, "u"))
        assertEquals(listOf("b"), reloaded.getLogList(context, "u").map { it.key })
        assertEquals(42, reloaded.getLastSendTime(context))
    }
}
