/*
 * Tests rewarded videos when no ad is ever available. Setup logs in and opens the home screen, and
 * teardown closes screens and stops GameServer. Asking for a regen video shows a toast and calls
 * neither callback. The booster placement reports watches left but fails its watch with
 * ad_load_failed. Placement data written to the server state takes effect only after the app
 * restarts and logs in again.
 */
package ata.squid.common.video_ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ata.core.clients.RemoteClient;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.stores.RewardedVideoStore;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import server.GameServer;

/** Rewarded videos over the AppLovin stand-in, which never has an ad. */
@RunWith(RobolectricTestRunner.class)
public class AppLovinVideoManagerTest {
	private SquidApplication core;
	private HomeActivity home;
	private ActivityController<HomeActivity> homeScreen;

	@Before
	public void logInAndOpenHome() throws Exception {
		core = StandInSession.logIn();
		homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
		home = homeScreen.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopServer() {
		if (homeScreen != null) homeScreen.pause().stop().destroy();
		StandInSession.closeScreens();
		GameServer.stop();
	}

	@Test
	public void regenVideoWithoutAnAdShowsTheNoVideoMessage() {
		AtomicBoolean called = new AtomicBoolean();
		// Both callbacks set the same flag, so the later check shows that neither one ran.
		core.videoRewardData.watchVideoReward(home, false, "regen", new AppLovinVideoManager.AdWatchedCallback() {
			@Override
			public void onAdWatchSuccess() {
				called.set(true);
			}

			@Override
			public void onAdWatchFailure() {
				called.set(true);
			}
		});
		// The message is read from a custom toast view through its toast_text id, not from the
		// toast's plain text.
		TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
		assertEquals("No ads available. Please try again in a few minutes.", text.getText().toString());
		// With no ad, only the toast appears; the caller is never told of success or failure.
		assertFalse(called.get());
		assertFalse(core.appLovinVideoManager.isAdReady());
	}

	@Test
	public void loginPlacementCanBeWatchedButTheMissingAdFailsTheWatch() {
		assertTrue(core.rewardedVideoStore.canWatch(RewardedVideoStore.PLACEMENT_BOOSTER));
		// At login the booster placement reports 3 watches available.
		assertEquals(3, core.rewardedVideoStore.getAvailableWatches(RewardedVideoStore.PLACEMENT_BOOSTER));
		AtomicReference<String> failure = new AtomicReference<>();
		core.rewardedVideoStore.watch(RewardedVideoStore.PLACEMENT_BOOSTER, null, new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) {
			}

			@Override
			public void onFailure(RemoteClient.Failure error) {
				failure.set(String.valueOf(error.friendlyMessage));
			}
		});
		// The failure is already recorded when watch returns, so no waiting is needed before the
		// check.
		assertEquals(core.getString(R.string.ad_load_failed), failure.get());
	}

	@Test
	public void placementOnCooldownCannotBeWatchedBeforeItsNextWatchTime() {
		// next_watch_time is in seconds: if now is 1,000,000 s, inAnHour is 1,003,600.
		long inAnHour = System.currentTimeMillis() / 1000 + 3600;
		GameServer.state.rewardedVideoPlacements = JsonParser.parseString("{\"booster\": {\"can_watch\": false, \"can_skip\": false,"
				+ " \"available_watches\": 0, \"max_watches\": 3, \"next_watch_time\": " + inAnHour + "}}").getAsJsonObject();
		// The store has already loaded placements at login, so the app restarts and logs in again
		// to read the new server data.
		core.restart();
		StandInSession.logInTo("rt-1");
		// Date takes milliseconds, so 1,003,600 s becomes new Date(1,003,600,000).
		assertEquals(new Date(inAnHour * 1000), core.rewardedVideoStore.getNextWatchTime(RewardedVideoStore.PLACEMENT_BOOSTER));
		assertFalse(core.rewardedVideoStore.canWatch(RewardedVideoStore.PLACEMENT_BOOSTER));
	}
}
