/*
 * Runs the push-message service against the game server. A gift message is shown on its custom
 * channel, counted as unread, and recorded as receive and impression metrics. Its tap opens the
 * home screen, which acknowledges the batch to the server, starts the stored intent and clears the
 * count. A token received before login is kept in preferences and uploaded once the home screen is
 * running. Any home screen a test built is destroyed before the server stops.
 */
package ata.squid.core.notifications.v2;

import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import ata.core.util.Utility;
import ata.squid.common.HomeCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.metrics.NotificationEventType;
import ata.squid.core.notifications.metrics.NotificationMetric;
import ata.squid.core.notifications.metrics.NotificationMetricsRepository;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.StandInSession;
import server.GameServer;

/** A push message handed to the service the manifest registers, its notification tapped; a new token uploaded at login. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingReceiverTest {
	/**
	 * Kept in a field so the after-step can pause, stop and destroy the screen even when an
	 * assertion fails.
	 */
	private ActivityController<HomeActivity> homeScreen;

	@After
	public void stopServer() {
		if (homeScreen != null) homeScreen.pause().stop().destroy();
		StandInSession.closeScreens();
		GameServer.stop();
	}

	@Test
	public void giftMessageIsShownCountedAndItsTapAcknowledgesTheBatch() throws Exception {
		SquidApplication app = logIn();
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		// The service must be the one the manifest registers for the messaging action, or real
		// pushes would not reach it.
		assertEquals(FirebaseMessagingReceiver.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);

		// Metrics are stored per Android ID, so a fixed one is set before the message arrives.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		Map<String, String> data = Map.of("type", "30", "message", "Brienne sent you a gift.", "batch_id", "77");
		Robolectric.buildService(FirebaseMessagingReceiver.class).create().get().onMessageReceived(new RemoteMessage(data));

		android.app.Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30);
		// The channel must be the custom channel that the Notification model derives from the same
		// data map.
		assertEquals(Notification.fromMap(data).getCustomChannel().getChannelId(), shown.getChannelId());
		assertEquals(1, unread(app));
		NotificationMetricsRepository metrics = new NotificationMetricsRepository(app);
		List<Integer> events = new ArrayList<>();
		// Metrics are written in the background. The query runs on a separate executor and is
		// waited on, and idleUntil repeats it until exactly two type-30 events are found.
		idleUntil(() -> {
			events.clear();
			try {
				for (NotificationMetric m : Executors.newSingleThreadExecutor().submit(() -> metrics.getAllNotificationMetricsForDevice(Utility.getAndroidId(app))).get())
					if (m.notificationType == 30) events.add(m.eventType);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return events.size() == 2;
		});
		assertTrue(events.contains(NotificationEventType.RECEIVE.getId()) && events.contains(NotificationEventType.IMPRESSION.getId()));

		// The tap is addressed to the home screen by action; the screen it should end up opening
		// travels in its intent extra.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(HomeCommonActivity.class.getCanonicalName(), tap.getAction());
		// setup() takes the home screen through create, start and resume with the tap intent.
		homeScreen = Robolectric.buildActivity(HomeActivity.class, tap).setup();
		HomeActivity home = homeScreen.get();
		// 77 is the batch_id from the message data.
		idleUntil(() -> GameServer.state.acknowledgedBatches.contains(77));
		Intent stored = tap.getParcelableExtra("intent");
		boolean opened = false;
		// Every started activity is drained, since others may start before the stored one.
		// filterEquals compares action, data, type, class and categories, not extras.
		for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; )
			opened |= next.filterEquals(stored);
		assertTrue(opened);
		assertEquals(0, unread(app));
	}

	@Test
	public void newTokenIsStoredAndUploadedAtLogin() throws Exception {
		// The token arrives before any login and has to survive until one happens.
		Robolectric.buildService(FirebaseMessagingReceiver.class).create().get().onNewToken("token-1");
		SquidApplication app = logIn();
		assertEquals("token-1", app.getSharedPreferences("TOKEN_PREF", 0).getString("FCM_TOKEN", null));
		homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
		// The server keeps tokens by user id. The upload happens only once the home screen is
		// running, so the test polls for it.
		idleUntil(() -> "token-1".equals(GameServer.state.pushTokens.get(1)));
	}

	private static int unread(Context context) {
		// The app keeps the unread count for type 30 under the key type:30; the count is 0 when
		// the key is absent.
		return context.getSharedPreferences("ata.squid.kaw.notification", 0).getInt("type:30", 0);
	}
}
