/*
 * A WebView that runs JavaScript passed to inject: calls made before loadDataWithBaseURL are
 * queued and written into a script tag ahead of the page data, and calls made after it run at once
 * as javascript: URLs.
 */
package com.obtavel.android.sdk.internal;

import android.content.Context;
import android.util.AttributeSet;

import java.util.LinkedList;
import java.util.Queue;

public class WebView extends android.webkit.WebView {

    /**
     * Only loadDataWithBaseURL sets this, so pages loaded any other way leave inject queueing.
     */
    private boolean loaded = false;
    private Queue<String> cmds = new LinkedList<String>();

    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public void inject(String js) {
        if (loaded) loadUrl("javascript:" + js);
        else cmds.add(js);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        String injection = "";
        for (String cmd : cmds) injection += cmd + "\n";
        super.loadDataWithBaseURL(baseUrl,  "<script>" + injection + "</script>" + data, mimeType, encoding, historyUrl);
        loaded = true;
    }
}
