/*
 * Runs the reminder intent services through Robolectric and checks what they leave in the shadow
 * notification and alarm managers. Swiping a shown notification sends its delete intent to
 * NotificationIntentService, which resets the unread count. The alarm set at login resolves
 * through the manifest and shows the event notification. Each regen reminder schedules the next
 * one with a larger hours extra. Screens and the game server are closed after each test.
 */
package ata.squid.core.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ata.squid.kaw.StandInSession;

/**
 * The local reminders go to the services that handle them, as the commands the services read.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServicesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopServer() {
		StandInSession.closeScreens();
		server.GameServer.stop();
	}

	@Test
	public void swipingTheEventReminderAwayClearsItsUnreadCount() {
		// 38 is both the event notification's id and its unread-count key; two increments bring
		// the count to 2.
		NotificationUtils.incrementUnreadCountForType(app, 38);
		NotificationUtils.incrementUnreadCountForType(app, 38);

		// The alarm SquidApplication sets at login when an event is running
		Robolectric.buildIntentService(NotificationBroadcastReceiver.class,
				new Intent(NotificationBroadcastReceiver.SHOW_EVENT_NOTIFICATION)).create().handleIntent();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(38);
		// The delete intent is what Android fires when the notification is swiped away, and its
		// saved intent goes straight to NotificationIntentService.
		Intent swiped = shadowOf(shown.deleteIntent).getSavedIntent();
		Robolectric.buildIntentService(NotificationIntentService.class, swiped).create().handleIntent();

		// Increment returns the new count, so 1 proves the earlier count of 2 was reset to 0.
		assertEquals(1, NotificationUtils.incrementUnreadCountForType(app, 38));
	}

	@Test
	public void eventAlarmSetAtLoginReachesItsRegisteredService() throws Exception {
		StandInSession.logIn();
		// The event alarm is the next one scheduled once logIn has finished.
		PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		Intent fired = shadowOf(alarm).getSavedIntent();
		// Resolving the fired intent through the package manager checks that the manifest declares
		// the service it targets.
		assertEquals(NotificationBroadcastReceiver.class.getName(), app.getPackageManager().resolveService(fired, 0).serviceInfo.name);

		Robolectric.buildIntentService(NotificationBroadcastReceiver.class, fired).create().handleIntent();
		LocalNotification event = LocalNotification.getEventNotification();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(event.getType());
		// The title is compared as strings because the notification extra is a CharSequence that
		// may carry styling.
		assertEquals(event.getTitle().toString(), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
	}

	@Test
	public void regenReminderIsRescheduledToTheService() {
		Intent regen = new Intent(NotificationBroadcastReceiver.SHOW_REGEN_NOTIFICATION).putExtra("hours", 24);
		Robolectric.buildIntentService(NotificationBroadcastReceiver.class, regen).create().handleIntent();

		PendingIntent next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		assertTrue(shadowOf(next).isServiceIntent());
		// A 24-hour reminder schedules the next one at 48 hours, as a service intent rather than a
		// broadcast.
		assertEquals(48, shadowOf(next).getSavedIntent().getIntExtra("hours", 0));
	}

	@Test
	public void regenReminderFiredFromItsAlarmSchedulesTheWeekLongOne() {
		Intent regen = new Intent(NotificationBroadcastReceiver.SHOW_REGEN_NOTIFICATION).putExtra("hours", 24);
		Robolectric.buildIntentService(NotificationBroadcastReceiver.class, regen).create().handleIntent();
		// the service gets a copy of the alarm's intent, as Android delivers it
		Intent fired = new Intent(shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent());

		Robolectric.buildIntentService(NotificationBroadcastReceiver.class, fired).create().handleIntent();
		PendingIntent next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		// Firing the 48-hour alarm schedules the next one at 168 hours, a week, so the chain runs
		// 24, 48, 168.
		assertEquals(168, shadowOf(next).getSavedIntent().getIntExtra("hours", 0));
	}
}
