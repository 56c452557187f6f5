/*
 * Keeps string values in a private SharedPreferences file, encrypting each with DESEncryptIv when
 * written and decrypting it when read.
 */
package com.jallevel.foundation.util

import android.content.Context
import android.content.SharedPreferences
import com.jallevel.foundation.util.security.DESEncryptIv

class SharedPreferenceHelper(context: Context, name: String) {

    private var sp: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun setValue(name: String, value: String) {
        val text = DESEncryptIv.encrypt(value)
        sp.edit()?.putString(name, text)?.apply()
    }

    fun getValue(name: String, defValue: String = ""): String? {
        return try {
            val text: String? = sp.getString(name, defValue)
            // A stored value equal to the default, including a missing key, is returned as it is
            // without decrypting; any failure while reading or decrypting also returns the
            // default.
            if (text == defValue) {
                text
            } else {
                DESEncryptIv.decrypt(text)
            }
        } catch (e: Exception) {
            defValue
        }
    }
}
