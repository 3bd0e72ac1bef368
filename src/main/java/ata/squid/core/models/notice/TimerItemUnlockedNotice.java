/*
 * Announces that a timed item has been unlocked. The title is filled in with the item's name, the
 * message and item id come from the data record, and tapping opens the home activity.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.squid.common.HomeCommonActivity;
import ata.squid.kaw.R;

public class TimerItemUnlockedNotice extends Notice {

	public static class Data extends Model {
		public String message;
		public int itemId;
		public String itemName;
	}

	protected Data data;

	@Override
	public Intent getIntent(Context baseActivity) {
		return ActivityUtils.appIntent(HomeCommonActivity.class);
	}

	@Override
	public CharSequence getTitle() {
		// trPlain fills the item name into the string resource.
		return ActivityUtils.trPlain(R.string.timer_item_unlock_notice, data.itemName);
	}

	@Override
	public String getDescription() {
		return data.message;
	}

	@Override
	public int getIcon() {
		return R.drawable.news_gift_accept;
	}

	@Override
	public Integer getItemId() {
		// itemId is a primitive int, so the boxed result is never null, but data must be set.
		return data.itemId;
	}
}
