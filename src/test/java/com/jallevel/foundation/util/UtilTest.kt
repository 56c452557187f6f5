/*
 * Robolectric tests for utility helpers. A countdown started under a key is resumed by a new
 * CountDownHelper with the same key, and SharedPreferenceHelper stores values encrypted and falls
 * back to a default. SoundPoolHelper plays a sound only after it has loaded, and ViewUtils offers
 * one click listener throttled for about a second and one that is not.
 */
package com.jallevel.foundation.util

import android.content.Context
import android.media.SoundPool
import android.os.Looper
import android.view.View
import com.jallevel.foundation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun aNewCountDownHelperWithTheSameKeyResumesTheCountdown() {
        val ticks = mutableListOf<Long>()
        var finished = 0
        val listener = object : CountDownHelper.ICountDownListener {
            override fun onFinish() {
                finished++
            }

            override fun onTick(secondUntilFinished: Long) {
                ticks.add(secondUntilFinished)
            }
        }
        // This helper has no listener and only starts the countdown under the key code, for the
        // next helper to pick up.
        CountDownHelper(context, null, 10_000, "code").startCountDown()
        // Two real seconds pass, so the resumed countdown should have at most eight seconds left.
        Thread.sleep(2_000)
        val resumed = CountDownHelper(context, listener, 10_000, "code")
        assertFalse(resumed.isFinish())
        resumed.onStart()
        // Nine virtual seconds on the looper cover the time that is left, so onFinish runs exactly
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))

        assertTrue(ticks.toString(), ticks.first() <= 8 && ticks == ticks.sortedDescending())
        assertEquals(1, finished)
        resumed.clean()
        assertTrue(resumed.isFinish())
    }

    @Test
    fun sharedPreferenceHelperStoresValuesEncryptedAndFallsBackToTheDefault() {
        val helper = SharedPreferenceHelper(context, "secure")
        helper.setValue("name", "secret")
        val stored = context.getSharedPreferences("secure", Context.MODE_PRIVATE)
        // A value written straight into the file without encryption must read back as the default.
        stored.edit().putString("broken", "not encrypted").apply()

        assertEquals("secret", helper.getValue("name"))
        // The stored text differs from the plain value, so what the file holds is not the value as
        // given.
        assertNotEquals("secret", stored.getString("name", null))
        assertEquals("none", helper.getValue("missing", "none"))
        assertEquals("none", helper.getValue("broken", "none"))
    }

    @Test
    fun soundPoolHelperPlaysASoundOnceItHasLoaded() {
        val helper = SoundPoolHelper()
        // The pool is taken from the private field mSoundPool by reflection, to reach its
        // Robolectric shadow.
        val pool = SoundPoolHelper::class.java.getDeclaredField("mSoundPool")
            .apply { isAccessible = true }.get(helper) as SoundPool
        val sound = helper.load(context, R.string.loading)
        helper.play(sound)
        // A play asked for before the load callback does not play.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.string.loading))

        // After the shadow reports the load, only the two later plays are recorded, at the default
        // rate 1 and then at 2.
        shadowOf(pool).notifyResourceLoaded(R.string.loading, true)
        helper.play(sound, 2f)
        assertEquals(listOf(1f, 2f), shadowOf(pool).getResourcePlaybacks(R.string.loading).map { it.rate })
        helper.stop()
        helper.onDestroy()
    }

    @Test
    fun clickListenersAreThrottledForASecondUnlessNormal() {
        val view = View(context)
        val other = View(context)
        var throttled = 0
        var normal = 0
        ViewUtils.addClickListener(view, { throttled++ })
        ViewUtils.addNormalClickListener(other, { normal++ })
        repeat(2) {
            view.performClick()
            other.performClick()
        }
        // Waiting past a second lets a third click on the throttled view count. That view ends at
        // two clicks, while the normal view counts both of its clicks.
        Thread.sleep(1_100)
        view.performClick()

        assertEquals(2, throttled)
        assertEquals(2, normal)
    }
}
