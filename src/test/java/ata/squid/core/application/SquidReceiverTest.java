package ata.squid.core.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import ata.core.accounts.AccountAuthenticator;
import ata.core.clients.RemoteClient;
import ata.squid.common.HomeCommonActivity;
import server.GameServer;

/** The endpoint switch: the next login goes to the server the broadcast names. */
@RunWith(RobolectricTestRunner.class)
public class SquidReceiverTest {
	private final SquidApplication app = SquidApplication.sharedApplication;

	@After
	public void stopServer() {
		GameServer.stop();
	}

	@Test
	public void switchedEndpointTakesTheNextLogin() throws Exception {
		GameServer.start(8444);
		app.sendBroadcast(switchTo("localhost:8444", "SECRET_PLACEHOLDER"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8444, app.serverPort);
		assertEquals(HomeCommonActivity.class.getCanonicalName(), shadowOf(app).getNextStartedActivity().getAction());

		AtomicBoolean done = new AtomicBoolean();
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
		for (int i = 0; i < 500 && !done.get(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("Aldric", app.accountStore.getPlayer().username);
		assertEquals("rt-1", app.getRefreshToken());
		assertEquals(null, AccountAuthenticator.refreshToken(app, "127.0.0.1"));
	}

	@Test
	public void broadcastWithoutTheSecretChangesNothing() {
		app.sendBroadcast(switchTo("127.0.0.1:8444", "guess"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8443, app.serverPort);
		assertFalse(shadowOf(app).getNextStartedActivity() != null);
	}

	private Intent switchTo(String serverUrl, String secret) {
		return new Intent(SquidReceiver.class.getName()).setPackage(app.getPackageName())
				.putExtra("serverUrl", serverUrl).putExtra("realm", "dev").putExtra("secret", secret);
	}
}
