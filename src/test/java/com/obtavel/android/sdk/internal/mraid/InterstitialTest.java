/*
 * Loads an MRAID interstitial against the GameServer ad server and records every listener
 * callback, in order, into events. The first test plays the creative's load signal by hand, shows
 * the ad, opens the activity the show requested, closes it and checks the full callback sequence;
 * the second stops the server and expects only a failure. Because the load runs off the test
 * thread, both tests poll with idle(), which runs the main looper and sleeps 10 ms, for at most
 * 500 rounds.
 */
package com.obtavel.android.sdk.internal.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obtavel.android.sdk.ObtaVelInterstitial;
import com.obtavel.android.sdk.ObtaVelInterstitialListener;
import com.obtavel.android.sdk.ObtaVelSettings;
import com.obtavel.android.sdk.internal.Interstitial;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ata.squid.kaw.StandInSession;
import server.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InterstitialTest {
  /**
   * Synchronized because callbacks may be added from a loading thread while the test thread reads
   * the list.
   */
  private final List<String> events = Collections.synchronizedList(new ArrayList<>());

  @Test public void interstitialFromAdServerLoadsShowsAndDismisses() throws Exception {
    // Stopped in finally, with open screens closed first, so a failed assertion does not leave the
    // server running into the next test.
    GameServer.start();
    try {
      Interstitial interstitial = load("placement-1");
      MRAIDView mraidView = waitForCreative(interstitial);
      // What mraid.js does once the creative's page has loaded.
      shadowOf(mraidView.webView).getWebViewClient().shouldOverrideUrlLoading(mraidView.webView, "mraid://load");
      // Only the load callback has fired; showing is still to come.
      assertEquals(Arrays.asList("loaded"), events);
      assertTrue(interstitial.isAdReady());

      interstitial.showAd();
      Application app = RuntimeEnvironment.getApplication();
      // The show starts its activity from the application context, so the intent is taken from the
      // application's queue and the activity is built by hand.
      Intent intent = shadowOf(app).getNextStartedActivity();
      ActivityController<MRAIDInterstitialActivity> activity =
          Robolectric.buildActivity(MRAIDInterstitialActivity.class, intent).setup();
      // The close button of the view loaded earlier is the one the shown activity displays, so
      // clicking it must finish the activity.
      mraidView.closeButton.performClick();
      assertTrue(activity.get().isFinishing());
      activity.destroy();

      // Checked only after destroy, so callbacks from the close click and from tearing the
      // activity down both count; dismiss must come twice before dismissed.
      assertEquals(Arrays.asList("loaded", "show", "shown", "dismiss", "dismiss", "dismissed"), events);
      // A dismissed interstitial is no longer ready.
      assertFalse(interstitial.isAdReady());
    } finally {
      StandInSession.closeScreens();
      GameServer.stop();
    }
  }

  @Test public void unreachableAdServerFailsTheLoad() {
    // With the server down the load has nowhere to go, so the only callback must be failed.
    GameServer.stop();
    Interstitial interstitial = load("placement-2");
    // Up to 500 rounds of about 10 ms each, stopping at the first callback.
    for (int i = 0; i < 500 && events.isEmpty(); i++) idle();
    assertEquals(Arrays.asList("failed"), events);
    assertFalse(interstitial.isAdReady());
  }

  /** Loads an interstitial from the ad server that the manifest's setting names. */
  private Interstitial load(String placementId) {
    ObtaVelSettings.setPrefetch(false);
    Interstitial interstitial = Interstitial.getInterstitial(RuntimeEnvironment.getApplication(), placementId, null);
    interstitial.setListener(new ObtaVelInterstitialListener() {
      @Override public void onInterstitialLoaded(ObtaVelInterstitial ad) { events.add("loaded"); }
      @Override public void onInterstitialFailed(ObtaVelInterstitial ad) { events.add("failed"); }
      @Override public void onInterstitialShow(ObtaVelInterstitial ad) { events.add("show"); }
      @Override public void onInterstitialShown(ObtaVelInterstitial ad) { events.add("shown"); }
      @Override public void onInterstitialDismiss(ObtaVelInterstitial ad) { events.add("dismiss"); }
      @Override public void onInterstitialDismissed(ObtaVelInterstitial ad) { events.add("dismissed"); }
    });
    interstitial.loadAd();
    return interstitial;
  }

  /** Waits until the ad server's answer is in the interstitial's web view. */
  private static MRAIDView waitForCreative(Interstitial interstitial) throws Exception {
    // mraidView is private in MRAIDInterstitialViewController, so it is read by reflection.
    Field field = MRAIDInterstitialViewController.class.getDeclaredField("mraidView");
    field.setAccessible(true);
    MRAIDView mraidView = (MRAIDView) field.get(interstitial.getMRAIDViewController());
    // Polls until the web view has been given data, which is when the server's answer has arrived.
    for (int i = 0; i < 500 && shadowOf(mraidView.webView).getLastLoadDataWithBaseURL() == null; i++) idle();
    // The page is expected to name placement-1, so this helper only suits loads of that placement.
    assertTrue(shadowOf(mraidView.webView).getLastLoadDataWithBaseURL().data.contains("Stand-in ad for placement-1"));
    return mraidView;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    try {
      // The sleep gives background threads time to run between looper passes; an interrupt is
      // rethrown unchecked so callers need not declare it.
      Thread.sleep(10);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
