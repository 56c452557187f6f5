package com.jallevel.foundation.network.retrofit.request

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query
import retrofit2.http.Url

interface GetRequest {
    // A GET carries no body, so a body given here is sent as the query parameter "body"; null
    // leaves it out.
    @GET
    fun get(@Url url: String, @Query("body") body: String?, @HeaderMap headerMap: Map<String, String>): Observable<String>

    @GET
    fun get(@Url url: String, @HeaderMap params: Map<String, String>) : Observable<String>

    @GET
    fun get(@Url url: String, @Query("body") body: String?) : Observable<String>

    @GET
    fun get(@Url url: String) : Observable<String>

}
