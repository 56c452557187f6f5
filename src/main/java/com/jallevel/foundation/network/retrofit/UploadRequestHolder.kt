/*
 * Builds a multipart file upload request and turns its string response into a value of type T.
 * getHttpObservable wraps the input stream as one octet-stream part and picks an UploadRequest
 * call based on which of body and headerMap are set. getGetObservable passes this holder to
 * RetrofitHelper with a transformer that maps each response through resultHandler. The sendRequest
 * overloads hand that observable to RetrofitHelper.sendRequest.
 */
package com.jallevel.foundation.network.retrofit

import android.support.annotation.NonNull

import com.jallevel.foundation.network.retrofit.request.UploadRequest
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

open class UploadRequestHolder<T> @JvmOverloads constructor(
    protected val url: String,
    protected var clazz: Class<T>,
    protected var fileInputStream: InputStream,
    var length: Long = 0,
    var name: String,
    var partName: String,
    protected var headerMap: Map<String, String>?,
    protected var body: Map<String, String>? = null
) : HttpServicesHolder<UploadRequest, String>() {

    var observeOnMainFlag = true

    var needReLoginFlag = true

    /**
     * When clazz is String, the raw response is returned as is through a cast. For any other
     * class, it is parsed as JSON into clazz with NetUtils.gson. Callers can replace this function
     * to parse differently.
     */
    var resultHandler : Function<String,T> = Function {
        if (String::class.java == clazz) {
            clazz.cast(it)
        } else {
            NetUtils.gson.fromJson<T>(it, clazz)
        }
    }

    /**
     * There are four cases. With both body and headers set, it uses uploadFileWithHeader(url,
     * file, body, headerMap). With only body, it uses uploadFile(url, file, body). With only
     * headers, it uses uploadFileWithHeader(url, file, headerMap). With neither, it uses
     * uploadFile(url, file).
     */
    override fun getHttpObservable(instance: UploadRequest): Observable<String> {
        reSet()
        val headerMap = this.headerMap
        // A new part is built on each call, but once its bytes have been cached they are reused.
        val file = prepareFilePart(partName, name, length, fileInputStream)
        val body = this.body
        return if (body != null) {
            if (headerMap != null) {
                instance.uploadFileWithHeader(url, file, body, headerMap)
            } else {
                instance.uploadFile(url, file, body)
            }
        } else {
            if (headerMap == null) {
                instance.uploadFile(url, file)
            } else {
                instance.uploadFileWithHeader(url, file, headerMap)
            }
        }
    }

    @Synchronized
    fun getGetObservable(lifecycleProvider: LifecycleProvider<*>? = null): Observable<T> {
        // Both branches apply the same resultHandler mapping and observeOnMainFlag. The only
        // difference is whether the re-login path of RetrofitHelper is used.
        return if (needReLoginFlag) {
            RetrofitHelper.getObservable(
                lifecycleProvider,
                this,
                ObservableTransformer { upstream ->
                    upstream.map(resultHandler)
                },
                observeOnMainFlag
            )
        } else {
            RetrofitHelper.getObservableWithoutReLogin(
                lifecycleProvider,
                this,
                ObservableTransformer { upstream ->
                    upstream.map(resultHandler)
                },
                observeOnMainFlag
            )
        }
    }

    @Synchronized
    fun sendRequest(observer: BaseHttpObserver<T>, lifecycleProvider: LifecycleProvider<*>? = null, netObserver: INetObserver? = null) {
        RetrofitHelper.sendRequest(netObserver, getGetObservable(lifecycleProvider), observer)
    }

    @Synchronized
    fun sendRequest(observer: BaseHttpObserver<T>, lifecycleProvider: LifecycleProvider<*>? = null) {
        // A lifecycle provider that also implements INetObserver serves as the net observer too;
        // otherwise no net observer is passed.
        sendRequest(
            observer, lifecycleProvider,
            (if (lifecycleProvider is INetObserver) lifecycleProvider else null)
        )
    }

    @Synchronized
    fun sendRequest(observer: BaseHttpObserver<T>) {
        // No lifecycle binding and no net observer are used.
        sendRequest(observer, null, null)
    }

    /**
     * This stays null until the first writeTo. After that, every body created by this holder
     * writes these bytes instead of reading the stream.
     */
    private var fileBytes: ByteArray? = null

    @NonNull
    private fun prepareFilePart(
        partName: String,
        name: String,
        length: Long,
        fileInputStream: InputStream
    ): MultipartBody.Part {
        // The content type is always application/octet-stream, whatever the file name.
        val requestFile = create(
            MediaType.parse("application/octet-stream"),
            length, fileInputStream
        )

        // partName is the form field name and name is the file name sent in that part.
        return MultipartBody.Part.createFormData(partName, name, requestFile)
    }

    fun create(contentType: MediaType?, fileLength: Long, file: InputStream): RequestBody {

        return object : RequestBody() {
            override fun contentType(): MediaType? {
                return contentType
            }

            // A given fileLength is reported as given and never checked against the bytes the
            // stream yields; the default of 0 reports the length as unknown.
            override fun contentLength(): Long {
                return if (fileLength > 0) fileLength else -1
            }

            // Closing the Okio source also closes the wrapped InputStream. The stream is therefore
            // used up after the first write, so its bytes are kept for a later write or a request
            // re-sent after re-login.
            override fun writeTo(sink: BufferedSink) {
                var source: Source? = null
                try {
                    // The source is opened on every write, even when cached bytes are used, so
                    // that the finally block can close it.
                    source = Okio.source(file)
                    val bytes = fileBytes ?: Okio.buffer(source).readByteArray().also { fileBytes = it }
                    sink.write(bytes)

                } finally {
                    Util.closeQuietly(source)
                }
            }
        }
    }
}
