/*
 * Shows the forums in a web view inside the chat shell. intentForURL builds an intent carrying the
 * url extra. onLogin loads that URL or, when there is none, the forums path on the host held by
 * the desk_help_url string.
 */
package ata.squid.common.social;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

/**
 * The forums: a web page at the "url" extra, or the forums of the help site when none is given.
 */
public class ForumCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.help_web_view) public WebView webView;

    public static Intent intentForURL(String url) {
        Intent intent = ActivityUtils.appIntent(ForumCommonActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.help);
        setTitle("Forums");
        // A plain WebViewClient keeps followed links inside this web view instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : String.format("https://%s/forums", ActivityUtils.tr(R.string.desk_help_url).toString()));
    }
}
