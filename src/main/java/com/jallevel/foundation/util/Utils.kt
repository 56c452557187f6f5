/*
 * Reads and writes strings in the app's default shared preferences, under keys the caller chooses.
 */
package com.jallevel.foundation.util

import android.content.Context
import android.preference.PreferenceManager

/**
 * Strings kept in the app's default shared preferences.
 */
object Utils {
    fun getString(context: Context, key: String, default: String): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key, default) ?: default

    fun setString(context: Context, key: String, value: String) {
        // apply saves in the background, so this returns before the write reaches disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
    }
}
