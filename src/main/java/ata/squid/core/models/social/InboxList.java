/*
 * Fetches inbox previews from an endpoint taken from string resources, asking for version 1.1 and
 * at most 50 entries. After the base parse it copies total_unread_message_count into the shared
 * social store. A response without that key is rejected with a model exception. viewInbox builds
 * the social activity intent with sub_type set to inbox.
 */
package ata.squid.core.models.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.meta.ModelException;
import ata.core.meta.RemoteSharedModel;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxList extends RemoteSharedModel {
	public static final int COMMON_ID = 0;
	
	public List<InboxPreview> previews = new ArrayList<InboxPreview>();

	public InboxList() {

	}

	public static Intent viewInbox(Context context, int otherUserId,
			String otherUsername, boolean viewable) {
		Intent intent = ActivityUtils.appIntent(SocialCommonActivity.class);

		intent.putExtra("sub_type",
				"inbox");
		return intent;
	}

	@Override
	protected Bundle extraGetParameters() {
		// Adds to the base parameters rather than replacing them.
		Bundle extraGetParameters = super.extraGetParameters();
		extraGetParameters.putFloat("version", 1.1f);
		extraGetParameters.putInt("limit", 50);
		return extraGetParameters;
	}

	@Override
	protected String getRemotePath() {
		return ATAApplication.sharedApplication.getString(R.string.inbox_previews_endpoint);
	}

	@Override
	public void loadFromJSON(JSONObject jsonObj) throws ModelException {
		super.loadFromJSON(jsonObj);

		try {
			SquidApplication.sharedApplication.socialStore
					.setMessageUnreadCount(jsonObj
							.getInt("total_unread_message_count"));
		} catch (JSONException e) {
			// Thrown after the base parse has already filled the previews.
			throw new ModelException(ActivityUtils.tr(R.string.error_incomplete_inbox_update),
					e);
		}
	}
	
	@Override
	protected String getRemoteIdParameter() {
		return null;
	}
}
