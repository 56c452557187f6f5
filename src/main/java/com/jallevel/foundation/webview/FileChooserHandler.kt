/*
 * Declares the callback a WebView host implements to answer a page's file-upload request, given
 * the platform's result callback and chooser parameters.
 */
package com.jallevel.foundation.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

interface FileChooserHandler {
    /**
     * 处理文件上传, web请求选择文件时调用, 参见[WebView.setWebChromeClient].
     */
    fun onShowFileChooser(
        webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean
}
