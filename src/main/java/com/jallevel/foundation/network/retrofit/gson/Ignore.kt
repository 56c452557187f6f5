package com.jallevel.foundation.network.retrofit.gson

/**
 * Marks a field that the Gson of RetrofitHelper.getFormatedGson() leaves out when serializing.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore
