/*
 * Declares a Retrofit service that sends one multipart file part with PUT to a full URL, with or
 * without a map of extra request headers, and emits the response body as text through an RxJava
 * Observable.
 */
package com.jallevel.foundation.network.retrofit.request

import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Url

interface PutUploadRequest {
    @Multipart
    @PUT
    fun uploadFile(@Url url: String,
                   @Part file: MultipartBody.Part,
                   @HeaderMap headerMap: Map<String, String>): Observable<String>

    @Multipart
    @PUT
    fun uploadFile(@Url url: String,
                   @Part file: MultipartBody.Part): Observable<String>
}
