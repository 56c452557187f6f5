/*
 * Declares a Retrofit service whose post overloads each send a POST to a full URL and emit the
 * response body as text through an RxJava Observable; they differ only in whether a body and
 * headers are sent.
 */
package com.jallevel.foundation.network.retrofit.request

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

interface PostRequest {
    @POST
    fun post(@Url url: String, @Body body: String?, @HeaderMap headerMap: Map<String, String>): Observable<String>

    @POST
    fun post(@Url url: String, @HeaderMap params: Map<String, String>) : Observable<String>

    @POST
    fun post(@Url url: String, @Body body: String?) : Observable<String>

    @POST
    fun post(@Url url: String) : Observable<String>
}
