/*
 * Declares a Retrofit service that POSTs one multipart file part to a full URL and emits the
 * response body as text through an RxJava Observable; the overloads can add plain form fields,
 * sent as further parts, and request headers.
 */
package com.jallevel.foundation.network.retrofit.request

import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url

interface UploadRequest {
    @Multipart
    @POST
    fun uploadFileWithHeader(@Url url: String,
                   @Part file: MultipartBody.Part,
                   @PartMap params: Map<String, String>,
                   @HeaderMap headerMap: Map<String, String>): Observable<String>

    @Multipart
    @POST
    fun uploadFile(@Url url: String,
                   @Part file: MultipartBody.Part,
                   @PartMap params: Map<String, String>): Observable<String>

    /**
     * Named apart from uploadFile because an overload taking a URL, a part and a Map would clash
     * with the PartMap overload above.
     */
    @Multipart
    @POST
    fun uploadFileWithHeader(@Url url: String,
                   @Part file: MultipartBody.Part,
                   @HeaderMap headerMap: Map<String, String>): Observable<String>

    @Multipart
    @POST
    fun uploadFile(@Url url: String,
                   @Part file: MultipartBody.Part): Observable<String>
}
