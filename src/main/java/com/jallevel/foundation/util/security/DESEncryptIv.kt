/*
 * Turns strings into Base64 text and back with DES in CBC mode. Each call builds a fresh cipher
 * from the same constant key and IV, so decrypt reads back whatever encrypt wrote.
 */
package com.jallevel.foundation.util.security

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

/**
 * DES in CBC mode with a fixed IV; the cipher text is kept as Base64 text.
 */
object DESEncryptIv {
    private const val KEY = "jallevel"
    private const val IV = "foundati"

    private fun cipher(mode: Int): Cipher {
        val key = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(KEY.toByteArray()))
        return Cipher.getInstance("DES/CBC/PKCS5Padding").apply { init(mode, key, IvParameterSpec(IV.toByteArray())) }
    }

    fun encrypt(text: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray()), Base64.NO_WRAP)

    fun decrypt(text: String?): String? =
        text?.let { String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(it, Base64.NO_WRAP))) }
}
