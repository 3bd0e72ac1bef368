/*
 * Feeds NewsStore a fixed poll response and checks how it counts unread notices, wall comments and
 * the last received id. A second store on the same preferences, as after a restart, must see the
 * stored notices and their read state.
 */
package ata.squid.core.stores;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import ata.squid.core.models.notice.Notice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NewsStoreTest {
	// An old notice (id 3), a general notice and a wall comment after the last viewed id 4
	private static final String POLL = "{\"notices\":["
			+ "{\"id\":3,\"timestamp\":100,\"type\":1,\"data\":\"old\"},"
			+ "{\"id\":5,\"timestamp\":200,\"type\":1,\"data\":\"new\"},"
			+ "{\"id\":6,\"timestamp\":300,\"type\":7,\"data\":{\"username\":\"bob\",\"message\":\"hi\"}}]}";

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(NewsStore.PREFS_NAME(), Context.MODE_PRIVATE);

	private NewsStore loggedInStore() {
		NewsStore store = new NewsStore(prefs);
		// Set to 4, as at login, so notice 3 counts as already seen.
		store.setLastReceivedNoticeId(4);
		return store;
	}

	@Test
	public void pollCountsNoticesAfterLastViewedOnce() throws Exception {
		NewsStore store = loggedInStore();
		final List<Integer> newCounts = new ArrayList<>();
		store.addObserver((o, arg) -> newCounts.add(((NewsStore.NewsStoreUpdate) arg).newNotices.size()));

		store.updateFromPoll(new JSONObject(POLL));
		// The same poll twice: the second must add nothing, so ids already received are not
		// counted again.
		store.updateFromPoll(new JSONObject(POLL));

		// Unread is 2 for ids 5 and 6, and the wall count is 1 for the type 7 comment. The
		// observer sees all 3 notices of the first poll, old one included, and 0 of the second.
		assertEquals(2, store.getUnreadCount());
		assertEquals(1, store.getWallPostUnreadCount());
		assertEquals(6, store.getLastReceivedNoticeId());
		assertEquals(3, newCounts.get(0).intValue());
		assertEquals(0, newCounts.get(1).intValue());
	}

	@Test
	public void openedWallStaysReadAfterRestart() throws Exception {
		NewsStore store = loggedInStore();
		store.updateFromPoll(new JSONObject(POLL));
		// Opening the wall clears only the wall count; the general unread count of 2 stays.
		store.clearUnreadWallPostCount();

		// A new store on the same preferences stands for the app being restarted.
		NewsStore restarted = loggedInStore();
		assertEquals(1, restarted.getNotices(Notice.Type.NEW_COMMENT).size());
		assertEquals(0, restarted.getWallPostUnreadCount());
		assertEquals(2, restarted.getUnreadCount());
	}
}
