/*
 * Describes a generic type at runtime, e.g. List<String> as raw List::class.java with the argument
 * String::class.java, and no owner type.
 */
package com.jallevel.foundation.util

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ParameterizedTypeImp(val raw: Class<*>, val args: Array<Type> = arrayOf()) : ParameterizedType {

    override fun getRawType(): Type = raw

    override fun getOwnerType(): Type? = null

    override fun getActualTypeArguments(): Array<Type> = args
}
