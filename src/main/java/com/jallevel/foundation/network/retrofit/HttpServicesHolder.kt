package com.jallevel.foundation.network.retrofit

import io.reactivex.Observable
import java.lang.reflect.ParameterizedType

/**
 * One request: T1 is the Retrofit service interface it is sent through, T2 what that service
 * answers. tag is the login tag the request went out under; reLoginFlag is set by ReLoginCenter
 * when a re-login failed, so the holder's pending answer fails with LoginFailedException.
 */
abstract class HttpServicesHolder<in T1, T2> {
    var tag: String? = null
    var reLoginFlag: Boolean = false

    abstract fun getHttpObservable(instance: T1): Observable<T2>

    /**
     * Creates the service named by this holder's T1 from RetrofitHelper's Retrofit and builds the
     * request with it.
     */
    fun getHttpObservable(): Observable<T2> {
        var clazz: Class<*> = javaClass
        while (clazz.superclass != HttpServicesHolder::class.java) {
            clazz = clazz.superclass
        }
        @Suppress("UNCHECKED_CAST")
        val service = (clazz.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T1>
        return getHttpObservable(RetrofitHelper.getRetrofitInstanse().create(service))
    }

    /**
     * Clears what a failed re-login left, before the holder is sent again.
     */
    open fun reSet() {
        reLoginFlag = false
    }
}
