/*
 * Shows a web page in a Fragment by inflating fragment_web and handing its fl_container
 * FrameLayout to a WebViewHelper. The helper is built once, in onCreateView, from the activity,
 * webInterface and url. Both properties therefore need setting before the view exists to be used
 * at construction. Later url assignments are forwarded through setCurrentUrl, but a later
 * webInterface replacement is not.
 */
package com.jallevel.foundation.webview

import android.net.http.SslError
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.jallevel.foundation.R

open class WebFragment : Fragment() {
    var rootView: View? = null
    var mWebViewHelper: WebViewHelper? = null
    /**
     * Default callbacks: each query returns false and each notification is ignored, except SSL
     * errors, which are cancelled.
     */
    var webInterface: WebViewHelper.WebViewInterface = object : WebViewHelper.WebViewInterface {
        override fun checkNetwork(): Boolean {
            return false
        }

        override fun doError(isError: Boolean) {

        }


        override fun onHideCustomView() {

        }


        override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {

        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // Do not load pages whose certificate failed validation
            handler?.cancel()
        }


        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return false
        }

        override fun onPageLoadFinish() {}
        override fun initTitle(view: WebView?): Boolean {
            return false
        }
    }

    /**
     * Before onCreateView this only stores the value for initWebView; afterwards every assignment,
     * even an unchanged one, is passed to the helper.
     */
    var url: String = ""
        set(value) {
            field = value
            if (rootView != null && mWebViewHelper != null) {
                mWebViewHelper!!.setCurrentUrl(field)
            }
        }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_web, container, false)
        initWebView()
        return rootView
    }


    /**
     * Open for subclasses; an override that skips this leaves mWebViewHelper null, so later url
     * assignments are only stored.
     */
    protected open fun initWebView() {
        mWebViewHelper = WebViewHelper(activity, webInterface, url)
        mWebViewHelper?.setContainerLayout(rootView?.findViewById<FrameLayout>(R.id.fl_container))
    }


}
