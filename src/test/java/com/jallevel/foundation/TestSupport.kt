package com.jallevel.foundation

import android.os.Looper
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.Executors

/**
 * Runs the main looper until condition holds, for work that other threads hand to it.
 */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * Runs block on another thread, as Room refuses the main one.
 */
fun <T> offMain(block: () -> T): T = background.submit(block).get()

private val background = Executors.newSingleThreadExecutor()

/**
 * An app's screen that binds requests to its lifecycle.
 */
class Screen : RxAppCompatActivity()

/**
 * A started Screen, with the theme that AppCompat needs.
 */
fun startScreen(): ActivityController<Screen> =
    Robolectric.buildActivity(Screen::class.java).also { it.get().setTheme(R.style.Theme_AppCompat_Light) }.setup()
