package com.jallevel.foundation.network.retrofit

import android.content.Context
import android.net.ConnectivityManager
import android.support.v4.app.Fragment
import com.google.gson.Gson
import com.trello.rxlifecycle2.LifecycleProvider

object NetUtils {
    /**
     * The Gson of RetrofitHelper.init; where init was handed the caller's own Gson, the default
     * formatted one is made here on first use.
     */
    var realGson: Gson? = null

    val gson: Gson
        get() = realGson ?: RetrofitHelper.getFormatedGson().create().also { realGson = it }

    /**
     * Null where the provider gives no context to ask, false when the device reports no
     * connection.
     */
    fun isNetworkConnected(lifecycleProvider: LifecycleProvider<*>?): Boolean? {
        val context = when (lifecycleProvider) {
            is Context -> lifecycleProvider
            is Fragment -> lifecycleProvider.context
            else -> null
        } ?: return null
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
