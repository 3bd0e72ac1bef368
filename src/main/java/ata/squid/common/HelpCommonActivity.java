/*
 * Shows the help site in a WebView after login. It picks an article from the topic extra for
 * allies or epic battles, and the site root for every other topic. The web client swaps a progress
 * view for the page while loading. It keeps links on the help host inside the WebView, drops
 * iphone-scheme links and opens any other link in an external viewer. Back steps through the
 * WebView history before leaving.
 */
package ata.squid.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;

public class HelpCommonActivity extends BaseActivity {

    public enum HELP_TOPIC {
        INDEX,
        BASICS,
        CHAT_FORUM,
        ALLIES,
        BUILDINGS,
        ITEMS,
        BATTLES,
        QUESTS,
        POINTS,
        CLANS_WARS,
        EPIC_BATTLES,
        TOS,
        PRIVACY,
        ENCHANTMENT
    }

    /**
     * Set from the intent in onLogin and read after each page load; stays null when there is no
     * topic extra.
     */
    private HELP_TOPIC topic;

    private class HelpWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            webViewContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            webViewContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            // Calls the page's enableBrowserIntegration function after every load, including
            // in-page navigations.
            webView.loadUrl("javascript:window.enableBrowserIntegration(2);");

            // Terms and privacy pages are scrolled far down, toward their end.
            if (topic == HELP_TOPIC.TOS || topic == HELP_TOPIC.PRIVACY) {
                view.scrollTo(0, 1000000);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps links on the help host inside this WebView.
            if (ActivityUtils.tr(R.string.desk_help_url).toString().equals(Uri.parse(url).getHost())) {
                return false;
            }

            // iphone-scheme links are consumed and go nowhere.
            if (Uri.parse(url).getScheme().equals("iphone")) {
                return true;
            }

            // Any other link is handed to an external app through ACTION_VIEW.
            Intent goToWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(goToWeb);
            return true;
        }
    }

    @Injector.InjectView(R.id.help_progress_container) public View progressContainer;
    @Injector.InjectView(R.id.help_web_view_container) public View webViewContainer;
    @Injector.InjectView(R.id.help_web_view) public WebView webView;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the page history first and only closes the screen once there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public static Intent viewHelp(Context context, HELP_TOPIC topic) {
        Intent intent = ActivityUtils.appIntent(HelpCommonActivity.class);
        // The enum travels as a serializable extra and is read back in onLogin.
        intent.putExtra("topic", topic);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {

        setContentViewWithChatShell(R.layout.help);

        setTitle(R.string.help_title);

        String category = null;
        Bundle extras;
        if ((extras = getIntent().getExtras()) != null) {
            if (extras.containsKey("topic")) {
                topic = (HELP_TOPIC) extras.get("topic");
                // Only ALLIES and EPIC_BATTLES map to an article; other topics leave category null
                // and load the help root.
                switch (topic) {
                    case ALLIES:
                        category = ActivityUtils.tr(R.string.allies_article_id).toString();
                        break;
                    case EPIC_BATTLES:
                        category = ActivityUtils.tr(R.string.group_mission_article_id).toString();
                        break;
                }
            }
        }
        webView.setWebViewClient(new HelpWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        if (category != null) {
            webView.loadUrl(String.format("https://%s%s", ActivityUtils.tr(R.string.desk_help_url).toString(), category));
        } else {
            webView.loadUrl(String.format("https://%s", ActivityUtils.tr(R.string.desk_help_url).toString()));
        }

    }
}
