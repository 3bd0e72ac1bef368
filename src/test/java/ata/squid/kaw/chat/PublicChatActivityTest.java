package ata.squid.kaw.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.chat.PublicChatCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.GameServer;

/**
 * The public chat opened as the mini-chat bar opens it: the chat poll brings the world chat, a sent
 * message shows in the list, and the checks before sending give their messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicChatActivityTest {
    private PublicChatActivity activity;

    @Before
    public void openChat() throws Exception {
        login();
        activity = Robolectric.buildActivity(PublicChatActivity.class, ActivityUtils.appIntent(PublicChatCommonActivity.class)).setup().get();
        waitFor(() -> activity.findViewById(R.id.view_pager) != null && shown().contains("Welcome to the realm!"));
    }

    @After
    public void stopServer() {
        GameServer.stop();
    }

    @Test
    public void sentMessageShowsInTheWorldChat() {
        TextView entry = activity.findViewById(R.id.chat_text_entry_view);
        entry.setText("Hail, fellow lords");
        activity.findViewById(R.id.chat_send_button).performClick();
        waitFor(() -> shown().contains("Hail, fellow lords"));
        assertEquals("", entry.getText().toString());
        // One speaker of the five is used by the world chat
        assertEquals(4, SquidApplication.sharedApplication.accountStore.getInventory().getSpeakerItem().getCount());
    }

    @Test
    public void emptyMessageAndMissingSpeakersAreRefused() {
        activity.findViewById(R.id.chat_send_button).performClick();
        assertTrue(dialogText().contains("Type a message first."));

        SquidApplication.sharedApplication.publicChatStore.globalChatCost = 9;
        ((TextView) activity.findViewById(R.id.chat_text_entry_view)).setText("Hello");
        activity.findViewById(R.id.chat_send_button).performClick();
        assertTrue(dialogText().contains("You need 9 speakers to chat in the world chat."));

        // The guild tab sends to the guild chat, which costs no speakers
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        activity.findViewById(R.id.chat_send_button).performClick();
        waitFor(() -> shown().contains("Hello"));
    }

    private String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        collect(activity.findViewById(R.id.view_pager), text);
        return text.toString();
    }

    /** Starts the stand-in and logs the returning player in as the login screen does. */
    public static void login() throws Exception {
        GameServer.start();
        SquidApplication app = SquidApplication.sharedApplication;
        Bundle params = new Bundle();
        params.putString("refresh_token", "rt-1");
        app.setupApplication("refresh_token", params, new RemoteClient.Callback<JSONObject>() {
            public void onSuccess(JSONObject response) { }
            public void onFailure(RemoteClient.Failure failure) { fail(String.valueOf(failure)); }
        });
        waitFor(app::isLoggedIn);
    }

    public static String dialogText() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    public static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) collect(adapter.getView(i, null, (ViewGroup) view), text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
