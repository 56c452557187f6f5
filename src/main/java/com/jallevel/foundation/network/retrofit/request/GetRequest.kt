package com.jallevel.foundation.network.retrofit.request

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Url

interface GetRequest {
    @GET
    fun get(@Url url: String, @Body body: String?, @HeaderMap headerMap: Map<String, String>): Observable<String>

    @GET
    fun get(@Url url: String, @HeaderMap params: Map<String, String>) : Observable<String>

    @GET
    fun get(@Url url: String, @Body body: String?) : Observable<String>

    @GET
    fun get(@Url url: String) : Observable<String>

}
