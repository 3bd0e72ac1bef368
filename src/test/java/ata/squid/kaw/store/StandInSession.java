package ata.squid.kaw.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import ata.core.clients.RemoteClient;
import ata.squid.core.application.SquidApplication;
import server.GameServer;

/**
 * Starts the server stand-in in-process and logs Aldric in with his refresh token, then lets the
 * main looper run until the screen under test has what it waits for.
 */
public final class StandInSession {
    private StandInSession() {
    }

    public static SquidApplication logIn() throws Exception {
        GameServer.stop();
        GameServer.start();
        final SquidApplication app = SquidApplication.sharedApplication;
        final AtomicBoolean done = new AtomicBoolean();
        Bundle grant = new Bundle();
        grant.putString("refresh_token", "rt-1");
        app.setupApplication("refresh_token", grant, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                done.set(true);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                throw new AssertionError(failure.toString());
            }
        });
        idleUntil(done::get);
        return app;
    }

    /** Runs the main looper until the condition holds; fails after a minute. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** All texts of the view tree, joined by new lines. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The first view of the given type in the tree, depth first. */
    public static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts of the latest dialog, or "" when none is showing. */
    public static String dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }
}
