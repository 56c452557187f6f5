/*
 * Builds a PUT request from a URL, an optional Serializable body and optional headers, and maps
 * the raw String reply to type T. Callers adjust the public flags or resultHandler, then call
 * sendRequest or getGetObservable; both pass this holder plus a transformer that applies
 * resultHandler to RetrofitHelper. getHttpObservable creates the String stream from a PutRequest,
 * converting the body to text on every call, so edits to body, handleRequest or headerMap made
 * before sending are used.
 */
package com.jallevel.foundation.network.retrofit

import com.jallevel.foundation.network.retrofit.request.PutRequest
import com.trello.rxlifecycle2.LifecycleProvider
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Function
import java.io.Serializable

open class PutRequestHolder<T>(
    protected val url: String,
    protected var clazz: Class<T>,
    protected var body: Serializable? = null,
    protected var handleRequest: ((Serializable) -> String)?,
    protected var headerMap: Map<String, String>?,
) : HttpServicesHolder<PutRequest, String>() {

    constructor(
        url: String,
        clazz: Class<T>,
        body: Serializable? = null,
        handleRequest: ((Serializable) -> String)?,
    ) : this(url, clazz, body, handleRequest, null)

    constructor(url: String, clazz: Class<T>, body: Serializable? = null) : this(url, clazz, body, null, null)

    constructor(url: String, clazz: Class<T>) : this(url, clazz, null, null, null)

    //是否在主线程监听回调
    var observeOnMainFlag = true

    /**
     * When true, getGetObservable builds through RetrofitHelper.getObservable; when false, through
     * getObservableWithoutReLogin.
     */
    var needReLoginFlag: Boolean = true

    /**
     * Converts reply text to T: for clazz equal to String::class.java the text is only cast, so
     * "done" comes back as "done"; every other class goes through Gson JSON parsing.
     */
    var resultHandler: Function<String, T> = Function<String, T> { t ->
        if (clazz == String::class.java) {
            clazz.cast(t)
        } else {
            NetUtils.gson.fromJson(t, clazz)
        }
    }

    /**
     * Selects a put overload from the nullness of headerMap and body; a body without headers calls
     * put(url, text), and neither calls put(url).
     */
    override fun getHttpObservable(instance: PutRequest): Observable<String> {
        reSet()
        return headerMap?.let { hm ->
            body?.let { b ->
                instance.put(
                    url,
                    handleRequest?.invoke(b) ?: if (b is String) {
                        b
                    } else {
                        NetUtils.gson.toJson(b)
                    },
                    hm
                )
            } ?: instance.put(url, hm)
        } ?: body?.let { b ->
            instance.put(
                url,
                handleRequest?.invoke(b) ?: if (b is String) {
                    b
                } else {
                    NetUtils.gson.toJson(b)
                }
            )
        } ?: instance.put(url)
    }


    @Synchronized
    fun getGetObservable(lifecycleProvider: LifecycleProvider<*>? = null): Observable<T> {
        return if (needReLoginFlag) {
            RetrofitHelper.getObservable(
                lifecycleProvider,
                this,
                ObservableTransformer {
                    // The reply stream is mapped with the resultHandler current when the
                    // transformer is applied.
                    it.map(resultHandler)
                },
                observeOnMainFlag
            )
        } else {
            RetrofitHelper.getObservableWithoutReLogin(
                lifecycleProvider,
                this,
                ObservableTransformer {
                    it.map(resultHandler)
                },
                observeOnMainFlag
            )
        }
    }

    /**
     * Calls passing just observer and provider bind to the two-parameter overload, because Kotlin
     * prefers a candidate without defaulted arguments; this overload needs an explicit
     * netObserver.
     */
    @Synchronized
    fun sendRequest(
        observer: BaseHttpObserver<T>,
        lifecycleProvider: LifecycleProvider<*>? = null,
        netObserver: INetObserver? = null,
    ) {
        RetrofitHelper.sendRequest(
            netObserver,
            getGetObservable(lifecycleProvider),
            observer
        )
    }

    @Synchronized
    fun sendRequest(observer: BaseHttpObserver<T>, lifecycleProvider: LifecycleProvider<*>? = null) {
        // Reuses the lifecycle provider as network observer only if it implements INetObserver.
        val mNetObserver = if (lifecycleProvider is INetObserver) {
            lifecycleProvider
        } else {
            null
        }
        RetrofitHelper.sendRequest(
            mNetObserver,
            getGetObservable(lifecycleProvider),
            observer
        )
    }

    @Synchronized
    fun sendRequest(observer: BaseHttpObserver<T>) {
        RetrofitHelper.sendRequest(
            null,
            getGetObservable(),
            observer
        )
    }

}
