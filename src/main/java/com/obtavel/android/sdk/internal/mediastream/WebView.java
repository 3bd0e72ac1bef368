/*
 * A WebView subclass that puts a MediaStream, built around this view, in front of whatever
 * WebViewClient the app installs. setWebViewClient stores the app's client and hands the platform
 * a wrapper. The wrapper's URL-override hook asks the stream first and the stored client second,
 * and every other callback in the wrapper goes straight to the stored client. The stored client is
 * read at call time, so the most recent setWebViewClient call decides where callbacks go.
 */
package com.obtavel.android.sdk.internal.mediastream;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

public class WebView extends com.obtavel.android.sdk.internal.WebView {
    /**
     * Built once per view and shared by every wrapper that setWebViewClient installs.
     */
    private MediaStream stream = new MediaStream(this);
    /**
     * The app's client, replaced on each setWebViewClient call; the wrapper reads this field on
     * every callback rather than capturing the argument.
     */
    private WebViewClient webViewClient;

    public WebView(android.content.Context context) {
        // The one- and two-argument constructors fall through to the three-argument one,
        // defaulting attrs to null and the style to the platform webViewStyle.
        this(context, null);
    }

    public WebView(android.content.Context context, android.util.AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public WebView(final android.content.Context context, final android.util.AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The platform only ever holds the wrapper built here; a new wrapper replaces the old one on
     * each call.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;

        // Lets the media stream intercept URLs first, then forwards everything to the client
        super.setWebViewClient(new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Short-circuit OR: if the stream claims the URL, the client's hook is never
                // called and the WebView does not load it; only when the stream returns false does
                // the client decide.
                return stream.shouldOverrideUrlLoading(view, url) || webViewClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public final void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) { webViewClient.onPageStarted(view, url, favicon); }
            @Override
            public final void onPageFinished(android.webkit.WebView view, String url) {
                webViewClient.onPageFinished(view, url);
            }
            @Override
            public final void onLoadResource(android.webkit.WebView view, String url) { webViewClient.onLoadResource(view, url); }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public final void onPageCommitVisible(android.webkit.WebView view, String url) { webViewClient.onPageCommitVisible(view, url); }
            // Both shouldInterceptRequest forms return the client's response unchanged; a null
            // result lets the WebView load the resource itself.
            @Override
            @Deprecated
            public final android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) { return webViewClient.shouldInterceptRequest(view, url); }
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public final android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) { return webViewClient.shouldInterceptRequest(view, request); }
            @Override
            @Deprecated
            public final void onTooManyRedirects(android.webkit.WebView view, android.os.Message cancelMsg, android.os.Message continueMsg) { webViewClient.onTooManyRedirects(view, cancelMsg, continueMsg); }
            @Override
            @Deprecated
            public final void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) { webViewClient.onReceivedError(view, errorCode, description, failingUrl); }
            // The M-level overload and the deprecated one above are both forwarded, so a client
            // overriding either signature still receives errors on the versions that call it.
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public final void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) { webViewClient.onReceivedError(view, request, error); }
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public final void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) { webViewClient.onReceivedHttpError(view, request, errorResponse); }

            @Override
            public final void onFormResubmission(android.webkit.WebView view, android.os.Message dontResend, android.os.Message resend) { webViewClient.onFormResubmission(view, dontResend, resend); }
            @Override
            public final void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) { webViewClient.doUpdateVisitedHistory(view, url, isReload); }

            // The handler goes to the client untouched, so proceeding or cancelling on a
            // certificate error is entirely the client's choice; the stock WebViewClient cancels.
            @Override
            public final void onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) { webViewClient.onReceivedSslError(view, handler, error); }
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public final void onReceivedClientCertRequest(android.webkit.WebView view, ClientCertRequest request) { webViewClient.onReceivedClientCertRequest(view, request); }
            @Override
            public final void onReceivedHttpAuthRequest(android.webkit.WebView view, android.webkit.HttpAuthHandler handler, String host, String realm) { webViewClient.onReceivedHttpAuthRequest(view, handler, host, realm); }
            // Returning the client's answer keeps key handling the same as installing the client
            // directly.
            @Override
            public final boolean shouldOverrideKeyEvent(android.webkit.WebView view, KeyEvent event) { return webViewClient.shouldOverrideKeyEvent(view, event); }
            @Override
            @Deprecated
            public final void onUnhandledKeyEvent(android.webkit.WebView view, KeyEvent event) { webViewClient.onUnhandledKeyEvent(view, event); }

            @Override
            public final void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) { webViewClient.onScaleChanged(view, oldScale, newScale); }
            @Override
            public final void onReceivedLoginRequest(android.webkit.WebView view, String realm, String account, String args) { webViewClient.onReceivedLoginRequest(view, realm, account, args); }
        });
    }
}
