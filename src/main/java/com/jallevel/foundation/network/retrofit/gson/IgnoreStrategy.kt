/*
 * Gson exclusion rule that drops every field marked with Ignore and never leaves out a whole
 * class.
 */
package com.jallevel.foundation.network.retrofit.gson

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

/**
 * Skips the fields marked with [Ignore].
 */
class IgnoreStrategy : ExclusionStrategy {
    override fun shouldSkipField(f: FieldAttributes): Boolean = f.getAnnotation(Ignore::class.java) != null

    override fun shouldSkipClass(clazz: Class<*>): Boolean = false
}
