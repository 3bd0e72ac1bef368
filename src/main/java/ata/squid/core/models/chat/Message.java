/*
 * Chat message model shared by the world, guild, clan and party feeds. Messages are equal when ids
 * match and sort by timestamp only, and shouldDisplayMessageForPreview consults the app's channel
 * settings before a message appears in a preview.
 */
package ata.squid.core.models.chat;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerAvatar;

import com.google.common.collect.ComparisonChain;

public class Message extends Model implements Comparable<Message> {
	public enum Channel {
		WORLD, GUILD, CLAN, PARTY
	}
	
	/**
	 * Each constant carries the wire code compared against messageType; code 4 has no constant.
	 */
	public enum GuildMessageType {
		TEXT(0),
		ITEM_DETAILS(1),
		PURCHASE_REWARD(2),
		CLUB_AVATAR_PURCHASE(3),
		ROLL_DICE(5),
		SPIN_BOTTLE(6),
		BOT(7),
		ROCK_PAPER_SCISSORS(8),
		STICKER(9),
		CARD(10),
		TAROT(11),
		ITALIC(12);

		public final int type;

		GuildMessageType(int type) {
			this.type = type;
		}
	}

	public int id;

	@JsonModel.Optional
	public int userId;

	public String username;
	public int region;

	@JsonModel.Optional
	public int usernameRgb;

	@JsonModel.JsonKey("message")
	public String text;

	@JsonModel.Optional
	public int messageType;
	@JsonModel.Optional
	public int itemId;
	@JsonModel.Optional
	public String info;

	@JsonModel.Optional
	public PlayerAvatar userData;

	public long timestamp;

	@JsonModel.NotJson
	public Channel channel;

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		if (!(object instanceof Message)) {
			return false;
		}

		if (this.id == ((Message) object).id) {
			return true;
		}

		return false;
	}

	/**
	 * True only for codes 6, 7 and 11.
	 */
	public boolean isBotMessageType() {
		return messageType == GuildMessageType.SPIN_BOTTLE.type ||
			   messageType == GuildMessageType.BOT.type ||
			   messageType == GuildMessageType.TAROT.type;
	}
	
	public String getSenderString(String clanSynonym) {
		return username;
	}

	public boolean shouldDisplayMessageForPreview() {
		// Without a channel, or with chat channels switched off, nothing is filtered.
		if (channel == null || !SquidApplication.sharedApplication.chatChannelsEnabled) {
			return true;
		}

		final ChatChannel chatChannel;
		// World messages map to a channel by region; one whose warning the player has not
		// acknowledged is hidden even before the subscription check.
		if (channel == Channel.WORLD) {
			chatChannel = SquidApplication.sharedApplication.techTree.getChatChannelByGlobalChatRegion(this.region);
			if (chatChannel != null) {
				boolean shouldDisplay = SquidApplication.sharedApplication.publicChatStore.chatChannelSettings.hasAcknowledgedWarningForChannel(chatChannel.chatChannelId);
				if (!shouldDisplay) {
					return false;
				}
			}
		} else if (channel == Channel.GUILD) {
			chatChannel = SquidApplication.sharedApplication.techTree.getGuildChatChannel();
 		} else if (channel == Channel.CLAN) {
			chatChannel = SquidApplication.sharedApplication.techTree.getClanChatChannel();
		} else {
			// PARTY messages are never filtered.
			return true;
		}
		
		// A region or feed with no configured channel is shown; otherwise the player's
		// subscription decides.
		if (chatChannel != null) {
			return SquidApplication.sharedApplication.publicChatStore.chatChannelSettings.isSubscribedToChannel(chatChannel.chatChannelId);
		}
		
		return true;
	}

	@Override
	public int compareTo(Message o) {
		// Ordered only by timestamp, so two distinct messages with equal timestamps compare as 0
		// even though equals is false.
		return ComparisonChain.start()
				.compare(timestamp, o.timestamp)
				.result();
	}
}
