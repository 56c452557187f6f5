/*
 * Declares a Retrofit service whose put overloads each send a PUT to a full URL and emit the
 * response body as text through an RxJava Observable; they differ only in whether a body and
 * headers are sent.
 */
package com.jallevel.foundation.network.retrofit.request

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.PUT
import retrofit2.http.Url

interface PutRequest {
    @PUT
    fun put(@Url url: String, @Body body: String?, @HeaderMap headerMap: Map<String, String>) : Observable<String>

    @PUT
    fun put(@Url url: String, @HeaderMap params: Map<String, String>) : Observable<String>

    @PUT
    fun put(@Url url: String, @Body body: String?) : Observable<String>

    @PUT
    fun put(@Url url: String) : Observable<String>
}
