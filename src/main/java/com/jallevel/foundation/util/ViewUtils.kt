/*
 * Attaches click handlers to views through RxBinding click streams, either throttled so only the
 * first click in each time window runs the handler, or unthrottled so every click does.
 */
package com.jallevel.foundation.util

import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class ViewUtils {

    companion object {

        fun addClickListener(view: View, function: (View) -> Unit, milliseconds: Long) {
            RxView.clicks(view)
                .throttleFirst(milliseconds, TimeUnit.MILLISECONDS)
                .subscribe(object: Consumer<Any> {
                    override fun accept(t: Any?) {
                        function.invoke(view)
                    }
                })
        }

        fun addClickListener(view: View, function: (View) -> Unit) {
            // Uses a default window of 1000 ms.
            addClickListener(view, function, 1000)
        }

        fun addNormalClickListener(view: View, function: (View) -> Unit) {
            // No throttling, so rapid taps each run the handler.
            RxView.clicks(view)
                .subscribe(object: Consumer<Any> {
                    override fun accept(t: Any?) {
                        function.invoke(view)
                    }
                })
        }

    }

}
