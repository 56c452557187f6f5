package com.jallevel.foundation.network.retrofit.request

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadRequest {
    // A GET carries no body, so a body given here is sent as the query parameter "body"; null
    // leaves it out.
    @GET
    @Streaming
    fun download(@Url url: String, @Query("body") body: String?): Observable<ResponseBody>

    @GET
    @Streaming
    fun download(@Url url: String): Observable<ResponseBody>
}
