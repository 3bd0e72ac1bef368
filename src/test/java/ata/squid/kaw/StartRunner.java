/*
 * Walks the app as a user would, without asserting anything. start() stores a refresh token or
 * not, opens Home, and follow() then takes each activity the top screen starts, builds it from its
 * intent and pushes its controller onto a stack, recording a PNG and the texts of each screen. The
 * stack stands in for the back stack: opening a screen pauses the one below, and a finishing
 * screen is popped, with its result handed down through the requests map. settle() moves the
 * looper clock while real time passes, so delayed posts and background answers both land between
 * steps.
 */
package ata.squid.kaw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import ata.core.accounts.AccountAuthenticator;
import ata.squid.common.tutorial.ChooseBannerCommonActivity;
import ata.squid.common.tutorial.ChooseUsernameCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.tutorial.AttackActivity;
import ata.squid.kaw.tutorial.BuildActivity;
import ata.squid.kaw.tutorial.BuildMilitaryActivity;
import ata.squid.kaw.tutorial.ResultActivity;
import server.GameServer;

/**
 * The start command, not a test of the suite: starts the server stand-in and the app from its launcher,
 * follows each screen the app opens (a returning player logs in and reaches home, or with -Dplayer=new a
 * new one starts the first run), prints the texts of each screen and writes a PNG of it under
 * target/screens/. With -Dscreen=ACTION it then opens that screen the way the program does, with the
 * extras of -Dextras=key=value,... (numbers are passed as ints).
 *
 * mvn -B test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false [-Dplayer=new] [-Dscreen=...] [-Dextras=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Each screen started for a result, mapped to the intent it was requested with, which
	 * receiveResult needs to route the result back to the screen below.
	 */
	private final Map<Activity, Intent> requests = new HashMap<>();
	/**
	 * shots numbers the screenshots in order; builds counts visits to the build screen and picks
	 * which land is tapped.
	 */
	private int shots, builds;

	@Test
	public void start() throws Exception {
		// a screen's bind of PollingService creates the service, which starts the polls and the websocket
		System.setProperty("robolectric.bindRealServices", "true");
		GameServer.start();
		try {
			// Without -Dplayer=new a refresh token is stored, so Home's login runs without the
			// user. With it, no token is stored here and the first run starts.
			if (!"new".equals(System.getProperty("player"))) {
				AccountAuthenticator.updateRefreshToken(SquidApplication.sharedApplication, "127.0.0.1", "rt-1");
			}
			// Home is built without an intent and opened as the bottom of the stack.
			open(Robolectric.buildActivity(HomeActivity.class));
			follow();
			String action = System.getProperty("screen");
			// The optional screen is opened by action after the walk, resolved only within the
			// app's package.
			if (action != null && !action.isEmpty()) {
				Intent intent = new Intent(action).setPackage(SquidApplication.sharedApplication.getPackageName());
				String extras = System.getProperty("extras", "");
				// Pairs split on commas and then at their first '=', so values may hold '=' but
				// not ','. Pairs without '=' are skipped. For example id=7,name=a=b gives the int
				// 7 and the string "a=b". An all-digit value beyond int range makes parseInt
				// throw.
				for (String pair : extras.split(",")) {
					if (!pair.contains("=")) continue;
					String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
					if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
					else intent.putExtra(key, value);
				}
				open(build(intent));
				follow();
			}
		} finally {
			GameServer.stop();
		}
	}

	/**
	 * Shows the screen on top, then the next one it opens, until no screen opens another. A screen opened for a result
	 * is waited for, and its result handed back to the one below when it finishes; on the screens of a new player's
	 * first run the runner does what the player does there (play) and waits for what follows.
	 */
	private void follow() throws Exception {
		// At most 40 steps. Each step opens one new screen, pops one finished screen, or ends the
		// walk.
		for (int step = 0; step < 40 && !stack.isEmpty(); step++) {
			Activity top = stack.peek().get();
			ShadowActivity shadow = shadowOf(top);
			settle();
			show(top);
			// A longer wait happens only when nothing was started, the screen is still up, and
			// either play() reached a listener or the screen was opened for a result. It runs up
			// to 750 settles of about 0.5 s each, which is about 375 s; otherwise one settle is
			// all.
			if (shadow.peekNextStartedActivity() == null && !top.isFinishing() && (play(top) || requests.containsKey(top))) {
				for (int i = 0; i < 750 && shadow.peekNextStartedActivity() == null && !top.isFinishing(); i++) settle();
			}
			// The for-result entry is consumed only when it matches the next started intent by
			// filterEquals. Otherwise the start is treated as plain and no result is routed.
			ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
			Intent next = shadow.getNextStartedActivity();
			if (forResult != null && next != null && forResult.intent.filterEquals(next)) {
				shadow.getNextStartedActivityForResult();
			} else {
				forResult = null;
			}
			if (next != null) {
				// When nothing resolves the started intent, the walk ends here.
				ActivityController<? extends Activity> opened = build(new Intent(next));
				if (opened == null) return;
				// a plain startActivity is recorded with request code -1
				open(opened, forResult == null || forResult.requestCode < 0 ? null : next);
			} else if (top.isFinishing() && stack.size() > 1) {
				// A finishing screen above the bottom one is popped, and its result code and data
				// go to the screen below under the intent it was requested with; that screen is
				// then resumed. A finishing bottom screen ends the walk.
				stack.pop();
				Intent request = requests.remove(top);
				if (request != null) shadowOf(stack.peek().get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
				stack.peek().resume();
			} else {
				return;
			}
		}
	}

	/** Does what a new player does on a screen of the first run; false on any other screen. */
	private boolean play(Activity screen) {
		// Each branch taps what that first-run screen needs. It returns whether the click reached
		// a listener, which decides whether follow() waits for the next screen.
		if (screen instanceof ChooseUsernameCommonActivity) {
			((TextView) screen.findViewById(R.id.tutorial_choose_username_username)).setText("Newcomer");
			return screen.findViewById(R.id.tutorial_choose_username_choose).performClick();
		}
		if (screen instanceof ChooseBannerCommonActivity) return screen.findViewById(R.id.tutorial_choose_banner_2).performClick();
		if (screen instanceof BuildActivity) {
			// the first tap explores the land, the second opens its buildings: military first, then spy
			View land = screen.getWindow().getDecorView().findViewWithTag(builds++ == 0 ? "build_c_8192" : "build_c_2048");
			// Two taps on the same land; the second is skipped when the first reaches no listener.
			return land.performClick() && land.performClick();
		}
		// BuildMilitaryActivity serves two lists, chosen by the request_code extra: 0 or absent
		// picks the military list, and any other value picks the spy list. AttackActivity has its
		// own list, and any other screen gives 0.
		int list = screen instanceof BuildMilitaryActivity ? (screen.getIntent().getIntExtra("request_code", 0) == 0
				? R.id.tutorial_build_military_list : R.id.tutorial_build_spy_list) : screen instanceof AttackActivity ? R.id.tutorial_attack_list : 0;
		if (list != 0) {
			ListView rows = screen.findViewById(list);
			// The first row is built fresh from the adapter, and its attack or build button is
			// clicked.
			View row = rows.getAdapter().getView(0, null, rows);
			return row.findViewById(list == R.id.tutorial_attack_list ? R.id.battle_list_item_attack_button : R.id.kingdom_buy_building_item_build).performClick();
		}
		// The result screen's continue button is the last case; every other screen returns false.
		return screen instanceof ResultActivity && screen.findViewById(R.id.tutorial_result_continue).performClick();
	}

	private ActivityController<? extends Activity> build(Intent intent) {
		// An explicit component wins. Otherwise the package manager resolves the intent, and when
		// nothing answers, null is returned after a line is printed.
		ResolveInfo info = SquidApplication.sharedApplication.getPackageManager().resolveActivity(intent, 0);
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info == null ? null : info.activityInfo.name;
		if (name == null) {
			System.out.println("== no screen answers " + intent);
			return null;
		}
		try {
			// The controller keeps the intent, so the screen reads its extras from it.
			// ClassNotFoundException is rethrown as IllegalStateException.
			return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void open(ActivityController<? extends Activity> controller) {
		open(controller, null);
	}

	/** Opens the screen on top of the one showing, which pauses; request is the intent of a screen opened for a result. */
	private void open(ActivityController<? extends Activity> controller, Intent request) {
		// A null controller from build() is ignored, so an unresolved intent opens nothing.
		if (controller == null) return;
		// The current top is paused before the new screen is set up, as a device does.
		if (!stack.isEmpty()) stack.peek().pause();
		controller.setup();
		stack.push(controller);
		if (request != null) requests.put(controller.get(), request);
	}

	private static void settle() throws InterruptedException {
		// 25 rounds of 20 ms on both the looper clock and the real clock, about 0.5 s of each per
		// call.
		for (int i = 0; i < 25; i++) {
			// the looper's clock moves on as time passes, so delayed posts (a login waiting for the tech tree) run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// laid out twice: the rows bound at this size fetch their pictures in between
		for (int pass = 0; pass < 2; pass++) {
			if (pass > 0) settle();
			// An exact 480×800 measure and layout, the same size as the bitmap drawn below.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Names run like 01-HomeActivity.png; shots is incremented first, so numbering starts at
		// 1.
		File png = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getName() + " (" + png + ")");
		// texts, not shown: list rows are read only as the views lay them out.
		System.out.println(StandInSession.texts(root).trim());
	}
}
