package ata.squid.kaw.fight;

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

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import ata.core.clients.RemoteClient;
import ata.squid.core.application.SquidApplication;
import server.GameServer;

/**
 * Starts the server stand-in in-process and logs Aldric in with his refresh token; and reads what
 * screens and dialogs show.
 */
public final class FightSession {
    private FightSession() {
    }

    public static SquidApplication start() throws Exception {
        GameServer.start();
        SquidApplication app = SquidApplication.sharedApplication;
        Bundle params = new Bundle();
        params.putString("refresh_token", "rt-1");
        app.setupApplication("refresh_token", params, new RemoteClient.Callback<JSONObject>() {
            public void onSuccess(JSONObject response) { }
            public void onFailure(RemoteClient.Failure failure) { fail(String.valueOf(failure)); }
        });
        waitFor(app::isLoggedIn);
        return app;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The visible texts of a view tree, one a line. */
    public static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** The row of a list or grid whose texts hold the given text, built by its adapter. */
    public static View row(AdapterView<?> list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (texts(row).contains(text)) return row;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Clicks the first view of the tree whose text is the given one. */
    public static void click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!texts(((ViewGroup) view).getChildAt(i)).contains(text)) continue;
                click(((ViewGroup) view).getChildAt(i), text);
                return;
            }
        }
    }

    public static String dialogTexts() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }
}
