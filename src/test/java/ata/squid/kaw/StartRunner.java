package ata.squid.kaw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import ata.core.accounts.AccountAuthenticator;
import ata.squid.core.application.SquidApplication;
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
	private int shots;

	@Test
	public void start() throws Exception {
		GameServer.start();
		try {
			if (!"new".equals(System.getProperty("player"))) {
				AccountAuthenticator.updateRefreshToken(SquidApplication.sharedApplication, "127.0.0.1", "rt-1");
			}
			open(Robolectric.buildActivity(HomeActivity.class));
			follow();
			String action = System.getProperty("screen");
			if (action != null && !action.isEmpty()) {
				Intent intent = new Intent(action).setPackage(SquidApplication.sharedApplication.getPackageName());
				String extras = System.getProperty("extras", "");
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

	/** Shows the screen on top, then the next one it opens, until no screen opens another. */
	private void follow() throws Exception {
		for (int step = 0; step < 20 && !stack.isEmpty(); step++) {
			Activity top = stack.peek().get();
			settle();
			show(top);
			ShadowActivity shadow = shadowOf(top);
			ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
			Intent next = shadow.getNextStartedActivity();
			if (forResult != null && next != null && forResult.intent.filterEquals(next)) {
				shadow.getNextStartedActivityForResult();
			} else {
				forResult = null;
			}
			if (next != null) {
				ActivityController<? extends Activity> opened = build(new Intent(next));
				if (opened == null) return;
				open(opened);
				if (forResult == null) continue;
				Activity child = opened.get();
				for (int i = 0; i < 750 && !child.isFinishing(); i++) settle();
				if (!child.isFinishing()) return;
				settle();
				show(child);
				stack.pop();
				shadow.receiveResult(next, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
				stack.peek().resume();
			} else if (top.isFinishing() && stack.size() > 1) {
				stack.pop();
			} else {
				return;
			}
		}
	}

	private ActivityController<? extends Activity> build(Intent intent) {
		ResolveInfo info = SquidApplication.sharedApplication.getPackageManager().resolveActivity(intent, 0);
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info == null ? null : info.activityInfo.name;
		if (name == null) {
			System.out.println("== no screen answers " + intent);
			return null;
		}
		try {
			return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void open(ActivityController<? extends Activity> controller) {
		if (controller == null) return;
		controller.setup();
		stack.push(controller);
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getName() + " (" + png + ")");
		System.out.println(StartTest.texts(root).trim());
	}
}
