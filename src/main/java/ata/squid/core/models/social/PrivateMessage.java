/*
 * Represents one private message. It is parsed from JSON, written to and read back from a local
 * database, and compared with other copies. loadFromJSON derives ownMessage and otherUserId from
 * the sender and recipient ids. contentValues and loadFromCursor map the same fields to columns,
 * and loadFromCursor relies on the column order in dbColumns. After a cursor load the model
 * records its hash as cached, so later changes can be detected against it. The type codes follow
 * GroupChat's, except that text is 1 and there are image and trade update types.
 */
package ata.squid.core.models.social;

import android.content.ContentValues;
import android.database.Cursor;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.LocalModel;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

import com.google.common.base.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMessage extends LocalModel {
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_TRADE_UPDATE = 4;
	public static final int TYPE_ROLL_DICE = 5;
	public static final int TYPE_SPIN_BOTTLE = 6;
	public static final int TYPE_BOT = 7;
	public static final int TYPE_ROCK_PAPER_SCISSORS = 8;
	public static final int TYPE_STICKER = 9;
	public static final int TYPE_CARD = 10;
	public static final int TYPE_TAROT = 11;
	public static final int TYPE_ITALIC = 12;

	/**
	 * Read order for loadFromCursor, from index 0 (id) to index 5 (own_message); confidant is
	 * written but not listed here.
	 */
	public static final String[] dbColumns = new String[] { "id", "type", "text",
			"timestamp", "group_start", "own_message" };

	@JsonModel.JsonKey("id")
	public long msgId;
	public long timestamp;
	@JsonModel.JsonKey("message_type")
	public int type;
	@JsonModel.JsonKey("message")
	@JsonModel.Optional
	public String text;
	@JsonModel.Optional
	public String info;
	@JsonModel.Optional
	public String botName;

	@JsonModel.NotJson
	public int otherUserId;
	@JsonModel.NotJson
	public boolean ownMessage;
	/**
	 * Zero after a JSON load; saved and restored through the group_start column.
	 */
	@JsonModel.NotJson
	public long groupStart;
	/**
	 * Trade id parsed lazily from text; zero means not parsed yet.
	 */
	private int tradeUpdateId;

	public static boolean isSupportedMessageType(int type){
		return (type == TYPE_TEXT) || (type == TYPE_ROLL_DICE) || (type == TYPE_SPIN_BOTTLE) || (type==TYPE_BOT) || (type==TYPE_ROCK_PAPER_SCISSORS) || (type==TYPE_TAROT) || (type==TYPE_ITALIC);

		/* 
		 * Codes for currently unsupported messages :
		 * TRADE_UPDATE = 4;
		 * STICKER = 9;
		 * CARD = 10;
		 */
	}
	
	public boolean isSupportedMessageType() {
		return PrivateMessage.isSupportedMessageType(this.type);
	}

	public boolean isBotMessageType(){
		return( this.type == TYPE_SPIN_BOTTLE || this.type == TYPE_BOT || this.type == TYPE_TAROT);
	}
	
	public boolean hasAnimation() {
		return type == TYPE_ROCK_PAPER_SCISSORS;
	}

	/**
	 * True when the upper 32 bits are all zeros or all ones, that is, when the id fits in a signed
	 * 32-bit int. For example, 5 and -3 are legacy, but 1L << 32 is not.
	 */
	public boolean isLegacyID() {
		return (this.msgId >> 32) == 0 || (this.msgId >> 32) == -1;
	}

	/**
	 * Only trade updates carry an id; any other type throws. The text is parsed as JSON and the id
	 * kept. A parse failure returns 0, and the parse is tried again on the next call.
	 */
	public int getTradeUpdateId() {
		if (this.type != TYPE_TRADE_UPDATE) {
			throw new UnsupportedOperationException();
		}

		if (tradeUpdateId == 0) {
			try {
				JSONObject json = new JSONObject(text);
				tradeUpdateId = json.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return tradeUpdateId;
	}

	public ContentValues contentValues() {
		ContentValues values = new ContentValues();
		values.put("id", msgId);
		values.put("type", type);
		values.put("text", text);
		values.put("confidant", otherUserId);
		// The boolean goes in as an integer column, which loadFromCursor reads back as nonzero for
		// true.
		values.put("own_message", ownMessage);
		values.put("timestamp", timestamp);
		values.put("group_start", groupStart);
		return values;
	}

	/**
	 * userId becomes otherUserId because the read columns do not include the confidant.
	 */
	public void loadFromCursor(Cursor cursor, int userId) {
		msgId = cursor.getLong(0);
		type = cursor.getInt(1);
		text = cursor.getString(2);
		timestamp = cursor.getLong(3);
		groupStart = cursor.getLong(4);
		ownMessage = cursor.getInt(5) != 0;
		otherUserId = userId;
		setCachedSuccessfully();
	}

	@Override
	public void loadFromJSON(JSONObject jsonObj) throws ModelException {
		super.loadFromJSON(jsonObj);

		try {
			// Both ids are required; if either is missing, the whole parse fails.
			int fromUserId = jsonObj.getInt("from_user_id");
			int toUserId = jsonObj.getInt("to_user_id");
			ownMessage = fromUserId == SquidApplication.sharedApplication.accountStore
					.getPlayer().userId;
			otherUserId = ownMessage ? toUserId : fromUserId;
			groupStart = 0;
		} catch (JSONException e) {
			throw new ModelException(ActivityUtils.tr(R.string.error_corrupt_pm), e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (msgId == ((PrivateMessage) o).msgId) {
			return true;
		}

		// Without an id match, equal time and text make two messages equal only when exactly one
		// of the two ids is legacy.
		return this.timestamp == ((PrivateMessage) o).timestamp
				&& Objects.equal(this.text, ((PrivateMessage) o).text)
				&& this.isLegacyID() != ((PrivateMessage) o).isLegacyID();
	}

	@Override
	public int modelHashCode() {
		return Objects.hashCode(otherUserId, msgId, text, timestamp,
				groupStart, ownMessage);
	}

	/**
	 * Records the current hash so the model counts as matching its stored row.
	 */
	public void setCachedSuccessfully() {
		cachedLocally = true;
		cachedHash = modelHashCode();
	}
}
