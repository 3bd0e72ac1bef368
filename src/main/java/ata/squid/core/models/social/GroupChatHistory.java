/*
 * Keeps one group's chat messages in a set sorted by timestamp then id, plus a map from message id
 * to message for replacing updated copies. addMessage handles both server and locally sent
 * messages. It swaps out any earlier copy with the same id and assigns a 10-minute bucket. For
 * server messages it also records the newest id and time received and marks the history dirty.
 * loadFromJSON parses a messages array through addMessage. The add and load methods are
 * synchronized on the history.
 */
package ata.squid.core.models.social;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.kaw.R;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatHistory extends Model {
	
	/**
	 * Sentinels for lastReceivedId; UNKNOWN is also the starting timestamp.
	 */
	public static final long UNKNOWN = 0;
	public static final long NONE_RECEIVED_YET = -1;
	
	static class TimestampComparator implements Comparator<GroupChat> {

		@Override
		public int compare(GroupChat lhs, GroupChat rhs) {
			// Ties on timestamp are broken by id, so the sorted set keeps two different messages
			// sent at the same time.
			return ComparisonChain.start().compare(lhs.timestamp, rhs.timestamp).compare(lhs.msgId, rhs.msgId).result();
		}
	}

	public int groupId;
	public String groupName;
	@JsonModel.NotJson
	public long lastReceivedId = UNKNOWN;
	@JsonModel.NotJson
	public long lastReceivedTimestamp = UNKNOWN;
	@JsonModel.NotJson
	public boolean dirty = false;
	
	@JsonModel.NotJson
	public final SortedSet<GroupChat> history = new TreeSet<GroupChat>(new TimestampComparator());
	@JsonModel.NotJson
	public final Map<Long, GroupChat> idMap = new HashMap<Long, GroupChat>();
	
	public synchronized void addMessage(GroupChat msg, boolean fromServer) {
		long id = msg.msgId;
		GroupChat previous = idMap.get(id);
		
		if (previous != null) {
			// Adding the same object again does nothing: no bookkeeping and no notification.
			if (previous == msg) {
				return;
			} else {
				history.remove(idMap.get(id));
			}
		}
		
		// The set's contains uses the comparator, so a server message matching a held one on
		// timestamp and id is not added again; locally sent messages are always added.
		if (!fromServer || !history.contains(msg)) {
			history.add(msg);
			idMap.put(id, msg);
		}
		
		// Messages are grouped into 10-minute buckets
		if (msg.groupStart == 0) {
			// For example, timestamp 1234 gives floor(1234 / 600) * 600 = 1200.
			msg.groupStart = (long) Math.floor(msg.timestamp / 600d) * 600;
		}
		
		if (fromServer) {
			setLastReceivedId(id, msg.timestamp);
			dirty = true;
		}
		
		this.setChanged();
		this.notifyObservers();
	}
	
	public synchronized void addSentMessage(GroupChat msg) {
		addMessage(msg, false);
		notifyObservers();
	}
	
	@Override
	public synchronized void loadFromJSON(JSONObject obj) throws ModelException {
		super.loadFromJSON(obj);
		
		try {
			JSONArray messages = obj.getJSONArray("messages");
			for (int i = 0; i < messages.length(); i++) {
				GroupChat msg = Model.create(GroupChat.class, messages.getJSONObject(i));
				addMessage(msg, true);
			}
		} catch (JSONException e) {
			throw new ModelException(ActivityUtils.tr(R.string.error_corrupt_chat), e);
		}
		
		notifyObservers();
	}
	
	/**
	 * Accepts a newer timestamp, or any value while no id is known yet. An older message never
	 * moves the marker back.
	 */
	public void setLastReceivedId(long id, long timestamp) {
		if (timestamp > lastReceivedTimestamp || (lastReceivedId == UNKNOWN || lastReceivedId == NONE_RECEIVED_YET)) {
			lastReceivedId = id;
			lastReceivedTimestamp = timestamp;
			this.setChanged();
		}
	}
}
