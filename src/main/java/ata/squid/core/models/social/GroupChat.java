/*
 * Represents one group chat message parsed from JSON, with type codes for text, games, bots and
 * stickers. loadFromJSON decides whether the current player sent the message by comparing user_id
 * with the account store's player. It also resets groupStart, which GroupChatHistory later fills
 * in. Messages order by timestamp, and count as equal on message id or on matching timestamp and
 * text.
 */
package ata.squid.core.models.social;

import ata.core.meta.JsonModel;
import ata.core.meta.LocalModel;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;

import com.google.common.base.Objects;

import org.json.JSONObject;

public class GroupChat extends LocalModel implements Comparable {
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_ROLL_DICE = 5;
	public static final int TYPE_SPIN_BOTTLE = 6;
	public static final int TYPE_BOT = 7;
	public static final int TYPE_ROCK_PAPER_SCISSORS = 8;
	public static final int TYPE_STICKER = 9;
	public static final int TYPE_CARD = 10;
	public static final int TYPE_TAROT = 11;
	public static final int TYPE_ITALIC = 12;
	
	@JsonModel.JsonKey("id")
	public long msgId;
	public long timestamp;
	public int userId;
	public String username;
	@JsonModel.Optional
	public int avatarId;
	@JsonModel.JsonKey("message")
	@JsonModel.Optional
	public String text;
	/**
	 * Computed in loadFromJSON, not read from JSON.
	 */
	@JsonModel.NotJson
	public boolean ownMessage;
	@JsonModel.JsonKey("message_type")
	public int type;
	@JsonModel.Optional
	public String info;
	public int groupId;
	
	/**
	 * Start of the message's 10-minute bucket; it stays zero until GroupChatHistory.addMessage
	 * sets it.
	 */
	@JsonModel.NotJson
	public long groupStart;
	
	public boolean hasAnimation() {
		return type == TYPE_ROCK_PAPER_SCISSORS;
	}
	
	/**
	 * Accepts 0, 5, 6, 7, 8, 11 and 12; sticker (9) and card (10) are left out.
	 */
	public static boolean isSupportedMessageType(int type){
		return ((type == TYPE_TEXT) || (type == TYPE_ROLL_DICE) || (type == TYPE_SPIN_BOTTLE) || (type==TYPE_BOT)  || (type==TYPE_ROCK_PAPER_SCISSORS) ||  (type==TYPE_TAROT) ||  (type==TYPE_ITALIC));
		
		/* 
		 * Codes for unsupported messages :
		 * TRADE_UPDATE = 4;
		 * STICKER = 9;
		 * CARD = 10;
		 */
	}
	
	public boolean isSupportedMessageType() {
		return GroupChat.isSupportedMessageType(this.type);
	}

	/**
	 * Spin bottle, bot and tarot count as bot messages.
	 */
	public boolean isBotMessageType() {
		return( this.type == TYPE_SPIN_BOTTLE || this.type == TYPE_BOT || this.type == TYPE_TAROT);
	}
	
	/**
	 * Orders by timestamp alone, so two distinct messages with the same timestamp compare as 0.
	 */
	@Override
	public int compareTo(Object another) {
		long otherTime = ((GroupChat) another).timestamp;
		if (timestamp == otherTime) {
			return 0;
		} else if (timestamp > otherTime) {
			return 1;
		} else {
			return -1;
		}
	}
	
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws ModelException {
		super.loadFromJSON(jsonObj);
		
		int otherUserId = jsonObj.optInt("user_id", 0);
		// A missing or zero user_id makes ownMessage false without consulting the account store.
		if (otherUserId != 0){
			ownMessage = otherUserId == SquidApplication.sharedApplication.accountStore
					.getPlayer().userId;
		}else{
			//Sender user id was missing or 0
			ownMessage = false;
		}
				
		groupStart = 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (msgId == ((GroupChat) o).msgId) {
			return true;
		}
		
		return this.timestamp == ((GroupChat) o).timestamp
				&& this.text.equals(((GroupChat) o).text);
	}

	/**
	 * Hashes sender, id, text, time, bucket and ownership, so a change to any of these changes the
	 * model hash.
	 */
	@Override
	public int modelHashCode() {
		return Objects.hashCode(userId, msgId, text, timestamp, groupStart,
				ownMessage);
	}
}
