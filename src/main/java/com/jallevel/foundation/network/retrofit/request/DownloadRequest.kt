package com.jallevel.foundation.network.retrofit.request

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadRequest {
    @GET
    @Streaming
    fun download(@Url url: String, @Body body: String?): Observable<ResponseBody>

    @GET
    @Streaming
    fun download(@Url url: String): Observable<ResponseBody>
}
