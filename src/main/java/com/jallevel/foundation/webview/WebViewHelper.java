/*
 * Embeds an Android WebView into a FrameLayout supplied by the host, configures its settings,
 * JavaScript bridges, clients and the title, back and progress views, and forwards page events to
 * a WebViewInterface. Nothing is built until setContainerLayout is called, so colour, user agent
 * and bridges set before then are applied when the view is built. Each page start arms a
 * CountDownHelper; page progress, page finish, an error or loadUrl sets isPageFinish and stops it,
 * and if the countdown ends while isPageFinish is still false the page is reported through
 * doError(true). onDestroy stops the countdown and destroys the view.
 */
package com.jallevel.foundation.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallevel.foundation.R;
import com.jallevel.foundation.util.CountDownHelper;
import com.jallevel.foundation.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the countdown listener so that CountDownHelper's onFinish can report pages that time
 * out.
 */
public class WebViewHelper implements CountDownHelper.ICountDownListener {
    /**
     * Intent extra under which shouldOverrideUrlLoading passes a link's URL to mWebActivityClass
     * while fragmentFlag is set.
     */
    public static final String KEY_WEB_VIEW_URL = "key_web_view_url";
    /**
     * 15 * 1000 = 15000, the duration handed to the CountDownHelper that both constructors create.
     */
    private static final int COUNT_DOWN_TIME = 15 * 1000;
    private static final String COUNT_DOWN_KEY = "WEB_VIEW_COUNT_DOWN";

    /**
     * Holds bridges added before the WebView exists; initWebView registers them and then nulls the
     * list, after which addWebJsBridge registers new bridges directly.
     */
    private List<WebJsBridge> mJsBridgeList = null;

    /**
     * Static, so one value is shared by every helper; while it is null, links in fragment mode
     * load in place.
     */
    public static Class<? extends Activity> mWebActivityClass = null;

    private ProgressSeek mProgressBar;

    private TextView titletv;
    private String color;
    private FrameLayout containerLayout;
    /**
     * The host activity: used to inflate the layout, resolve private directories, show dialogs,
     * start activities and finish on back.
     */
    private Activity mContext;
    private WebViewInterface mWebViewInterface;
    private View goBackll;
    private String userAgent = null;
    /**
     * Loaded when the view is built, and compared with each page URL to decide whether to show the
     * back view.
     */
    private String mCurrentUrl;
    private boolean isLoadError;
    private WebView mWebView;
    /**
     * When true, links to any URL other than mCurrentUrl open in a new mWebActivityClass activity.
     */
    private boolean fragmentFlag;

    /**
     * When false, pressing back with no history only hides the keyboard and keeps the activity
     * open.
     */
    private boolean canFinish = true;
    /**
     * Is false only from onPageStarted until the first positive progress, page finish or error;
     * onFinish reads it to decide on a timeout error.
     */
    private boolean isPageFinish;
    private boolean loadErrorUrl;
    private CountDownHelper countDownHelper;
    /**
     * When non-null, these headers are sent with every load made through loadUrl.
     */
    private Map<String, String> additionalHttpHeaders;
    private ShouldInterceptRequestListener mShouldInterceptRequestListener;
    private DoUpdateVisitedHistoryListener mDoUpdateVisitedHistoryListener;
    private GeolocationPermissionsShowPromptListener geolocationPermissionsShowPromptListener;
    private FileChooserHandler mFileChooserHandler;

    /**
     * Loads the URL at once if the view exists and the URL is non-empty; otherwise initWebView
     * loads it when the view is built. Exceptions here are swallowed.
     */
    public void setCurrentUrl(String mCurrentUrl) {
        this.mCurrentUrl = mCurrentUrl;
        try {
            if (mWebView != null && mCurrentUrl != null && !("").equals(mCurrentUrl)) {
                loadUrl(mCurrentUrl);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Turns the loading or error view into a retry button.
     */
    public void setLoadingView(View loadingView) {
        if (loadingView != null) {
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        isLoadError = false;
                        // If checkNetwork returns true the click ends here without a reload, and
                        // the interface handles the network state.
                        if (mWebViewInterface.checkNetwork()) return;

                        // doError(false) stops the countdown and tells the interface the error is
                        // cleared; the reload's onPageStarted then arms a new countdown.
                        doError(false);
                        if (mWebView != null) mWebView.reload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

    }

    /**
     * Back steps through page history first; only with no history left does it hide the keyboard
     * and, if canFinish, finish the activity.
     */
    public void onGoBackEvent() {
        if (mWebView == null) return;

        try {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                toHide();
                if (canFinish) {
                    mContext.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The view is made visible by the page callbacks once a page URL differs from mCurrentUrl, and
     * the helper never hides it again.
     */
    public void setGoBackll(View goBackll) {
        this.goBackll = goBackll;
        if (goBackll != null) {
            goBackll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGoBackEvent();
                }
            });
        }
    }

    public void setTitletv(TextView titletv) {
        this.titletv = titletv;
    }

    /**
     * The first call builds the WebView into this layout; later calls only store the new layout
     * and do not move the existing view.
     */
    public void setContainerLayout(FrameLayout containerLayout) {
        this.containerLayout = containerLayout;
        if (mWebView == null) {
            initWebView();
        }
    }

    /**
     * The given URL is loaded once setContainerLayout builds the view.
     */
    public WebViewHelper(FragmentActivity context, WebViewInterface webViewInterface,
                         String currentUrl) {
        mContext = context;
        mWebViewInterface = webViewInterface;
        mCurrentUrl = currentUrl;
        countDownHelper = new CountDownHelper(context, this, COUNT_DOWN_TIME, COUNT_DOWN_KEY);
    }

    /**
     * No URL is stored, so nothing loads until setCurrentUrl or loadUrl is called after the view
     * is built.
     */
    public WebViewHelper(FragmentActivity context, WebViewInterface webViewInterface) {
        mContext = context;
        mWebViewInterface = webViewInterface;
        countDownHelper = new CountDownHelper(context, this, COUNT_DOWN_TIME, COUNT_DOWN_KEY);
    }

    /**
     * Inflates the web layout into the container, replacing any children there, configures
     * settings, registers bridges and clients, then loads mCurrentUrl. Returns without building
     * anything while no container is set.
     */
    @SuppressLint("JavascriptInterface")
    private void initWebView() {

        if (containerLayout == null) return;

        View contentWeb = LayoutInflater.from(mContext).inflate(R.layout.content_web, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        containerLayout.removeAllViews();
        containerLayout.addView(contentWeb, lp);

        mWebView = (WebView) contentWeb.findViewById(R.id.webview);
        mProgressBar = (ProgressSeek) contentWeb.findViewById(R.id.web_progressbar);
        mProgressBar.setStartColor("#29B47C");
        // Only the value "blue" changes the start colour; any other value keeps the green default.
        if (color != null && "blue".equals(color)) {
            mProgressBar.setStartColor("#4a99b3");
        }
        
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        String dir = mContext.getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(dir);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB app cache limit.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCacheDir = mContext.getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(appCacheDir);
        webSettings.setAppCachePath(appCacheDir);

        // A user agent passed to setUserAgent before the build is used as given; otherwise, on API
        // 17 and later, the platform default gets " Android hsh" appended.
        if (TextUtils.isEmpty(userAgent)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    userAgent = WebSettings.getDefaultUserAgent(mContext);
                }
            } catch (Exception e) {
                // If the default cannot be read, the user agent becomes the suffix alone,
                // including its leading space.
                userAgent = "";
            }

            userAgent += " Android hsh";
        }

        webSettings.setUserAgentString(userAgent);
        webSettings.setSupportZoom(true);
        // With multiple windows enabled, window.open and target links reach onCreateWindow in
        // VideoWebChromeClient.
        webSettings.setSupportMultipleWindows(true);

        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);


        // Protected so a subclass can install another chrome client; it needs mWebView, so it runs
        // only here after the view is found.
        initWebChromeClient();
        webSettings.setSavePassword(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, HTTP subresources on HTTPS pages are blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        WebAppInterface webAppInterface = new WebAppInterface(mContext);
        mWebView.addJavascriptInterface(webAppInterface, "Android");

        if (mJsBridgeList != null && !mJsBridgeList.isEmpty()) {
            for (WebJsBridge jsBridge : mJsBridgeList) {
                if (jsBridge != null) {
                    mWebView.addJavascriptInterface(jsBridge, jsBridge.getBridgeName());
                }
            }
            // Clearing and nulling the queue switches addWebJsBridge to registering bridges
            // directly on the view.
            mJsBridgeList.clear();
            mJsBridgeList = null;
        }

        // Removes interfaces that older platform versions register under these names by
        // themselves.
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");


        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not handled in-app; the URL goes to an external browser.
                downloadByBrowser(url);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The title is refreshed once the page has finished loading.
                initTile(view);

                if (goBackll != null && mCurrentUrl != null
                        && !mCurrentUrl.equals(url)) {
                    goBackll.setVisibility(View.VISIBLE);
                }

                isPageFinish = true;

                if (mWebViewInterface != null) {
                    mWebViewInterface.onPageLoadFinish();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                initTile(view);
                if (goBackll != null && mCurrentUrl != null
                        && !mCurrentUrl.equals(url)) {
                    goBackll.setVisibility(View.VISIBLE);
                }

                // doError(false) also sets isPageFinish to true, so it must run before
                // isPageFinish is set to false and the countdown restarted; a page that then gets
                // no progress, finish or error in time is reported as an error.
                doError(false);
                isPageFinish = false;
                countDownHelper.startCountDown();

                if (mOnPageStartLoadingListener != null) {
                    mOnPageStartLoadingListener.onPageStartLoading();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Without an interface, SSL errors cancel the load; with one, the interface must
                // call proceed or cancel on the handler.
                if (mWebViewInterface == null) {
                    handler.cancel();
                } else {
                    mWebViewInterface.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The interface decides first; returning true consumes the navigation.
                if (mWebViewInterface != null && mWebViewInterface.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }

                // Example: a fragment showing a.html that taps a link to b.html starts
                // mWebActivityClass with extra b.html, and the fragment stays on a.html.
                if (fragmentFlag && !(url.equals(mCurrentUrl)) && mWebActivityClass != null) {
                    Intent intent = new Intent(mContext, mWebActivityClass);
                    intent.putExtra(KEY_WEB_VIEW_URL, url);
                    mContext.startActivity(intent);
                    return true;
                }
                initTile(view);
                // Returning false lets the WebView load the URL in place.
                return false;
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The API 21 variant routes through the string version so both paths follow the
                // same rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString())
                        || super.shouldOverrideUrlLoading(view, request);
            }

            @Nullable
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A non-null response from the listener is served; null falls back to normal
                // network loading.
                if (mShouldInterceptRequestListener != null) {
                    WebResourceResponse resourceResponse = mShouldInterceptRequestListener.shouldInterceptRequest(view, this, request);
                    if (resourceResponse != null) return resourceResponse;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);

                // The listener is told after the default handling has run.
                if (mDoUpdateVisitedHistoryListener != null) {
                    mDoUpdateVisitedHistoryListener.doUpdateVisitedHistory(view, url, isReload);
                }
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (mShouldInterceptRequestListener != null) {
                    WebResourceResponse resourceResponse = mShouldInterceptRequestListener.shouldInterceptRequest(view, this, url);
                    if (resourceResponse != null) return resourceResponse;
                }
                return super.shouldInterceptRequest(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                try {
                    if (view.getUrl() != null && (view.getUrl().contains(request.getUrl().toString()))) {
                        isLoadError = true;
                        doError(true);

                        LogUtil.e("request webactivityerror", "" + request.getUrl().getEncodedPath());
                        LogUtil.e("web activityerror", " /" + request.getUrl().getHost());
                        LogUtil.e("web activityerror", " /" + request.getUrl().getPath());
                        LogUtil.e("web activityerror", " /" + request.getUrl().getQuery());

                        // For requests without a host, the error is cleared right after being
                        // raised, so the interface receives doError(true) then doError(false)
                        // while isLoadError stays true.
                        if (TextUtils.isEmpty(request.getUrl().getHost()))
                            doError(false);
                        LogUtil.e("web activityerror", " /" + request.getUrl().getScheme());
                        LogUtil.e("web activityerror", " /" + request.getUrl().getSchemeSpecificPart());
                        LogUtil.e("web activityerror", " /" + request.getUrl().getEncodedSchemeSpecificPart());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP error statuses follow the same containment rule as load errors.
                super.onReceivedHttpError(view, request, errorResponse);
                LogUtil.e("web http activityerror request", request.toString());
                LogUtil.e("web activityerror", errorResponse.toString());
                if (view.getUrl() != null && (view.getUrl().contains(request.getUrl().toString()))) {
                    isLoadError = true;
                    doError(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                try {
                    // Legacy error path with the same containment rule, applied to failingUrl.
                    if (view.getUrl() != null && view.getUrl().contains(failingUrl)) {
                        isLoadError = true;
                        doError(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.e("logerror2", errorCode + "_" + description + "_" + failingUrl);
            }
        });

        try {
            if (mCurrentUrl != null && !("").equals(mCurrentUrl))
                loadUrl(mCurrentUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initWebChromeClient() {
        mWebView.setWebChromeClient(new VideoWebChromeClient());
    }

    /**
     * Opens the URL in any app that handles a browsable VIEW intent; startActivity throws
     * ActivityNotFoundException if none exists.
     */
    private void downloadByBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        mContext.startActivity(intent);
    }

    /**
     * The interface may take over the title by returning true from initTitle; otherwise the text
     * is cleared first, so it stays empty if reading the title throws.
     */
    public void initTile(WebView view) {

        if (mWebViewInterface != null && mWebViewInterface.initTitle(view)) {
            return;
        }
        if (titletv == null) return;

        titletv.setText("");
        try {
            String title = view.getTitle();
            titletv.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Routes file choosers, popup windows, progress, fullscreen video, geolocation prompts and
     * titles to the helper's views and listeners.
     */
    public class VideoWebChromeClient extends WebChromeClient {


        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Without a handler, returning false tells the WebView that no chooser was shown.
            if (mFileChooserHandler != null) {
                return mFileChooserHandler.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
            return false;
        }

        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            // A WebView cannot host its own popup, so a new one takes the window and hands its
            // first URL back to this view.
            WebView popup = new WebView(view.getContext());
            // Every navigation the popup attempts is loaded in the opener instead, and returning
            // true stops the popup from loading it itself.
            popup.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            transport.setWebView(popup);
            // Sending the message completes the transport so that the WebView attaches the popup.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Any progress above zero marks the page finished, so once loading has made progress a
            // later countdown finish reports no error.
            if (newProgress > 0 && !isPageFinish) {
                isPageFinish = true;
                LogUtil.e("isPageFinish :", "true");
            }

            try {
                if (mProgressBar != null) {
                    mProgressBar.init(newProgress);
                    // The bar stays visible below 100 and is hidden 300 ms after reaching 100,
                    // through a Handler on the current thread's looper.
                    if (newProgress != 100) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }, 300);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Without an interface, a fullscreen request is closed at once through
            // onCustomViewHidden.
            if (mWebViewInterface != null) {
                mWebViewInterface.onShowCustomView(view, callback);
            } else {
                callback.onCustomViewHidden();
            }
        }

        @Override
        public void onHideCustomView() {
            if (mWebViewInterface != null) {
                mWebViewInterface.onHideCustomView();
            } else {
                super.onHideCustomView();
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The listener, if set, replaces the built-in dialog and must invoke the callback
            // itself.
            if (geolocationPermissionsShowPromptListener != null) {
                geolocationPermissionsShowPromptListener.onGeolocationPermissionsShowPrompt(origin, callback);
            } else {
                showGeolocationPrompt(origin, callback);
            }

            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        /**
         * Shows the origin in a dialog; OK grants access, while Cancel, dismissal or a failure to
         * show the dialog deny it, so the callback always receives an answer. The third argument
         * false means the choice is not remembered.
         */
        private void showGeolocationPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            try {
                new AlertDialog.Builder(mContext)
                        .setMessage(origin)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // Returns before consulting the interface when there is no title view.
            if (titletv == null) {
                return;
            }

            LogUtil.e("webactivity_1", title);

            if (mWebViewInterface != null && mWebViewInterface.initTitle(view)) {
                return;
            }
            titletv.setText(title);
            // A title containing the "page not found" text shown on error pages is cleared instead
            // of displayed.
            if (title.contains("找不到网页")) {
                titletv.setText("");
            }

        }
    }


    /**
     * Registered with the WebView under the JavaScript name "Android".
     */
    public class WebAppInterface {
        Activity mContext;


        WebAppInterface(Activity c) {
            mContext = c;
        }

    }

    /**
     * The top-right text and image views are only stored and returned here; the helper does not
     * use them itself.
     */
    public TextView getTopRightText() {
        return topRightText;
    }

    public void setTopRightText(TextView topRightText) {
        this.topRightText = topRightText;
    }

    public void setColor(String color) {
        this.color = color;
    }

    private TextView topRightText;

    public TextView getTopRightImage() {
        return topRightImage;
    }

    public void setTopRightImage(TextView topRightImage) {
        this.topRightImage = topRightImage;
    }

    private TextView topRightImage;


    /**
     * Sets isPageFinish and stops the countdown first, so a pending timeout cannot report an
     * error. The view is then detached, its clients are cleared, and it is destroyed and nulled,
     * after which the null checks in loadUrl, onGoBackEvent and setCurrentUrl turn those calls
     * into no-ops.
     */
    public void onDestroy() {

        isPageFinish = true;
        countDownHelper.onStop();

        try {
            if (mWebView != null) {
                mWebView.stopLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (containerLayout != null && mWebView != null) {
                containerLayout.removeAllViews();
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mContext.unregisterForContextMenu(mWebView);
                mWebView.setVisibility(View.GONE);
                mWebView.destroy();
                mWebView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In every case marks the page finished and stops the countdown, then forwards the flag: true
     * asks the interface to show an error and false to clear it.
     */
    private void doError(boolean error) {
        isPageFinish = true;

        countDownHelper.onStop();
        if (mWebViewInterface != null) {
            mWebViewInterface.doError(error);
        }
        loadErrorUrl = true;
    }

    /**
     * Hides the soft keyboard attached to the WebView's window; exceptions are swallowed.
     */
    private void toHide() {

        try {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mWebView != null)
                imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFragmentFlag(boolean fragmentFlag) {
        this.fragmentFlag = fragmentFlag;
    }

    @Override
    public void onTick(long secondUntilFinished) {
    }

    /**
     * Runs when the countdown expires; it is an error only if no progress, finish or error has
     * been seen since the last page start.
     */
    @Override
    public void onFinish() {
        if (!isPageFinish) {
            doError(true);
        }
    }


    public WebView getmWebView() {
        return mWebView;
    }

    /**
     * Before the build the bridge is queued for initWebView; after it, the bridge is registered at
     * once and, as is standard for WebView, becomes visible to JavaScript from the next page load.
     */
    @SuppressLint("JavascriptInterface")
    public void addWebJsBridge(WebJsBridge jsBridge) {
        if (mWebView != null) {
            mWebView.addJavascriptInterface(jsBridge, jsBridge.getBridgeName());
        } else {
            if (mJsBridgeList == null) {
                mJsBridgeList = new ArrayList<>();
            }
            mJsBridgeList.add(jsBridge);
        }
    }

    /**
     * Does nothing before the view is built. The doError(false) call clears the error state and
     * stops the countdown until onPageStarted arms it again.
     */
    public void loadUrl(String url) {
        if (mWebView != null) {
            if (additionalHttpHeaders == null) {
                mWebView.loadUrl(url);
            } else {
                mWebView.loadUrl(url, additionalHttpHeaders);
            }
            doError(false);
        }
    }

    public void setCanFinish(boolean canFinish) {
        this.canFinish = canFinish;
    }


    /**
     * Has effect only if called before initWebView, which reads it once.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public ProgressSeek getProgressBar() {
        return mProgressBar;
    }

    /**
     * Notified from onPageStarted after the countdown is armed.
     */
    private OnPageStartLoadingListener mOnPageStartLoadingListener = null;

    public void setOnPageStartLoadingListener(OnPageStartLoadingListener mOnPageStartLoadingListener) {
        this.mOnPageStartLoadingListener = mOnPageStartLoadingListener;
    }

    public void setAdditionalHttpHeaders(Map<String, String> additionalHttpHeaders) {
        this.additionalHttpHeaders = additionalHttpHeaders;
    }

    public void setShouldInterceptRequestListener(ShouldInterceptRequestListener mShouldInterceptRequestListener) {
        this.mShouldInterceptRequestListener = mShouldInterceptRequestListener;
    }

    public void setDoUpdateVisitedHistoryListener(DoUpdateVisitedHistoryListener mDoUpdateVisitedHistoryListener) {
        this.mDoUpdateVisitedHistoryListener = mDoUpdateVisitedHistoryListener;
    }

    public void setGeolocationPermissionsShowPromptListener(GeolocationPermissionsShowPromptListener geolocationPermissionsShowPromptListener) {
        this.geolocationPermissionsShowPromptListener = geolocationPermissionsShowPromptListener;
    }

    public void setFileChooserHandler(FileChooserHandler mFileChooserHandler) {
        this.mFileChooserHandler = mFileChooserHandler;
    }

    /**
     * The bridge object is exposed to page JavaScript under the name returned by getBridgeName.
     */
    public interface WebJsBridge {
        String getBridgeName();
    }

    public interface OnPageStartLoadingListener {
        void onPageStartLoading();
    }

    /**
     * Host callbacks: a true result from initTitle or shouldOverrideUrlLoading means the host
     * handled it, and a true result from checkNetwork stops a retry before any reload.
     */
    public interface WebViewInterface {

        boolean initTitle(WebView view);

        void onPageLoadFinish();

        void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);


        boolean shouldOverrideUrlLoading(WebView view, String url);

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView();

        boolean checkNetwork();

        void doError(boolean loadError);

    }

    public interface DoUpdateVisitedHistoryListener {

        void doUpdateVisitedHistory(WebView view, String url, boolean isReload);

    }

    /**
     * Returning null from either method falls back to default loading; the WebViewClient is passed
     * in so the implementation can call its defaults.
     */
    public interface ShouldInterceptRequestListener {

        WebResourceResponse shouldInterceptRequest(WebView view, WebViewClient webViewClient, String url);

        WebResourceResponse shouldInterceptRequest(WebView view, WebViewClient webViewClient, WebResourceRequest request);

    }

    /**
     * The implementation must invoke the callback to grant or deny the origin.
     */
    public interface GeolocationPermissionsShowPromptListener {

        void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);
    }


}
