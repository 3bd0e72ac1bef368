/*
 * Turns a relationship-request notice's payload into display values. getAvatar and getDescription
 * read the nested data record, so it must be set before either is called. The title and icon are
 * fixed resources, and the intent opens the relationship home screen by its class name.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.kaw.R;

public class RelationshipRequestNotice extends Notice {

	protected Data data;

	@Override
	public PlayerAvatar getAvatar() {
		return data.playerAvatar;
	}

	@Override
	public String getDescription() {
		return data.message;
	}

	@Override
	public Intent getIntent(Context baseActivity) {
		return ActivityUtils.appIntentFromString("ata.squid.pimd.relationship.RelationshipHomeActivity");
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_relationship_request);
	}

	@Override
	public int getIcon() {
		return R.drawable.news_general;
	}

	public static class Data extends Model {
		public String message;
		public int requester_id;
		/**
		 * getAvatar returns this field unchanged, so callers get whatever it holds, including
		 * null.
		 */
		@JsonModel.Optional
		public PlayerAvatar playerAvatar;
	}

}
