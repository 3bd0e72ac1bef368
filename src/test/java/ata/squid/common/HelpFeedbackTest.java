/*
 * Tests the help and feedback buttons on HomeActivity against GameServer. Setup logs in, builds
 * the home screen, drains the main looper and throws away any activities started during startup.
 * Because of that, each test's getNextStartedActivity returns only the intent its own click
 * caused. button finds a Button by its visible text with a depth-first search.
 */
package ata.squid.common;

import static ata.squid.kaw.StandInSession.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.StandInSession;
import server.GameServer;

/** The help pages and the support screen, opened from the home screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackTest {
	private HomeActivity home;
	private ActivityController<HomeActivity> homeScreen;

	@Before
	public void logInAndOpenHome() throws Exception {
		StandInSession.logIn();
		homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
		home = homeScreen.get();
		// The looper is drained so startup work finishes before the started intents are cleared.
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(home).getNextStartedActivity() != null) ;
	}

	@After
	public void stopServer() {
		// homeScreen is null if setup failed, in which case there is nothing to tear down.
		if (homeScreen != null) homeScreen.pause().stop().destroy();
		StandInSession.closeScreens();
		GameServer.stop();
	}

	@Test
	public void helpButtonShowsTheHelpIndexInAWebView() {
		button(home.getWindow().getDecorView(), "Help").performClick();
		Intent help = shadowOf(home).getNextStartedActivity();
		// The help intent is addressed by an action equal to the activity's canonical class name,
		// not by a component.
		assertEquals(HelpCommonActivity.class.getCanonicalName(), help.getAction());
		HelpCommonActivity screen = open(HelpCommonActivity.class, help);
		assertEquals("https://127.0.0.1", shadowOf(screen.webView).getLastLoadedUrl());
	}

	@Test
	public void alliesHelpOpensItsArticle() {
		// viewHelp builds the intent for a topic, and the ALLIES topic loads the allies page under
		// the same base as the help index.
		Intent help = HelpCommonActivity.viewHelp(home, HelpCommonActivity.HELP_TOPIC.ALLIES);
		HelpCommonActivity screen = open(HelpCommonActivity.class, help);
		assertEquals("https://127.0.0.1/allies", shadowOf(screen.webView).getLastLoadedUrl());
	}

	@Test
	public void feedbackButtonOpensSupportAndCloses() {
		button(home.getWindow().getDecorView(), "Feedback").performClick();
		Intent feedback = shadowOf(home).getNextStartedActivity();
		// The feedback intent, unlike the help intent, names its component class directly.
		assertEquals(FeedbackCommonActivity.class.getName(), feedback.getComponent().getClassName());
		FeedbackCommonActivity screen = open(FeedbackCommonActivity.class, feedback);
		// The support screen finishes as soon as it has opened.
		assertTrue(screen.isFinishing());
		// the support widget opened in the app, not the support web page
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	private static Button button(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button found = button(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
