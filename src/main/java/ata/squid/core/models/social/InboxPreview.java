/*
 * Holds one inbox conversation summary: the other party's avatar data, names, trade and group
 * flags, an unread count and a nested last-message preview. Instances sort newest first by preview
 * timestamp. The online flag is skipped by the JSON mapping; loadFromJSON reads it from
 * user_data.is_online when both keys are present.
 */
package ata.squid.core.models.social;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.player.PlayerAvatar;

import com.google.common.collect.ComparisonChain;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxPreview extends Model implements Comparable<InboxPreview> {
	public static class Preview extends Model {
		public long timestamp;
		@JsonModel.Optional
		public int fromUserId;
		@JsonModel.Optional
		public int toUserId;
		@JsonModel.Optional
		public int userId;
		@JsonModel.Optional
		public int groupId;
		@JsonModel.Optional
		public String username;
		@JsonModel.Optional
		public String message;
		@JsonModel.JsonKey("message_type")
		public int type;
	}

	@JsonModel.JsonKey("user_data")
	@JsonModel.Optional
	public PlayerAvatar fromUserData;
	@JsonModel.Optional
	public String username;
	@JsonModel.Optional
	public String groupName;
	@JsonModel.Optional
	public Boolean hasOngoingTrade;
	public Preview preview;
	public int unreadMessagesCount;
	@JsonModel.Optional
	public Boolean isGroupChat;
	@JsonModel.NotJson
	public int isOnline;

	public InboxPreview() {

	}

	/**
	 * Returns the side that is not the caller: if ownUserId equals fromUserId it returns the
	 * recipient, otherwise the sender.
	 */
	public int otherUserId(int ownUserId) {
		return (ownUserId == preview.fromUserId) ? preview.toUserId
				: preview.fromUserId;
	}

	@Override
	public int compareTo(InboxPreview comparedMessage) {
		// newer messages first
		return ComparisonChain.start()
				.compare(comparedMessage.preview.timestamp, preview.timestamp)
				.result();
	}
	
	@Override
	protected synchronized void loadFromJSON(JSONObject jsonObject)
			throws ModelException {
		super.loadFromJSON(jsonObject);
		
		try {
			if (jsonObject.has("user_data")) {
				JSONObject user_data = jsonObject.getJSONObject("user_data");
				if (user_data.has("is_online")) {
					isOnline = user_data.getInt("is_online");
				}
			}
		} catch (JSONException e) { }
	}
}
