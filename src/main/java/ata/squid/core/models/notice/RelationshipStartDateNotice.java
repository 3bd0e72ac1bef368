/*
 * Builds display values for a relationship start-date notice. Avatar and message come straight
 * from the nested data record, the title and icon are fixed resources, and tapping leads to a
 * profile.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.kaw.R;

public class RelationshipStartDateNotice extends Notice {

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
		// The intent opens the requester's profile using requesterId, unlike the request and
		// response notices, which open the relationship home screen.
		return BaseProfile.viewProfile(data.requesterId);
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_relationship_startdate);
	}


	@Override
	public int getIcon() {
		return R.drawable.news_general;
	}

	public static class Data extends Model {
		public String message;
		public int requesterId;
		@JsonModel.Optional
		public PlayerAvatar playerAvatar;
	}
}
