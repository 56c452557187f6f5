/*
 * Checks the Gson built from RetrofitHelper.getFormatedGson. Boxed numbers sent as empty strings
 * read as zero, and a Date survives a round trip through its milliseconds. Fields marked Ignore
 * are left out of the output, and ParameterizedTypeImp gives a plain Gson a list type built at run
 * time.
 */
package com.jallevel.foundation.network.retrofit

import com.google.gson.Gson
import com.jallevel.foundation.log.model.LogModel
import com.jallevel.foundation.util.ParameterizedTypeImp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.Date

class GsonFormatTest {
    class Boxed(
        val l: Long? = null, val i: Int? = null, val d: Double? = null, val f: Float? = null, val date: Date? = null
    )

    private val gson = RetrofitHelper.getFormatedGson().create()

    @Test
    fun boxedNumbersReadEmptyValuesAsZeroAndNumbersAsThemselves() {
        val empty = gson.fromJson("""{"l":"","i":"","d":"","f":""}""", Boxed::class.java)
        /**
         * A quoted 2.5 for f still reads as 2.5f, because getAsFloat parses string primitives.
         */
        val full = gson.fromJson("""{"l":5,"i":6,"d":1.5,"f":"2.5"}""", Boxed::class.java)

        assertEquals(listOf(0L, 0, 0.0, 0f), listOf(empty.l, empty.i, empty.d, empty.f))
        assertEquals(listOf(5L, 6, 1.5, 2.5f), listOf(full.l, full.i, full.d, full.f))
    }

    @Test
    fun aDateReadsBackAsWritten() {
        val date = Date(1_234_567_890_123)

        assertEquals(date, gson.fromJson(gson.toJson(Boxed(date = date)), Boxed::class.java).date)
    }

    @Test
    fun ignoredFieldsAreLeftOutWhenSerializing() {
        // Only id, key, date and resent remain, so every other LogModel field is expected to be
        // skipped on output.
        val json = gson.toJsonTree(LogModel(7, "k", "d", 1, true, "u")).asJsonObject

        assertEquals(setOf("id", "key", "date", "resent"), json.keySet())
        assertEquals("k", json["key"].asString)
    }

    @Test
    fun gsonParsesIntoATypeBuiltAtRunTime() {
        val type = ParameterizedTypeImp(List::class.java, arrayOf(LogModel::class.java))
        // A plain Gson is used here, so the result depends only on the type built above.
        val logs: List<LogModel> = Gson().fromJson("""[{"key":"a"},{"key":"b"}]""", type)

        assertEquals(listOf("a", "b"), logs.map { it.key })
    }
}
