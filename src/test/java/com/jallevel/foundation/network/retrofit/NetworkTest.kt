/*
 * Robolectric tests for the Retrofit layer against a MockWebServer. In each test RetrofitHelper
 * points at the server, holders are sent through sendRequest or getObservable, and the main looper
 * is run until the Recorder observer reports an end. Between them the tests cover POST, PUT, GET,
 * download and multipart upload bodies and headers, requests bound to an activity's lifecycle, and
 * an INetObserver's loading dialog. They also cover errors with no observer, ReLoginCenter's tag,
 * re-login driven by the ReLogin handler, and failing unsent when the device reports no
 * connection.
 */
package com.jallevel.foundation.network.retrofit

import android.app.Activity
import android.app.Dialog
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.jallevel.foundation.idleUntil
import com.jallevel.foundation.network.retrofit.request.DownloadRequest
import com.jallevel.foundation.network.retrofit.request.GetRequest
import com.jallevel.foundation.startScreen
import com.jallevel.foundation.widget.loading.CustomProgressDialogHelper
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.Serializable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * A data class, so parsed answers compare by their fields in the assertions.
     */
    data class Answer(val name: String? = null, val count: Long? = null) : Serializable

    /**
     * Keeps every value, the error, and whether the request ended or was cancelled. Each override
     * calls the base class first, so BaseHttpObserver's dialog handling still runs.
     */
    class Recorder<T> : BaseHttpObserver<T>() {
        val values = mutableListOf<T>()
        var error: Throwable? = null
        var done = false
        var cancelled = false

        override fun onNext(t: T & Any) {
            values.add(t)
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            error = e
            done = true
        }

        override fun onComplete() {
            super.onComplete()
            done = true
        }

        override fun cancel() {
            super.cancel()
            cancelled = true
        }
    }

    /**
     * The base class finds GetRequest from this holder's type argument and creates it. reSet
     * clears reLoginFlag each time the request is built.
     */
    class GetHolder(private val url: String) : HttpServicesHolder<GetRequest, String>() {
        override fun getHttpObservable(instance: GetRequest): Observable<String> {
            reSet()
            return instance.get(url)
        }
    }

    /**
     * An answer equal to expired counts as an invalid login, and isAuthTimeOut reports the
     * timedOut flag. reLogin counts each call and returns newTag, and the failed-login test passes
     * null so that reLoginFailed is reached.
     */
    class ReLogin(private val newTag: String?, private val timedOut: Boolean = false) : ReLoginCenterHandler() {
        var reLogins = 0
        var failed = false

        override fun <T> isAuthInvalid(json: T) = json == "expired"

        override fun isAuthTimeOut() = timedOut

        override fun getAuthInvalidResult() = "expired"

        override fun reLogin(): String? {
            reLogins++
            return newTag
        }

        override fun reLoginFailed() {
            failed = true
        }
    }

    /**
     * JUnit makes a new NetworkTest for each test, so every test gets its own server.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // RetrofitHelper is global, so it is reset to this server with no re-login handler; a
        // handler from an earlier test cannot leak in.
        init(null)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Tests that need a handler or their own Gson call this again after setUp, replacing the setup
     * made there.
     */
    private fun init(handler: ReLoginHandler?, gson: Gson? = null) =
        RetrofitHelper.init(server.url("/").toString(), OkHttpClient(), handler, gson)

    @Test
    fun postSendsTheBodyWithHeadersAndReturnsTheAnswerParsedOrAsText() {
        // Two answers are queued in order. The first is parsed into Answer, and the second comes
        // back as raw text because its answer type is String.
        server.enqueue(MockResponse().setBody("""{"name":"b","count":3}"""))
        server.enqueue(MockResponse().setBody("plain"))
        val parsed = Recorder<Answer>()
        // The last map goes out as request headers, as the X-Token check on the recorded request
        // shows.
        PostRequestHolder("post", Answer::class.java, Answer("a", 2), null, mapOf("X-Token" to "t")).sendRequest(parsed)
        idleUntil { parsed.done }
        val text = Recorder<String>()
        PostRequestHolder("post", String::class.java, "as is").sendRequest(text)
        idleUntil { text.done }

        assertEquals(listOf(Answer("b", 3)), parsed.values)
        assertEquals(listOf("plain"), text.values)
        // takeRequest returns requests in the order the server got them, so first is the Answer
        // post.
        val first = server.takeRequest()
        assertEquals("POST /post", "${first.method} ${first.path}")
        assertEquals("t", first.getHeader("X-Token"))
        // The body is the Answer written as JSON, with its fields in declaration order.
        assertEquals("""{"name":"a","count":2}""", first.body.readUtf8())
        // A String body goes out unchanged, not as a quoted JSON string.
        assertEquals("as is", server.takeRequest().body.readUtf8())
    }

    @Test
    fun putSendsJsonThroughTheCallersOwnGson() {
        // realGson is shared between tests, so it is cleared before init gets a plain Gson.
        NetUtils.realGson = null
        init(null, Gson())
        server.enqueue(MockResponse().setBody("""{"name":"b"}"""))
        val parsed = Recorder<Answer>()
        PutRequestHolder("put", Answer::class.java, Answer("a"), null, mapOf("X-Token" to "t")).sendRequest(parsed)
        idleUntil { parsed.done }

        assertEquals(listOf(Answer("b")), parsed.values)
        val request = server.takeRequest()
        assertEquals("PUT t", "${request.method} ${request.getHeader("X-Token")}")
        // A plain Gson leaves out null fields, so the null count does not appear.
        assertEquals("""{"name":"a"}""", request.body.readUtf8())
    }

    @Test
    fun uploadsSendTheStreamAsOnePartWithItsFileNameAndTheFormFields() {
        server.enqueue(MockResponse().setBody("posted"))
        server.enqueue(MockResponse().setBody("put"))
        val bytes = "content".toByteArray()
        val posted = Recorder<String>()
        // The stream becomes one part named file with file name a.txt, and the final map becomes
        // the extra form field kind.
        UploadRequestHolder("upload", String::class.java, ByteArrayInputStream(bytes), bytes.size.toLong(),
            "a.txt", "file", mapOf("X-Token" to "t"), mapOf("kind" to "log")).sendRequest(posted)
        idleUntil { posted.done }
        val put = Recorder<String>()
        PutUploadRequestHolder("upload", String::class.java, ByteArrayInputStream(bytes), bytes.size.toLong(),
            "b.txt", "file").sendRequest(put)
        idleUntil { put.done }

        assertEquals(listOf("posted"), posted.values)
        assertEquals(listOf("put"), put.values)
        val first = server.takeRequest()
        val body = first.body.readUtf8()
        assertEquals("POST t", "${first.method} ${first.getHeader("X-Token")}")
        // The whole body is the failure message, to show what was sent.
        assertTrue(body, body.contains("name=\"file\"; filename=\"a.txt\"") && body.contains("content"))
        assertTrue(body, body.contains("name=\"kind\"") && body.contains("log"))
        val second = server.takeRequest()
        assertEquals("PUT", second.method)
        assertTrue(second.body.readUtf8().contains("filename=\"b.txt\""))
    }

    @Test
    fun uploadsWithoutALengthAreResentWholeAfterReLogin() {
        // Each upload first gets a 401 and then ok, so each is sent twice with a re-login between.
        init(ReLogin("tag2"))
        repeat(2) {
            server.enqueue(MockResponse().setResponseCode(401))
            server.enqueue(MockResponse().setBody("ok"))
        }
        val bytes = "content".toByteArray()
        val posted = Recorder<String>()
        // No length is passed here, unlike in the upload test above.
        UploadRequestHolder("upload", String::class.java, ByteArrayInputStream(bytes), name = "a.txt",
            partName = "file", headerMap = null).sendRequest(posted)
        idleUntil { posted.done }
        val put = Recorder<String>()
        PutUploadRequestHolder("upload", String::class.java, ByteArrayInputStream(bytes), name = "b.txt",
            partName = "file", headerMap = null).sendRequest(put)
        idleUntil { put.done }

        assertEquals(listOf("ok", "ok"), posted.values + put.values)
        // All four recorded bodies, both refused sends and both resends, must carry the whole
        // content.
        repeat(4) { assertTrue(server.takeRequest().body.readUtf8().contains("content")) }
    }

    @Test
    fun getAndDownloadOverloadsThatTakeABodySendItAsAQueryParameter() {
        server.enqueue(MockResponse().setBody("got"))
        server.enqueue(MockResponse().setBody("file"))
        val got = Recorder<String>()
        RetrofitHelper.sendRequest(object : HttpServicesHolder<GetRequest, String>() {
            // This overload takes a body string and a header map; the server sees the body as the
            // query parameter body=q.
            override fun getHttpObservable(instance: GetRequest) = instance.get("get", "q", mapOf("X-Token" to "t"))
        }, got)
        idleUntil { got.done }
        val downloaded = Recorder<ResponseBody>()
        RetrofitHelper.sendRequest(object : HttpServicesHolder<DownloadRequest, ResponseBody>() {
            override fun getHttpObservable(instance: DownloadRequest) = instance.download("file", "r")
        }, downloaded)
        idleUntil { downloaded.done }

        assertEquals(listOf("got"), got.values)
        // A download answer is a raw ResponseBody, so only its arrival is checked.
        assertEquals(1, downloaded.values.size)
        assertEquals("/get?body=q", server.takeRequest().path)
        assertEquals("/file?body=r", server.takeRequest().path)
    }

    @Test
    fun ownHoldersRunUnboundAndBoundToAScreenUntilItStops() {
        server.enqueue(MockResponse().setBody("free"))
        server.enqueue(MockResponse().setBody("bound"))
        // The third answer never comes, so the last request stays open until the screen stops.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val free = Recorder<String>()
        RetrofitHelper.sendRequest(GetHolder("get"), free)
        idleUntil { free.done }
        val screen = startScreen()
        val bound = Recorder<String>()
        // getObservable binds the request to the activity's lifecycle, and the Recorder is
        // subscribed directly without sendRequest.
        RetrofitHelper.getObservable(screen.get(), GetHolder("get")).subscribe(bound)
        idleUntil { bound.done }
        val stopped = Recorder<String>()
        RetrofitHelper.sendRequest(screen.get(), GetHolder("get"), stopped)
        // Waiting for all three requests makes sure the third is on the wire before the screen
        // stops.
        server.takeRequest()
        server.takeRequest()
        server.takeRequest()
        // Stopping the screen ends the third request, which finishes with no value.
        screen.pause().stop()
        idleUntil { stopped.done }

        assertEquals(listOf("free"), free.values)
        assertEquals(listOf("bound"), bound.values)
        assertEquals(emptyList<String>(), stopped.values)
    }

    @Test
    fun theLoadingDialogClosesWhenTheRequestEndsAndItsDismissalDisposesTheRequest() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Shows a real Dialog on the activity, counts dismissLoadingDialog calls and keeps the
        // last error text.
        val net = object : INetObserver {
            var dialog: Dialog? = null
            var closed = 0
            var message: String? = null
            override fun showLoadingDialog() = Dialog(activity).also { it.show(); dialog = it }
            override fun dismissLoadingDialog() {
                closed++
            }

            override fun showErrorMessage(errorMessage: String) {
                message = errorMessage
            }
        }
        // The 500 ends the first request with an HTTP error. The second request never gets an
        // answer, so it stays running.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val failed = Recorder<String>()
        PostRequestHolder("post", String::class.java).sendRequest(failed, null, net)
        idleUntil { failed.done }
        // BaseHttpObserver.onError closed the dialog once and passed the exception message to
        // showErrorMessage.
        assertEquals(1, net.closed)
        assertEquals("HTTP 500 Server Error", net.message)

        val running = Recorder<String>()
        PostRequestHolder("post", String::class.java).sendRequest(running, null, net)
        server.takeRequest()
        server.takeRequest()
        // Dismissing the dialog by hand disposes the request, which reaches cancel on the observer
        // instead of onError or onComplete.
        net.dialog!!.dismiss()
        idleUntil { running.cancelled }
        assertTrue(!running.done)
    }

    @Test
    fun aRequestWithoutAnObserverDropsItsErrorAndADisposedOneLeavesTheReLoginCenter() {
        val unhandled = mutableListOf<Throwable>()
        // The global RxJava handler collects any error that is not delivered. The list must stay
        // empty, so a request with a null observer drops its 500 error.
        RxJavaPlugins.setErrorHandler { unhandled.add(it) }
        try {
            server.enqueue(MockResponse().setResponseCode(500))
            var ended = false
            val failing = PostRequestHolder("post", String::class.java).getGetObservable().doOnTerminate { ended = true }
            // The lifecycle and the observer are both null, and the cast picks the overload that
            // takes a BaseHttpObserver.
            RetrofitHelper.sendRequest(null, failing, null as BaseHttpObserver<String>?)
            idleUntil { ended }
            assertEquals(emptyList<Throwable>(), unhandled)
        } finally {
            // The handler is removed in finally, so later tests get RxJava's default behaviour
            // back.
            RxJavaPlugins.setErrorHandler(null)
        }

        // ReLoginCenter.tag is shared state, so it is cleared before checking what the holders put
        // there.
        ReLoginCenter.tag = null
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val unsent = PostRequestHolder("post", String::class.java).apply { tag = "t0" }
        // Building the observable without subscribing leaves the center's tag unset.
        unsent.getGetObservable()
        assertEquals(null, ReLoginCenter.tag)
        val holder = PostRequestHolder("post", String::class.java).apply { tag = "t1" }
        val running = holder.getGetObservable().subscribe()
        server.takeRequest()
        // Once the request is subscribed and on the wire, the holder's tag becomes the center's
        // tag, and disposing the request clears it again.
        assertEquals("t1", ReLoginCenter.tag)
        running.dispose()
        assertEquals(null, ReLoginCenter.tag)
    }

    @Test
    fun anUnauthorizedAnswerLogsInAgainOnceAndResendsUnderTheNewTag() {
        val handler = ReLogin("tag2")
        init(handler)
        // One 401 and then ok: the handler logs in once, the holder takes the new tag, and the
        // request reaches the server twice in all.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("ok"))
        val holder = PostRequestHolder("post", String::class.java)
        val result = Recorder<String>()
        holder.sendRequest(result)
        idleUntil { result.done }

        assertEquals(listOf("ok"), result.values)
        assertEquals(1, handler.reLogins)
        assertEquals("tag2", holder.tag)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aTimedOutLoginLogsInFirstThenTheAnswerEndsTheRequestAndClosesItsDialog() {
        // With timedOut true the login happens before the first send, so a single queued answer is
        // enough.
        val handler = ReLogin("tag3", timedOut = true)
        init(handler)
        server.enqueue(MockResponse().setBody("after login"))
        val loading = CustomProgressDialogHelper(startScreen().get())
        val net = object : INetObserver {
            override fun showLoadingDialog(): Dialog = loading.run { createCustomProgressDialog("", false); progressDialog }
            override fun dismissLoadingDialog() = loading.closeCustomProgressDialog()
            override fun showErrorMessage(errorMessage: String) = Unit
        }
        val holder = PostRequestHolder("orders", String::class.java, "q")
        val result = Recorder<String>()
        holder.sendRequest(result, null, net)
        // Read after sendRequest has asked for the loading dialog, so its state can be checked
        // once the request ends.
        val dialog = loading.progressDialog
        idleUntil { result.done }

        assertEquals(listOf("after login"), result.values)
        assertEquals("1 tag3", "${handler.reLogins} ${holder.tag}")
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun aFailedReLoginFailsEveryPendingRequest() {
        val handler = ReLogin(null)
        init(handler)
        val first = CountDownLatch(1)
        // Path /a answers 401 at once. Every other path waits up to ten seconds for the latch
        // before answering ok, so b is still pending while a's re-login fails.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/a") return MockResponse().setResponseCode(401)
                first.await(10, TimeUnit.SECONDS)
                return MockResponse().setBody("ok")
            }
        }
        val a = Recorder<String>()
        val b = Recorder<String>()
        PostRequestHolder("b", String::class.java).sendRequest(b)
        // Waiting until b has reached the server makes sure it is in flight before a is sent.
        server.takeRequest()
        PostRequestHolder("a", String::class.java).sendRequest(a)
        idleUntil { a.done }
        // b's answer is released only after a has failed. b still ends with LoginFailedException
        // and no value, because the failed re-login marked it.
        first.countDown()
        idleUntil { b.done }

        assertTrue(handler.failed)
        assertTrue(a.error is LoginFailedException)
        assertTrue(b.error is LoginFailedException)
        assertEquals(emptyList<String>(), b.values)
    }

    @Test
    fun withNoConnectionTheRequestFailsUnsent() {
        val screen = startScreen().get()
        // The shadow reports no active network, so the connection check finds none for this
        // activity.
        shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val result = Recorder<String>()
        PostRequestHolder("post", String::class.java).sendRequest(result, screen)
        idleUntil { result.done }

        assertTrue(result.error is NetworkNotConnectedException)
        // The request failed before anything reached the server.
        assertEquals(0, server.requestCount)
    }
}
