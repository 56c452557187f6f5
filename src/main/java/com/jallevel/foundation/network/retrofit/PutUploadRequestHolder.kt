/*
 * Sends a multipart PUT upload built from an InputStream and turns the String response into T.
 * getHttpObservable wraps the stream in a one-part multipart body and passes it to the
 * PutUploadRequest service. getGetObservable passes this holder to RetrofitHelper, with or without
 * the re-login path, and maps each response through resultHandler. The sendRequest overloads
 * subscribe an observer to that observable. Every body this holder creates shares fileBytes, so
 * the stream is read only once and any later write replays those bytes.
 */
package com.jallevel.foundation.network.retrofit

import android.support.annotation.NonNull

import com.jallevel.foundation.network.retrofit.request.PutUploadRequest
import com.trello.rxlifecycle2.LifecycleProvider

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Function

import java.io.InputStream

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import okhttp3.internal.Util

import okio.BufferedSink
import okio.Okio
import okio.Source

open class PutUploadRequestHolder<T>(protected val url: String,
                                     protected var clazz: Class<T>,
                                     protected var fileInputStream: InputStream,
                                     public var length: Long = 0,
                                     public var name: String,
                                     public var partName: String,
                                     protected var headerMap: Map<String, String>?)
    : HttpServicesHolder<PutUploadRequest, String>() {
    var observeOnMainFlag: Boolean = true
    var needReLoginFlag: Boolean = true
    /**
     * When clazz is String the raw response is returned through a cast; any other class is parsed
     * from JSON with NetUtils.gson. Because this is a var, a caller can swap the mapping before
     * calling getGetObservable.
     */
    var resultHandler = Function<String, T> { t -> if (String::class.java == clazz) clazz.cast(t) else NetUtils.gson.fromJson(t, clazz) }

    /**
     * Sends no extra headers, and the length must be given here, while the primary constructor
     * defaults it to 0.
     */
    constructor(url: String,
                clazz: Class<T>,
                fileInputStream: InputStream,
                length: Long,
                name: String,
                partName: String)
            : this(url, clazz, fileInputStream, length, name, partName, null)

    override fun getHttpObservable(instance: PutUploadRequest): Observable<String> {
        // Runs before every build, because this method is called again when a request is re-sent
        // after a new login.
        reSet()
        val map = headerMap
        // Every call wraps the same fileInputStream; its bytes are kept from the first write, so a
        // request re-sent after re-login sends them again.
        val file = prepareFilePart(partName, name, length, fileInputStream)
        // headerMap is a var, so it is copied to a local before the null check; the header
        // overload is used only when a map was given.
        return if (map != null) instance.uploadFile(url, file, map)
        else instance.uploadFile(url, file)
    }

    @Synchronized
    fun getGetObservable(lifecycleProvider: LifecycleProvider<*>? = null): Observable<T> {
        // needReLoginFlag chooses whether RetrofitHelper adds its re-login handling; both branches
        // read resultHandler at call time.
        return if (needReLoginFlag) RetrofitHelper.getObservable(lifecycleProvider, this, ObservableTransformer {
            it.map<T>(resultHandler)
        }, observeOnMainFlag)
        else RetrofitHelper.getObservableWithoutReLogin(lifecycleProvider, this, ObservableTransformer {
            it.map<T>(resultHandler)
        }, observeOnMainFlag)
    }

    @Synchronized
    fun sendRequest(observer: BaseHttpObserver<T>, lifecycleProvider: LifecycleProvider<*>? = null, netObserver: INetObserver? = null) {
        RetrofitHelper.sendRequest(netObserver, getGetObservable(lifecycleProvider), observer)
    }

    @Synchronized
    fun sendRequest(observer: BaseHttpObserver<T>, lifecycleProvider: LifecycleProvider<*>? = null) {
        // The lifecycle provider also serves as the network observer only if it implements
        // INetObserver; otherwise null is passed.
        sendRequest(observer, lifecycleProvider, lifecycleProvider as? INetObserver)
    }

    @Synchronized
    fun sendRequest(observer: BaseHttpObserver<T>) {
        sendRequest(observer, null, null)
    }

    /**
     * Filled by the first writeTo and kept for the holder's lifetime, so the whole file stays in
     * memory.
     */
    private var fileBytes: ByteArray? = null

    @NonNull
    private fun prepareFilePart(partName: String,
                                name: String,
                                length: Long,
                                fileInputStream: InputStream): MultipartBody.Part {
        // create RequestBody instance from the stream
        val requestFile = create(MediaType.parse("application/octet-stream"), length, fileInputStream)

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, name, requestFile)
    }

    /**
     * The returned body is bound to the given stream and to this holder's fileBytes, so all bodies
     * share one copy of the data.
     */
    fun create(contentType: MediaType?, fileLength: Long, file: InputStream): RequestBody {
        return object : RequestBody() {
            override fun contentType(): MediaType? {
                return contentType
            }

            /**
             * A given fileLength must match the bytes the stream yields; the default of 0 reports
             * the length as unknown.
             */
            override fun contentLength(): Long {
                return if (fileLength > 0) fileLength else -1
            }

            override fun writeTo(sink: BufferedSink) {
                var source: Source? = null
                try {
                    source = Okio.source(file)
                    // The stream can be read only once, so later writes send the bytes kept here.
                    val bytes = fileBytes ?: Okio.buffer(source).readByteArray().also { fileBytes = it }
                    sink.write(bytes)
                } finally {
                    // Closing an Okio source made from an InputStream also closes that stream, so
                    // after the first write only fileBytes can supply the data.
                    Util.closeQuietly(source)
                }
            }
        }
    }
}
