/*
 * Builds display values for a reply to a relationship request. Avatar and message come from the
 * nested data record, the title depends on whether the request was accepted, and the intent opens
 * the relationship home screen by class name. The icon is a fixed drawable.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.kaw.R;

public class RelationshipResponseNotice extends Notice {
	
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
		// accepted is a Boolean, not a boolean, so it has three states: null gives a fixed text
		// title, true the positive string and false the negative one.
		if (data.accepted == null) {
			return "Do They Like You: y/n?";
		} else if (data.accepted) {
			return ActivityUtils.tr(R.string.notice_relationship_response_positive);
		}
		return ActivityUtils.tr(R.string.notice_relationship_response_negative);
	}

	@Override
	public int getIcon() {
		return R.drawable.news_general;
	}

	public static class Data extends Model {
		public String message;
		public int receiver_id;
		/**
		 * accepted is read only by getTitle, and its null case is handled there before any
		 * unboxing.
		 */
		@JsonModel.Optional
		public Boolean accepted;
		@JsonModel.Optional
		public PlayerAvatar playerAvatar;
	}
}
