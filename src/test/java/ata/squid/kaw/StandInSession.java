/*
 * Drives the app under Robolectric against an in-process GameServer. The rules start the server or
 * log in before each test, and close screens and stop the server after it. open() records each
 * activity controller it builds, so closeScreens() can pause, stop and destroy them and then wait
 * out requests still in flight. logInTo and scout turn the app's callbacks into blocking calls:
 * the callback sets an atomic flag or reference, and the caller pumps the main looper until it is
 * set. The view helpers walk trees depth first to read, find and click what screens and dialogs
 * show.
 */
package ata.squid.kaw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.fight.FightResult;
import server.GameServer;

/**
 * Starts the server stand-in in-process and logs Aldric in with his refresh token, then lets the
 * main looper run until the screen under test has what it waits for; and reads and clicks what screens and
 * dialogs show. The one test helper of the screen tests.
 */
public final class StandInSession {
    static {
        // the host's part of a bind, as Android does it: a bind of PollingService creates the service and hands its
        // binder back, the last unbind destroys it (Robolectric's real bound services)
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /**
     * Only static helpers; the class is never instantiated.
     */
    private StandInSession() {
    }

    public static SquidApplication logIn() throws Exception {
        return logIn("rt-1");
    }

    public static SquidApplication logIn(String refreshToken) throws Exception {
        GameServer.stop();
        GameServer.start();
        return logInTo(refreshToken);
    }

    /** Logs in with the refresh token at the server the application points at, already started. */
    public static SquidApplication logInTo(String refreshToken) {
        // The login state is set up on the shared application instance, and that same instance is
        // returned.
        final SquidApplication app = SquidApplication.sharedApplication;
        final AtomicBoolean done = new AtomicBoolean();
        Bundle grant = new Bundle();
        grant.putString("refresh_token", refreshToken);
        // On success the flag is set, which the wait below polls for. A failure throws
        // AssertionError carrying the failure's text.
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
        // an answer that comes before the tech tree is loaded waits for it on a delayed post: the clock must move on
        waitFor(done::get);
        return app;
    }

    /** Scouts the player on the stand-in as the logged-in player and waits for the report. */
    public static FightResult scout(int userId) {
        // Holds the report the callback delivers; it stays null until the report arrives, and that
        // is the condition the wait polls.
        final AtomicReference<FightResult> scouted = new AtomicReference<>();
        SquidApplication.sharedApplication.fightManager.scout(userId, new RemoteClient.Callback<FightResult>() {
            @Override
            public void onSuccess(FightResult result) {
                scouted.set(result);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                throw new AssertionError(failure.toString());
            }
        });
        // idleUntil, not waitFor: the looper clock is not advanced, so only posts that are already
        // due run between checks.
        idleUntil(() -> scouted.get() != null);
        return scouted.get();
    }

    /** Posts to the stand-in as another player's client would, with that player's access token ("at-" and the id); the form's values are pairs of names and values. Returns the answer. */
    public static String postAs(String accessToken, String path, String... form) throws IOException {
        // Builds name=value pairs joined by '&'. Only values are URL-encoded; names go in as
        // given. For example ("a","1 2","b","x") gives a=1+2&b=x. An empty form gives an empty
        // body, and an odd-length form throws ArrayIndexOutOfBoundsException on form[i + 1].
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        HttpURLConnection call = (HttpURLConnection) new URL("https://127.0.0.1:" + GameServer.PORT + "/" + path + "/").openConnection();
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        call.setRequestProperty("Authorization", "Bearer " + accessToken);
        try (OutputStream out = call.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails the test with the path and the code, and the body is read only
        // after a 200.
        if (call.getResponseCode() != 200) throw new AssertionError(path + " answered " + call.getResponseCode());
        return new String(call.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Logs Aldric in before each test, and after it closes the screens open() built and stops the server stand-in: a test class's {@code @Rule}. */
    public static TestRule loggedIn() {
        return standIn(true);
    }

    /** Starts the server stand-in before each test, for tests that log in their own way, and stops it after. */
    public static TestRule serverRunning() {
        return standIn(false);
    }

    /**
     * One rule for both modes. before() either logs in, which itself restarts the server, or only
     * starts it. after() is the same for both modes.
     */
    private static TestRule standIn(final boolean logIn) {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                if (logIn) logIn();
                else GameServer.start();
            }

            @Override
            protected void after() {
                // The order matters: screens are closed and their in-flight requests drained while
                // the server can still answer them.
                closeScreens();
                GameServer.stop();
            }
        };
    }

    /**
     * Controllers built by open(), in opening order. The list is static, so it holds screens
     * across a test until closeScreens() clears it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Builds the screen from the intent up to resumed; closeScreens() closes it after the test. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the returned screen is already on display.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Pauses, stops and destroys the screens that open() built, and unbinds what other screens left bound, which ends the polls;
     * then lets the requests in flight be answered: each test calls it before the stand-in stops, so no request outlives its test.
     */
    public static void closeScreens() {
        for (ActivityController<?> screen : opened) screen.pause();
        // what the screens queued before they paused runs while their views stand, as a device runs it before stopping them
        shadowOf(Looper.getMainLooper()).idle();
        // Each screen is stopped and then destroyed only after the looper has run. The list is
        // then cleared so the next test starts empty.
        for (ActivityController<?> screen : opened) screen.stop().destroy();
        opened.clear();
        Application app = RuntimeEnvironment.getApplication();
        // The connections are copied before unbinding, because each unbind changes the list being
        // walked. With real bound services on, the last unbind destroys the service.
        for (ServiceConnection bound : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) app.unbindService(bound);
        // a thread posts its answer before it goes idle: the looper is asked second
        idleUntil(() -> requestThreadsIdle() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Whether no request runs or waits: on the app's own AsyncTask pool, Android's, or the app's worker pool. */
    private static boolean requestThreadsIdle() {
        // A pool counts as busy while a task runs or waits in its queue. The casts assume both
        // AsyncTask executors are ThreadPoolExecutors.
        for (Executor pool : new Executor[] {ata.core.task.AsyncTask.THREAD_POOL_EXECUTOR, AsyncTask.THREAD_POOL_EXECUTOR}) {
            ThreadPoolExecutor threads = (ThreadPoolExecutor) pool;
            if (threads.getActiveCount() > 0 || !threads.getQueue().isEmpty()) return false;
        }
        // the worker pool's queue keeps the polls' delayed rounds, which a paused poll drops when they come
        return ((ThreadPoolExecutor) ATAApplication.WORKERS).getActiveCount() == 0;
    }

    /** Runs the main looper until the condition holds; fails after a minute. */
    public static void idleUntil(BooleanSupplier condition) {
        idleUntil(condition, Duration.ZERO);
    }

    /** As idleUntil, moving the looper's clock on 50 ms each round, for screens that wait on delayed posts. */
    public static void waitFor(BooleanSupplier condition) {
        idleUntil(condition, Duration.ofMillis(50));
    }

    /**
     * Each round runs the looper, either idle() or idleFor(step), which also moves its clock, then
     * tests the condition and sleeps 20 ms so request threads can progress. The condition is first
     * tested after one looper run. 3000 rounds give about 60 s of sleep; with the 50 ms step the
     * looper clock also moves about 150 s.
     */
    private static void idleUntil(BooleanSupplier condition, Duration step) {
        for (int i = 0; i < 3000; i++) {
            if (step.isZero()) shadowOf(Looper.getMainLooper()).idle();
            else shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** All texts of the view tree, joined by new lines. */
    public static String texts(View v) {
        return texts(v, false);
    }

    /** All texts of the view tree, each list's or grid's rows as its adapter builds them in place of the ones it holds. */
    public static String shown(View v) {
        return texts(v, true);
    }

    /** All texts of the activity's window, list rows as their adapters build them. */
    public static String shown(Activity a) {
        return shown(a.getWindow().getDecorView());
    }

    /**
     * A TextView's text is appended only when that view itself is VISIBLE; a hidden parent is not
     * checked. With rows on, an AdapterView that has an adapter is read through getView(i, null,
     * parent) for every item, so rows off screen count and its attached children are skipped.
     * Otherwise children are walked like those of any ViewGroup.
     */
    private static String texts(View v, boolean rows) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('\n');
        if (rows && v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) sb.append(texts(adapter.getView(i, null, (ViewGroup) v), true));
        } else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i), rows));
        return sb.toString();
    }

    /** The first view of the given type in the tree, depth first. */
    public static <T extends View> T first(View v, Class<T> type) {
        // A view of the type matches before its children are looked at; null when nothing in the
        // tree matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The row of a list or grid whose texts hold the given text, built by its adapter. */
    public static View row(AdapterView<?> list, String text) {
        // Each row is built fresh with no convertView, so a click on it runs whatever the adapter
        // wired into this new view. A null adapter or no matching row throws AssertionError.
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (texts(row).contains(text)) return row;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The rows of a recycler view, each built and bound by its adapter, whether laid out or not. */
    @SuppressWarnings("unchecked")
    public static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Per position, a holder is created for that position's view type and then bound. The
            // holders are never attached to the RecyclerView.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** Clicks the first view of the tree whose text is the given one; false when none is. */
    public static boolean click(View v, String text) {
        // The whole text must match (contentEquals), not a part of it. performClick returns false
        // when no listener ran; then the search goes on in later siblings.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Clicks the button of the latest dialog that shows the given text. */
    public static void clickDialogButton(String text) {
        // Idles first so a dialog posted by a callback is showing. The result of click is not
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The text of the latest toast, which the app shows in its own toast layout; null when none was shown. */
    public static String toast() {
        // The text is read from the toast's custom view by toast_text, since the toast has no
        // plain text of its own here.
        return ShadowToast.getLatestToast() == null ? null
                : String.valueOf(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText());
    }

    /** The texts of the latest dialog, or "" when none is showing. */
    public static String dialogTexts() {
        // Idles first so pending posts can show or dismiss the dialog. A latest dialog that is no
        // longer showing counts as none.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }
}
