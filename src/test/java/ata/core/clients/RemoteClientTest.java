/*
 * Checks how a RemoteClient built from a host and a port assembles request urls and which HTTP
 * method it uses. A minimal ATAApplication subclass is set as the Robolectric application.
 */
package ata.core.clients;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import ata.core.ATAApplication;
import ata.core.util.AbstractDbHelper;
import ata.core.util.AbstractTechTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = RemoteClientTest.App.class)
public class RemoteClientTest {
	/**
	 * onCreate only assigns sharedApplication, and the tech tree hooks return null or do nothing,
	 * so a client can be built without any tech tree data.
	 */
	public static class App extends ATAApplication {
		@Override
		public void onCreate() {
			sharedApplication = this;
		}

		@Override
		protected AbstractTechTree createTechTree(Resources resources) {
			return null;
		}

		@Override
		protected AbstractDbHelper createTechTreeDb() {
			return null;
		}

		@Override
		public void ensureTechTreeDbCreated() {
		}
	}

	@Test
	public void hostAndPortClientPostsOverHttpsToThatServer() {
		RemoteClient client = new RemoteClient("127.0.0.1", 8443);
		// Host and port form an https base, and the relative path is appended after a slash.
		assertEquals("https://127.0.0.1:8443/game/login/oauth/", client.assembleCompleteURL("game/login/oauth/"));
		// A client built this way defaults to POST.
		assertEquals(RemoteClient.Method.POST, client.method);
	}
}
