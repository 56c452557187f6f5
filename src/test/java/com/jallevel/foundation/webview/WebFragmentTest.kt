/*
 * Checks the web fragment and its helper under Robolectric by attaching a real fragment to a
 * resumed activity, then driving the web view's shadowed clients by hand instead of loading pages.
 * show() builds the fragment, wraps its web interface so every doError value lands in errors, and
 * commits it synchronously so the helper exists on return. Each test then fires client callbacks
 * and advances the main looper's clock to reach delayed work, such as hiding the progress bar or
 * reporting a page-load timeout.
 */
package com.jallevel.foundation.webview

import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.webkit.WebSettings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebFragmentTest {
    /**
     * JUnit makes a new test-class instance for each test, so every test gets a fresh resumed
     * activity and an empty errors list.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val errors = mutableListOf<Boolean>()
    private val url = "http://localhost/page"

    private fun show(): WebViewHelper {
        val fragment = WebFragment()
        fragment.url = url
        // Delegation keeps every other interface method going to the fragment's existing
        // interface, which is read before the assignment; only doError is intercepted.
        fragment.webInterface = object : WebViewHelper.WebViewInterface by fragment.webInterface {
            override fun doError(loadError: Boolean) {
                errors.add(loadError)
            }
        }
        // commitNow runs the transaction at once, so the fragment's view and mWebViewHelper exist
        // before the next line; the `!!` fails the test if they do not.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.mWebViewHelper!!
    }

    @Test
    fun webFragmentLoadsItsUrlShowsProgressAndReportsLoadErrors() {
        val helper = show()
        val webView = helper.getmWebView()
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        val progress = helper.progressBar
        progress.layout(0, 0, 200, 3)
        // With the bar laid out 200 pixels wide, progress 40 should fill 40% of it, so the last
        // drawn rectangle must end at x = 80.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        var drawnTo = 0f
        progress.draw(object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                drawnTo = right
            }
        })
        assertEquals(80f, drawnTo)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        // The bar must be hidden within 300 ms of reaching 100, which means the hiding is posted
        // to the main looper rather than done at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.GONE, progress.visibility)

        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "unreachable", url)
        assertEquals(true, errors.last())
    }

    @Test
    fun aPageThatDoesNotLoadWithinFifteenSecondsIsReportedAsAnError() {
        val webView = show().getmWebView()
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        // After 14 s the last reported value must be false; last() throws on an empty list, so
        // something must already have been reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertEquals(false, errors.last())

        // Two more seconds (16 s in all) must pass the timeout and report true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(true, errors.last())
    }

    @Test
    fun theHelperShowsTitlesAddsBridgesAndHeadersAndSendsDownloadsToTheBrowser() {
        val webView = show().getmWebView()
        val helper = WebViewHelper(activity, null)
        val title = TextView(activity)
        helper.setTitletv(title)
        helper.addWebJsBridge(object : WebViewHelper.WebJsBridge {
            override fun getBridgeName() = "bridge"
        })
        helper.setAdditionalHttpHeaders(mapOf("X-Token" to "t"))
        // The second helper is given the grandparent of the fragment's web view as its container,
        // and it then supplies its own web view, which the rest of the test uses.
        helper.setContainerLayout(webView.parent.parent as android.widget.FrameLayout)
        val shown = helper.getmWebView()
        helper.loadUrl(url)
        shadowOf(shown).webChromeClient.onReceivedTitle(shown, "Title")
        shadowOf(shown).downloadListener.onDownloadStart("http://localhost/file.apk", "", "", "", 0)

        assertEquals("Title", title.text.toString())
        assertNotNull(shadowOf(shown).getJavascriptInterface("bridge"))
        assertEquals(mapOf("X-Token" to "t"), shadowOf(shown).lastAdditionalHttpHeaders)
        assertEquals(Uri.parse("http://localhost/file.apk"), shadowOf(activity).nextStartedActivity.data)

        helper.setFragmentFlag(true)
        WebViewHelper.mWebActivityClass = FragmentActivity::class.java
        try {
            assertTrue(shadowOf(shown).webViewClient.shouldOverrideUrlLoading(shown, "http://localhost/next"))
        } finally {
            // mWebActivityClass is static, so it is reset even when the assertion fails, keeping
            // it out of later tests.
            WebViewHelper.mWebActivityClass = null
        }
        assertEquals("http://localhost/next", shadowOf(activity).nextStartedActivity.getStringExtra(WebViewHelper.KEY_WEB_VIEW_URL))
    }
}
