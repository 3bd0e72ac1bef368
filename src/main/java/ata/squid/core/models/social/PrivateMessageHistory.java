/*
 * Keeps a conversation in two structures: history, sorted for display, and idMap by msgId, so a
 * message seen again replaces its older copy. Server JSON, the local cache and the player's own
 * sends all enter through insert, which sets dirty for uncached messages and counts cached ones
 * until loadedFromCacheSuccessfully reports and resets that count.
 */
package ata.squid.core.models.social;

import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.core.util.ErrorMessage;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.PrivateChatManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The private messages with one other player (the shared id is that player's id), oldest first,
 * merged from the local cache and from the server's recent history ({"messages":[...]}).
 */
public class PrivateMessageHistory extends SharedModel {
	@NotJson
	public final TreeSet<PrivateMessage> history = new TreeSet<PrivateMessage>(new Comparator<PrivateMessage>() {
		@Override
		public int compare(PrivateMessage lhs, PrivateMessage rhs) {
			// Ties on timestamp fall back to msgId, so two messages in the same instant both stay;
			// a TreeSet drops elements that compare equal.
			return lhs.timestamp != rhs.timestamp ? Long.compare(lhs.timestamp, rhs.timestamp) : Long.compare(lhs.msgId, rhs.msgId);
		}
	});
	@NotJson
	public final Map<Long, PrivateMessage> idMap = new HashMap<Long, PrivateMessage>();
	/** true while messages not yet written to the local cache are held */
	@NotJson
	public boolean dirty;
	/** the newest message received from the server: 0 until looked up in the cache, -1 if none */
	@NotJson
	public long lastReceivedId;
	@NotJson
	public long lastReceivedTimestamp;
	@NotJson
	private int addedSinceCacheRead;

	@Override
	public void loadFromServer() {
		SquidApplication.sharedApplication.privateChatManager.getDbConnection().pollForNewMessages(this);
	}

	@Override
	public synchronized void loadFromJSON(JSONObject json) throws ModelException {
		try {
			for (PrivateMessage message : JSONObjects.buildList(json.getJSONArray("messages"), PrivateMessage.class)) {
				// Passing false means observers are notified once after the whole list, not once
				// per message.
				addMessage(message, false);
			}
		} catch (JSONException e) {
			throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
		}
		setChanged();
		notifyObservers();
	}

	/**
	 * A message not from the local cache also becomes the last received one when it is the newest.
	 */
	public synchronized void addMessage(PrivateMessage message, boolean notify) {
		insert(message);
		// Using >= lets a later message with the same timestamp take over as last received.
		if (!message.cachedLocally && message.timestamp >= lastReceivedTimestamp) {
			setLastReceivedId(message.msgId, message.timestamp);
		}
		if (notify) {
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * The player's own message; the next poll still asks from the last received one.
	 */
	public synchronized void addSentMessage(PrivateMessage message) {
		insert(message);
		setChanged();
		notifyObservers();
	}

	public synchronized void setLastReceivedId(long id, long timestamp) {
		lastReceivedId = id;
		lastReceivedTimestamp = timestamp;
	}

	public void loadedFromCacheSuccessfully(PrivateChatManager.HistoryReadInfo info) {
		synchronized (this) {
			// The count is read and reset under the lock, so a message inserted meanwhile lands in
			// the next report; loadedSuccessfully runs outside the lock.
			info.messagesAdded = addedSinceCacheRead;
			addedSinceCacheRead = 0;
		}
		loadedSuccessfully(info);
	}

	private void insert(PrivateMessage message) {
		// a message from the server or just sent gets the start of its ten-minute group, which the cache keeps
		if (message.groupStart == 0) {
			// Rounds down to a multiple of the period: with a period of 600, timestamp 1250 gives
			// 1250 - 1250 % 600 = 1200.
			message.groupStart = message.timestamp - message.timestamp % PrivateChatManager.MESSAGE_GROUP_PERIOD;
		}
		// put returns any copy already held under this msgId; it must leave history too, since the
		// new copy may sort elsewhere.
		PrivateMessage old = idMap.put(message.msgId, message);
		if (old != null) {
			history.remove(old);
		}
		history.add(message);
		if (message.cachedLocally) {
			addedSinceCacheRead++;
		} else {
			dirty = true;
		}
	}
}
