/*
 * Writes notification category switches through one NotificationStore and reads them back through
 * a new one on the same application, which shows the settings outlive the instance. A category
 * that was never stored reads as enabled.
 */
package ata.squid.core.stores;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ata.core.meta.Model;
import ata.squid.core.models.settings.NotificationSetting;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationStoreTest {

	/**
	 * Only category_id and setting matter to these tests; description and name are given fixed
	 * values.
	 */
	private static NotificationSetting setting(String categoryId, boolean on) throws Exception {
		return Model.create(NotificationSetting.class, new JSONObject()
				.put("category_id", categoryId).put("description", "").put("name", "n").put("setting", on));
	}

	@Test
	public void categorySwitchedOffReadsOffAfterRestart() throws Exception {
		new NotificationStore(RuntimeEnvironment.getApplication())
				.updateNotifications(ImmutableList.of(setting("1", true), setting("2", false)));

		NotificationStore restarted = new NotificationStore(RuntimeEnvironment.getApplication());
		assertTrue(restarted.isNotificationCategoryEnabledFromCache("1"));
		assertFalse(restarted.isNotificationCategoryEnabledFromCache("2"));
		// Category 3 was never stored, so the cache defaults to enabled.
		assertTrue(restarted.isNotificationCategoryEnabledFromCache("3"));
	}

	@Test
	public void singleSwitchIsKept() throws Exception {
		// updateNotification changes a single category without a full list and is kept just the
		// same.
		new NotificationStore(RuntimeEnvironment.getApplication()).updateNotification("1", false);
		assertFalse(new NotificationStore(RuntimeEnvironment.getApplication()).isNotificationCategoryEnabledFromCache("1"));
	}
}
