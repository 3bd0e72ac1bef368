/*
 * Keeps the client-side copies of the public chat lists and merges new messages into them. The
 * first poll loads its packet straight into this instance and fills the per-channel lists from
 * each message's region. After that, each poll packet or single added message is wrapped in a
 * temporary PublicChatStore, and updateChatStore merges it into this one by equality, trims the
 * lists, routes club announcements into global and channel chat, and notifies observers. The
 * nested observables track the two-message preview, the guild unread count, and channel
 * subscriptions stored in shared preferences.
 */
package ata.squid.core.stores;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.chat.ClubAnnouncementMessage;
import ata.squid.core.models.chat.Message;
import ata.squid.core.models.chat.PlayerAnnouncement;
import ata.squid.core.models.chat.Topic;
import ata.squid.core.models.groupmission.GroupMission;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and updates the public chats: global chat (overall and per chat channel), club announcements,
 * guild chat, clan chat, topics and player announcements.
 *
 * Club announcements are also merged into the global chat and into the chat channel of their region.
 * The chat preview holds the two latest displayable messages across the global, guild and clan chats.
 */
public class PublicChatStore extends Model {
	/**
	 * Trim target used once the view has scrolled to the bottom: each list is cut down to its
	 * newest 50 entries by removing from the front.
	 */
	@JsonModel.NotJson
	private final int MAX_CHATS_PER_CHANNEL = 50;

	@JsonModel.NotJson
	private final int NAME_CACHE_SIZE = 50;

	@JsonModel.NotJson
	private final int WORLD_TOPIC_QUEUE_SIZE = 5;

	/**
	 * Hard ceiling used while the view is not at the bottom. Crossing it cuts a list to half this
	 * size, so 1001 messages become 500 after the front 501 are removed.
	 */
	@JsonModel.NotJson
	private final int MAX_CHATS_PER_CHANNEL_BIG = 1000;

	@JsonModel.Optional
	private List<Message> globalMessages = new ArrayList<Message>();

	@JsonModel.Optional
	private List<ClubAnnouncementMessage> groupAnnouncementMessages = new ArrayList<ClubAnnouncementMessage>();

	@JsonModel.Optional
	public List<Topic> globalTopics = new ArrayList<Topic>();

	@JsonModel.Optional
	public List<PlayerAnnouncement> globalPlayerAnnouncements = new ArrayList<>();

	@JsonModel.Optional
	private List<Message> guildChat = new ArrayList<Message>();

	@JsonModel.Optional
	private List<Message> clanChat = new ArrayList<Message>();

	/**
	 * Global chat split by chat channel id. Each list gets messages whose region maps to that
	 * channel through the tech tree, plus club announcements for that region.
	 */
	@JsonModel.Optional
	private SparseArray<List<Message>> globalChannelMessages = new SparseArray<List<Message>>();

	@JsonModel.Optional
	public String chatCountryCode;

	/**
	 * Chooses the update path in updateFromPoll. While false, the packet is loaded directly into
	 * this instance. Once true, each packet is merged through a temporary store.
	 */
	@JsonModel.NotJson
	private boolean loaded = false;

	@JsonModel.Optional
	public Topic guildTopic;

	@JsonModel.NotJson
	private final PublicChatPreview chatPreview = new PublicChatPreview();

	@JsonModel.NotJson
	public final ChatChannelSettings chatChannelSettings = new ChatChannelSettings();

	/**
	 * Price of a club announcement. It stays at 1 until updateChatCosts reads it from a packet.
	 */
	@JsonModel.NotJson
	public int clubAnnouncementCost = 1;

	@JsonModel.NotJson
	public int globalChatCost = 1;

	/**
	 * Set only when both prices were read. If chat_price parses but group_announcement_price is
	 * missing, globalChatCost is updated and this flag stays false.
	 */
	@JsonModel.NotJson
	public boolean hasLoadedChatCosts = false;

	@JsonModel.NotJson
	private final UnreadGuildMessages unreadGuildMessages = new UnreadGuildMessages();

	/**
	 * Capped recent-name caches, one per chat list. Nothing fills them at present, because
	 * addNamesToCacheFromMessageList has an empty body.
	 */
	@JsonModel.NotJson
	private Set<String> globalNames = makeNewAutoEvictingCache();

	@JsonModel.NotJson
	private Set<String> guildNames = makeNewAutoEvictingCache();

	@JsonModel.NotJson
	private Set<String> clanNames = makeNewAutoEvictingCache();

	/**
	 * Name caches per chat channel id. They are created lazily the first time a channel's messages
	 * pass through updateFromPoll or updateChatStore.
	 */
	@JsonModel.NotJson
	private SparseArray<Set<String>> globalChannelNames = new SparseArray<Set<String>>();

	/**
	 * Selects which trim limit updateChatStore applies. When true, lists are cut to
	 * MAX_CHATS_PER_CHANNEL; otherwise they are cut only after passing MAX_CHATS_PER_CHANNEL_BIG.
	 */
	@JsonModel.NotJson
	public boolean viewReachedTheBottom = false;

	// keep track of the latest group announcement timestamp, use this to later to filter out already seen announcements
	@JsonModel.NotJson
	public static long latestTimestamp;

	/**
	 * Builds an access-ordered-by-insertion LinkedHashMap that drops its oldest key once it holds
	 * more than NAME_CACHE_SIZE entries. It is wrapped in a synchronized map and turned into a set
	 * by TunaUtility.newSetFromMap.
	 */
	private Set<String> makeNewAutoEvictingCache() {
		return TunaUtility.newSetFromMap(Collections.synchronizedMap(new LinkedHashMap<String, Boolean>() {
			// Runs after each put. When the 51st distinct name arrives, this returns true and the
			// first-inserted name is evicted, so the size returns to 50.
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
				return size() > NAME_CACHE_SIZE;
			}
		}));
	}

	public UnreadGuildMessages getGuildUnreadObserver() {
		return unreadGuildMessages;
	}

	public PublicChatStore() {
	}

	public PublicChatPreview getChatPreview() {
		return chatPreview;
	}

	/**
	 * Returns the stored list itself, not a copy. After resetGuildChat it is null until the next
	 * updateChatStore recreates it. Passing true zeroes the unread count and notifies that
	 * observer.
	 */
	public List<Message> getGuildChat(boolean resetUnread) {

		if (resetUnread) {
			unreadGuildMessages.readGuildChat();
		}

		return guildChat;
	}

	/**
	 * Wraps one message in a temporary store so it follows the same merge, trim and notify path as
	 * a poll. This path does not refresh the chat preview.
	 */
	public void addGlobalChat(Message message) {
		PublicChatStore store = new PublicChatStore();
		store.globalMessages = new ArrayList<Message>();
		store.globalMessages.add(message);

		updateChatStore(store);
	}

	public void addGuildChat(Message message) {
		PublicChatStore store = new PublicChatStore();
		store.guildChat = new ArrayList<Message>();
		store.guildChat.add(message);

		updateChatStore(store);
	}

	public void addClubAnnouncementChat(ClubAnnouncementMessage message) {
		PublicChatStore store = new PublicChatStore();
		store.groupAnnouncementMessages = new ArrayList<ClubAnnouncementMessage>();
		store.groupAnnouncementMessages.add(message);

		updateChatStore(store);
	}

	public void addClanChat(Message message) {
		PublicChatStore store = new PublicChatStore();
		store.clanChat = new ArrayList<Message>();
		store.clanChat.add(message);

		updateChatStore(store);
	}

	/**
	 * Places the message only under the given channel id. updateChatStore merges it into that
	 * channel's list without adding it to globalMessages.
	 */
	public void addGlobalChannelChat(Message message, int chatChannel) {
		PublicChatStore store = new PublicChatStore();
		store.globalChannelMessages = new SparseArray<>();

		List<Message> worldMessages = new ArrayList<>();
		worldMessages.add(message);
		store.globalChannelMessages.put(chatChannel, worldMessages);

		updateChatStore(store);
	}

	public void addGlobalNamestoSet(Set<String> nameSet) {
		nameSet.addAll(globalNames);
	}

	public void addGuildNamestoSet(Set<String> nameSet) {
		nameSet.addAll(guildNames);
	}

	public void addClanNamestoSet(Set<String> nameSet) {
		nameSet.addAll(clanNames);
	}

	public void addGlobalChannelNamesToSet(Set<String> nameSet, int chatChannel) {
		// A channel with no cache yet contributes nothing, because the lookup falls back to an
		// empty set.
		nameSet.addAll(globalChannelNames.get(chatChannel, Collections.<String>emptySet()));
	}

	public List<Message> getGlobalChat() {
		return globalMessages;
	}

	/**
	 * Returns the live list for the channel id, or null when the channel has no entry. After the
	 * first poll, every channel returned by getAllChatChannels has at least an empty list.
	 */
	public List<Message> getGlobalChatForChannel(Integer chatChannel) {
		return globalChannelMessages.get(chatChannel);
	}

	public List<Message> getClanChat() {
		return clanChat;
	}

	public List<PlayerAnnouncement> getPlayerAnnouncements() {
		return globalPlayerAnnouncements;
	}

	/**
	 * A missing key throws JSONException, which is swallowed. Any value assigned before the
	 * failure is kept.
	 */
	public void updateChatCosts(JSONObject packet) {
		try {
			globalChatCost = packet.getInt("chat_price");
			clubAnnouncementCost = packet.getInt("group_announcement_price");
			hasLoadedChatCosts = true;
		} catch (JSONException e) {
		}
	}

	public void updateChatCountryCode(JSONObject packet) {
		try {
			chatCountryCode = packet.getString("chat_country_code");
		} catch (JSONException e) {
		}
	}

	/**
	 * Merges the given chats into this store, trims the lists to their maximum sizes and
	 * notifies observers if anything changed.
	 *
	 * New club announcements are also added to the global chat and to the chat channel of their region.
	 */
	protected boolean updateChatStore(PublicChatStore newChatStore) {

		// The field is JSON-optional, so loading may have left it null.
		if (globalTopics == null)
			globalTopics = new ArrayList<>();

		// Topics work as a queue of the five most recent. For example, with 7 topics the front 2
		// are cleared, leaving the last 5 in insertion order.
		boolean updatedMessages = updateList(globalTopics, newChatStore.globalTopics) != 0;
		if (globalTopics.size() > WORLD_TOPIC_QUEUE_SIZE) {
			globalTopics.subList(0, globalTopics.size() - WORLD_TOPIC_QUEUE_SIZE).clear();
		}

		updatedMessages |= updateList(globalMessages, newChatStore.globalMessages) != 0;

		// This trim runs before club announcements are appended and before sorting, so it removes
		// entries from the front of the list in its current merge order.
		if (viewReachedTheBottom && globalMessages.size() > MAX_CHATS_PER_CHANNEL) {
			globalMessages.subList(0, globalMessages.size() - MAX_CHATS_PER_CHANNEL).clear();
		} else if (globalMessages.size() > MAX_CHATS_PER_CHANNEL_BIG) {
			globalMessages.subList(0, globalMessages.size() - MAX_CHATS_PER_CHANNEL_BIG / 2).clear();
		}
		addNamesToCacheFromMessageList(globalNames, globalMessages);

		updatedMessages |= updateSparseArray(globalChannelMessages, newChatStore.globalChannelMessages) != 0;
		// Trims every channel list, not only those touched by this update, and makes sure each
		// channel has a name cache.
		for (int i = 0; i < globalChannelMessages.size(); ++i) {
			Integer channelIndex = globalChannelMessages.keyAt(i);
			List<Message> messages = globalChannelMessages.valueAt(i);

			if (viewReachedTheBottom && messages.size() > MAX_CHATS_PER_CHANNEL) {
				messages.subList(0, messages.size() - MAX_CHATS_PER_CHANNEL).clear();
			} else if (messages.size() > MAX_CHATS_PER_CHANNEL_BIG) {
				messages.subList(0, messages.size() - MAX_CHATS_PER_CHANNEL_BIG / 2).clear();
			}

			if (globalChannelNames.get(channelIndex) == null) {
				globalChannelNames.put(channelIndex, makeNewAutoEvictingCache());
			}

			addNamesToCacheFromMessageList(globalChannelNames.get(channelIndex), messages);
		}

		// Kept in its own flag because routing announcements into global and channel chat is done
		// only when new announcements actually arrived.
		boolean updatedClubAnnouncements = updateList(groupAnnouncementMessages, newChatStore.groupAnnouncementMessages) != 0;
		updatedMessages |= updatedClubAnnouncements;

		if (viewReachedTheBottom && groupAnnouncementMessages.size() > MAX_CHATS_PER_CHANNEL) {
			groupAnnouncementMessages.subList(0, groupAnnouncementMessages.size() - MAX_CHATS_PER_CHANNEL).clear();
		} else if (groupAnnouncementMessages.size() > MAX_CHATS_PER_CHANNEL_BIG) {
			groupAnnouncementMessages.subList(0, groupAnnouncementMessages.size() - MAX_CHATS_PER_CHANNEL_BIG / 2).clear();
		}

		if (updatedClubAnnouncements) {
			// Add announcements newer than the latest seen one to the global chat and to the chat channel of their region.
			// If no chat channel is found for the region, the announcement is only added to the global chat.
			long lastAnnouncement = 0;

			// Scans every stored announcement, not just the new ones. An announcement is routed
			// only if globalMessages does not already contain it by equality and it is newer than
			// the static latestTimestamp, so each one is routed at most once across updates.
			for (final ClubAnnouncementMessage newClubAnnouncementMessage : groupAnnouncementMessages) {
				if (!globalMessages.contains(newClubAnnouncementMessage) &&
						newClubAnnouncementMessage.timestamp > latestTimestamp) {

					// The mission title is fetched asynchronously and set on the message object
					// when it arrives. Observers may be notified before the title is filled in,
					// and on failure it stays unset.
					SquidApplication.sharedApplication.groupMissionManager.getGroupMission(newClubAnnouncementMessage.group_id, new RemoteClient.Callback<GroupMission>() {
						@Override
						public void onSuccess(GroupMission groupMission) throws RemoteClient.FriendlyException {
							newClubAnnouncementMessage.group_mission = groupMission.title;
						}

						@Override
						public void onFailure(RemoteClient.Failure failure) {
						}
					});

					globalMessages.add(newClubAnnouncementMessage);

					// also append to the channel tab
					int chatRegion = newClubAnnouncementMessage.region;

					// A region with no matching channel leaves the announcement in global chat
					// only. get with a default plus put creates the channel list on first use.
					ChatChannel chatChannel = SquidApplication.sharedApplication.techTree.getChatChannelByGlobalChatRegion(chatRegion);
					if (chatChannel != null) {
						List<Message> channelMessages = globalChannelMessages.get(chatChannel.chatChannelId, new ArrayList<Message>());
						channelMessages.add(newClubAnnouncementMessage);
						globalChannelMessages.put(chatChannel.chatChannelId, channelMessages);
					}

					lastAnnouncement = Math.max(lastAnnouncement, newClubAnnouncementMessage.timestamp);
				}
			}

			// Raised only after the loop, so several announcements in one batch are all compared
			// against the old threshold.
			latestTimestamp = Math.max(latestTimestamp, lastAnnouncement);
		}

		// Sorting uses Message's own ordering. It is redone after the announcements were appended
		// at the end of the lists.
		Collections.sort(globalMessages);
		for (int i = 0; i < globalChannelMessages.size(); ++i) {
			Collections.sort(globalChannelMessages.valueAt(i));
		}

		// resetGuildChat sets this to null, and the first merge afterwards starts a fresh list.
		if (guildChat == null)
			guildChat = new ArrayList<Message>();

		// Only genuinely new guild messages, by equality, raise the unread count. For example, 3
		// incoming messages of which 1 is already stored add 2.
		int updateCount = updateList(guildChat, newChatStore.guildChat);
		if (updateCount > 0)
			unreadGuildMessages.addUnread(updateCount);

		updatedMessages |= updateCount != 0;
		if (viewReachedTheBottom && guildChat.size() > MAX_CHATS_PER_CHANNEL) {
			guildChat.subList(0, guildChat.size() - MAX_CHATS_PER_CHANNEL).clear();
		} else if (guildChat.size() > MAX_CHATS_PER_CHANNEL_BIG) {
			guildChat.subList(0, guildChat.size() - MAX_CHATS_PER_CHANNEL_BIG / 2).clear();
		}
		addNamesToCacheFromMessageList(guildNames, guildChat);
		if (clanChat == null)
			clanChat = new ArrayList<Message>();

		updatedMessages |= updateList(clanChat, newChatStore.clanChat) != 0;
		if (viewReachedTheBottom && clanChat.size() > MAX_CHATS_PER_CHANNEL) {
			clanChat.subList(0, clanChat.size() - MAX_CHATS_PER_CHANNEL).clear();
		} else if (clanChat.size() > MAX_CHATS_PER_CHANNEL_BIG) {
			clanChat.subList(0, clanChat.size() - MAX_CHATS_PER_CHANNEL_BIG / 2).clear();
		}
		addNamesToCacheFromMessageList(clanNames, clanChat);

		// A null incoming topic keeps the current one. Any non-null topic counts as a change, even
		// if it is equal to the stored one.
		if (newChatStore.guildTopic != null) {
			this.guildTopic = newChatStore.guildTopic;
			updatedMessages = true;
		}

		// player announcements are always checked, even when something else changed
		updatedMessages = updatePlayerAnnouncements(newChatStore.globalPlayerAnnouncements) || updatedMessages;

		if (updatedMessages) {
			super.setChanged();
			super.notifyObservers();
		}

		return updatedMessages;
	}

	/**
	 * Zeroing the unread count notifies its observers immediately. The list and topic stay null
	 * until the next guild merge or load.
	 */
	public void resetGuildChat() {
		unreadGuildMessages.setUnreadCount(0);
		guildChat = null;
		guildTopic = null;
	}

	/**
	 * Appends each item of newList that is not already in listToUpdate, by equals, and returns how
	 * many were added. A null or empty newList returns 0. Duplicates inside newList are added
	 * once, because later copies find the first one already present.
	 */
	protected <T> int updateList(List<T> listToUpdate, List<T> newList) {
		int numAdds = 0;

		if (newList == null || newList.size() == 0)
			return 0;

		for (T t : newList) {
			if (!listToUpdate.contains(t)) {
				numAdds++;
				listToUpdate.add(t);
			}
		}

		return numAdds;
	}

	/**
	 * Same de-duplicating merge as updateList, done per key. Keys missing from the target get a
	 * new list, and the returned count is the total added across all keys.
	 */
	protected <T> int updateSparseArray(SparseArray<List<T>> arrayToUpdate, SparseArray<List<T>> updatesToArrayToUpdate) {
		int numAdds = 0;

		if (updatesToArrayToUpdate == null || updatesToArrayToUpdate.size() == 0)
			return 0;

		for (int i = 0; i < updatesToArrayToUpdate.size(); ++i) {
			int key = updatesToArrayToUpdate.keyAt(i);
			List<T> newList = updatesToArrayToUpdate.valueAt(i);

			if (newList == null || newList.size() == 0)
				continue;

			// get returns the default list when the key is absent. The put below stores it, so new
			// channels appear in the target array.
			List<T> listToUpdate = arrayToUpdate.get(key, new ArrayList<T>());
			for (T t : newList) {
				if (!listToUpdate.contains(t)) {
					numAdds++;
					listToUpdate.add(t);
				}
			}

			arrayToUpdate.put(key, listToUpdate);
		}

		return numAdds;
	}

	/**
	 * Updates the content of the chat from the polling data (create/load data on first run, then update using changes). Notifies when data changes.
	 */
	public synchronized void updateFromPoll(JSONObject packet)
			throws ModelException {

		// On the first packet the lists are read straight into this instance. No merge or trim is
		// applied and observers are not notified from this branch.
		if (!loaded) {
			loadFromJSON(packet);

			// club announcements are shown in the global chat as well
			for (final ClubAnnouncementMessage clubAnnouncementMessage : groupAnnouncementMessages) {
				// Announcements enter global chat here without the latestTimestamp check, and
				// latestTimestamp is not raised. A later updateChatStore may therefore still route
				// announcements that were already loaded here into the channel lists.
				if (!globalMessages.contains(clubAnnouncementMessage)) {
					SquidApplication.sharedApplication.groupMissionManager.getGroupMission(clubAnnouncementMessage.group_id, new RemoteClient.Callback<GroupMission>() {
						@Override
						public void onSuccess(GroupMission groupMission) throws RemoteClient.FriendlyException {
							clubAnnouncementMessage.group_mission = groupMission.title;
						}

						@Override
						public void onFailure(RemoteClient.Failure failure) {
						}
					});

					globalMessages.add(clubAnnouncementMessage);
				}
			}
			Collections.sort(globalMessages);

			// distribute the global messages to the chat channels of their regions
			for (Message message : globalMessages) {
				// Copies each global message, announcements included, into the list of the channel
				// for its region. Messages whose region has no channel stay only in global chat.
				ChatChannel chatChannel = SquidApplication.sharedApplication.techTree.getChatChannelByGlobalChatRegion(message.region);
				if (chatChannel != null) {
					List<Message> channelMessages = globalChannelMessages.get(chatChannel.chatChannelId, new ArrayList<Message>());
					channelMessages.add(message);
					globalChannelMessages.put(chatChannel.chatChannelId, channelMessages);
				}
			}

			// Guarantees an empty list for every known channel, so getGlobalChatForChannel returns
			// a list instead of null for them.
			for (ChatChannel chatChannel : SquidApplication.sharedApplication.techTree.getAllChatChannels()) {
				if (globalChannelMessages.get(chatChannel.chatChannelId) == null) {
					globalChannelMessages.put(chatChannel.chatChannelId, new ArrayList<Message>());
				}
			}

			// Besides refreshing the preview, this replaces this.globalMessages with a copy that
			// excludes blocked users and tags each message's channel. The channel lists were
			// filled above, before that filtering.
			chatPreview.update(this);

			addNamesToCacheFromMessageList(globalNames, globalMessages);
			for (int i = 0; i < globalChannelMessages.size(); ++i) {
				Integer channelIndex = globalChannelMessages.keyAt(i);
				List<Message> messages = globalChannelMessages.valueAt(i);

				if (globalChannelNames.get(channelIndex) == null) {
					globalChannelNames.put(channelIndex, makeNewAutoEvictingCache());
				}

				addNamesToCacheFromMessageList(globalChannelNames.get(channelIndex), messages);
			}
			addNamesToCacheFromMessageList(guildNames, guildChat);
			addNamesToCacheFromMessageList(clanNames, clanChat);

			loaded = true;
		} else {
			// Incremental path: the packet is parsed into a throwaway store whose lists hold just
			// this poll's data.
			PublicChatStore store = new PublicChatStore();
			store.loadFromJSON(packet);

			// Spreads the new global messages into the temporary store's channel lists, so
			// updateSparseArray merges them into the matching channels of this store.
			for (Message message : store.globalMessages) {
				ChatChannel chatChannel = SquidApplication.sharedApplication.techTree.getChatChannelByGlobalChatRegion(message.region);
				if (chatChannel != null) {
					List<Message> channelMessages = store.globalChannelMessages.get(chatChannel.chatChannelId, new ArrayList<Message>());
					channelMessages.add(message);
					store.globalChannelMessages.put(chatChannel.chatChannelId, channelMessages);
				}
			}

			// Runs on the temporary store before merging, so blocked users' global messages are
			// stripped before they reach this store.
			chatPreview.update(store);

			if (updateChatStore(store)) {
				super.setChanged();
				super.notifyObservers();
			}
		}
	}

	/**
	 * Name caching is currently disabled; this does nothing.
	 */
	private void addNamesToCacheFromMessageList(final Set<String> cache, final List<Message> list) {
	}

	// Returns a copy of the messages without those sent by blocked users
	public List<Message> removeBlockedUsers(final List<Integer> blockUserIds, final List<Message> origList) {
		// A null list or null block list returns the original reference unchanged. Otherwise the
		// result is always a new list.
		if (origList == null || blockUserIds == null)
			return origList;

		// Keeps a message only when its userId matches none of the blocked ids. The check is a
		// linear scan per message.
		Predicate predicate = new Predicate<Message>() {
			@Override
			public boolean apply(Message msg) {
				for (int i = 0; i < blockUserIds.size(); i++) {
					if (blockUserIds.get(i) == msg.userId)
						return false;  // message should be filtered out
				}
				return true;  // message passed through the filter
			}
		};

		// Guava's filter returns a lazy view over origList. Copying it into an ArrayList fixes the
		// result at this moment.
		Collection filteredCol = Collections2.filter(origList, predicate);
		List<Message> filteredList = new ArrayList<Message>(filteredCol);

		return filteredList;
	}

	/**
	 * Adds only if no equal announcement is present. It locks on the list object, which the other
	 * methods that modify this list do not do.
	 */
	public void updatePlayerAnnouncement(final PlayerAnnouncement playerAnnouncement) {
		synchronized (globalPlayerAnnouncements) {
			if (!globalPlayerAnnouncements.contains(playerAnnouncement)) {
				globalPlayerAnnouncements.add(playerAnnouncement);
			}
		}
	}

	/**
	 * Tries to update global player announcements and returns true if there was added or removed announcements as a result.
	 */
	public boolean updatePlayerAnnouncements(List<PlayerAnnouncement> updatePlayerAnnouncements) {

		if (globalPlayerAnnouncements == null) {
			globalPlayerAnnouncements = new ArrayList<>();
		}

		// true if the list was empty or an existing announcement is being replaced.
		boolean changedList = globalPlayerAnnouncements.isEmpty();

		// true if announcements were added or expired ones were removed
		boolean updatedAnnouncements = false;

		// Incoming announcements replace equal existing ones, so the newer copy's fields win. Any
		// non-empty input counts as an update even if nothing new was added.
		if (updatePlayerAnnouncements != null && updatePlayerAnnouncements.size() > 0) {

			// replace existing copies of the incoming announcements
			for (final PlayerAnnouncement playerAnnouncement : updatePlayerAnnouncements) {
				if (globalPlayerAnnouncements.contains(playerAnnouncement)) {
					globalPlayerAnnouncements.remove(playerAnnouncement);
					changedList = true;
				}
			}

			globalPlayerAnnouncements.addAll(updatePlayerAnnouncements);

			updatedAnnouncements = true;
		}

		// Clear old player announcements
		List<PlayerAnnouncement> playerAnnouncementsToRemove = new ArrayList<>();
		// Holds the smallest remaining time among announcements that have not expired. It stays 0
		// when none are pending.
		long nextExpiringDate = 0;

		for (int i = 0; i < globalPlayerAnnouncements.size(); ++i) {
			// An announcement expires once its endDate is at or before the current server time.
			// For example, at time 80, endDates 80 and 100 give one removal and a pending
			// difference of 20.
			if (globalPlayerAnnouncements.get(i).endDate <= SquidApplication.sharedApplication.getCurrentServerTime()) {
				playerAnnouncementsToRemove.add(globalPlayerAnnouncements.get(i));
			}
			// track the time until the soonest upcoming expiry
			else {
				final long nextPlayerAnnouncementEndDiff = globalPlayerAnnouncements.get(i).endDate - SquidApplication.sharedApplication.getCurrentServerTime();
				// Keeps the minimum difference. With endDates 100 and 250 at time 80, the
				// differences 20 and 170 leave 20.
				if (nextExpiringDate == 0 || nextPlayerAnnouncementEndDiff < nextExpiringDate) {
					nextExpiringDate = nextPlayerAnnouncementEndDiff;
				}
			}
		}

		if (playerAnnouncementsToRemove.size() > 0) {
			globalPlayerAnnouncements.removeAll(playerAnnouncementsToRemove);

			updatedAnnouncements = true;
		}

		// Schedule a re-check for when the next player announcement expires
		if (changedList && updatedAnnouncements && nextExpiringDate > 0) {
			// The re-check runs on the main thread after the difference, used as a delay in
			// milliseconds, and passes null. With null input, changedList stays false unless the
			// list is empty, so the re-check itself schedules nothing further.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updatePlayerAnnouncements(null);
				}
			}, nextExpiringDate);
		}

		return updatedAnnouncements;
	}

	/**
	 * Observable guild unread counter. Every setter path notifies observers, even when the count
	 * ends up unchanged.
	 */
	public static class UnreadGuildMessages extends Observable {
		private AtomicInteger unreadGuildMessages = new AtomicInteger(0);

		/**
		 * Zero is ignored. Any other amount, including a negative one, is added to the current
		 * count and notifies.
		 */
		public void addUnread(int additionalUnread) {

			if (additionalUnread == 0)
				return;

			setUnreadCount(unreadGuildMessages.get() + additionalUnread);
		}

		public int getUnreadCount() {
			return unreadGuildMessages.get();
		}

		public void readGuildChat() {
			setUnreadCount(0);
		}

		public void setUnreadCount(int newCount) {
			unreadGuildMessages.set(newCount);
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Keeps the two latest displayable messages gathered from global, guild and clan chat, oldest
	 * first. It notifies observers when that pair changes.
	 */
	public static class PublicChatPreview extends Observable {

		private final int MAX_NUM_PREVIEWS = 2;
		private final List<Message> messages = new ArrayList<Message>();

		/**
		 * Returns a copy of the preview messages, oldest first
		 */
		public synchronized List<Message> getMessages() {
			return new ArrayList<Message>(messages);
		}

		/**
		 * Also sets each scanned message's channel field and strips blocked users from the store's
		 * global list. This changes the store it is given.
		 */
		protected void update(PublicChatStore publicChatStore) {
			boolean changed = false;

			if (publicChatStore.globalMessages != null) {
				// clean up blocked users messages
				publicChatStore.globalMessages = publicChatStore.removeBlockedUsers(SquidApplication.sharedApplication.privacyManager.blockedUsers, publicChatStore.globalMessages);

				// Walks from the end of each list toward the front and stops at the first
				// displayable message that does not change the preview. Messages before it are
				// assumed not to be needed either.
				for (int i = publicChatStore.globalMessages.size() - 1; i >= 0; i--) {
					Message msg = publicChatStore.globalMessages.get(i);
					msg.channel = Message.Channel.WORLD;

					if (msg.shouldDisplayMessageForPreview()) {
						boolean changedMessages = updateWithMessage(msg);
						if (changedMessages) {
							changed = true;
						} else {
							break;
						}
					}
				}
			}

			if (publicChatStore.guildChat != null) {
				for (int i = publicChatStore.guildChat.size() - 1; i >= 0; i--) {
					Message msg = publicChatStore.guildChat.get(i);
					msg.channel = Message.Channel.GUILD;

					if (msg.shouldDisplayMessageForPreview()) {
						boolean changedMessages = updateWithMessage(msg);
						if (changedMessages) {
							changed = true;
						} else {
							break;
						}
					}
				}
			}

			if (publicChatStore.clanChat != null) {
				for (int i = publicChatStore.clanChat.size() - 1; i >= 0; i--) {
					Message msg = publicChatStore.clanChat.get(i);
					msg.channel = Message.Channel.CLAN;

					if (msg.shouldDisplayMessageForPreview()) {
						boolean changedMessages = updateWithMessage(msg);
						if (changedMessages) {
							changed = true;
						} else {
							break;
						}
					}
				}
			}

			if (changed) {
				setChanged();
				notifyObservers();
			}
		}

		/**
		 * Inserts by timestamp and keeps the last two. For example, preview [10, 20] with 15
		 * inserts at index 1, giving [10, 15, 20], then drops 10 to leave [15, 20] and returns
		 * true.
		 */
		protected boolean updateWithMessage(Message msg) {
			if (messages.contains(msg)) {
				return false;
			}

			boolean changedMessages = false;

			// Stays 0 when the message is older than every stored one. It is then inserted only if
			// the preview holds fewer than two, so 5 against [10, 20] returns false.
			int index = 0;
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message storedMsg = messages.get(i);

				if (msg.timestamp >= storedMsg.timestamp) {
					index = i + 1;
					break;
				}
			}

			if (index > 0 || messages.size() < MAX_NUM_PREVIEWS) {
				messages.add(index, msg);
				changedMessages = true;
			}

			// Removes from the front, which holds the oldest timestamps given the ordered insert
			// above.
			while (messages.size() > MAX_NUM_PREVIEWS) {
				messages.remove(0);
			}
			return changedMessages;
		}
	}

	/**
	 * Observable view over per-channel subscription and warning flags. The flags live in default
	 * shared preferences under a prefix followed by the channel id.
	 */
	public static class ChatChannelSettings extends Observable {

		private final String SHARED_PREF_SUBSCRIBED_CHAT_CHANNEL = "SHARED_PREF_SUBSCRIBED_CHAT_CHANNEL_";
		private final String SHARED_PREF_CHAT_CHANNELS_WARNING_ACKNOWLEDGE = "SHARED_PREF_CHAT_CHANNELS_WARNING_ACKNOWLEDGE_";

		/**
		 * Keeps the order of getAvailableChatChannels. setChannelSubscriptionStatus relies on that
		 * order to compute changedIndex.
		 */
		public List<ChatChannel> getSubscribedChatChannels() {
			List<ChatChannel> result = new ArrayList<>();

			for (ChatChannel chatChannel : SquidApplication.sharedApplication.techTree.getAvailableChatChannels()) {
				if (isSubscribedToChannel(chatChannel.chatChannelId)) {
					result.add(chatChannel);
				}
			}

			return result;
		}

		/**
		 * @return true if the player is currently subscribed to the chat region represented by the provided chat channel.
		 */
		public boolean isSubscribedToChannel(int chatChannelToTest) {

			ChatChannel chatChannel = SquidApplication.sharedApplication.techTree.getChatChannel(chatChannelToTest);
			if (chatChannel != null) {
				// An inactive or unsupported channel is never subscribed, even if it is marked
				// alwaysSubscribed. An always-subscribed active channel ignores the stored
				// preference.
				if (!chatChannel.activeAndSupported()) {
					return false;
				} else if (chatChannel.alwaysSubscribed) {
					return true;
				}

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SquidApplication.sharedApplication.getApplicationContext());
				// With no stored value, the channel's defaultSubscribed applies.
				return sp.getBoolean(SHARED_PREF_SUBSCRIBED_CHAT_CHANNEL + chatChannelToTest, chatChannel.defaultSubscribed);
			}
			return false;
		}

		/**
		 * Only a stored true counts. No tech-tree lookup is done, so unknown ids simply return
		 * false.
		 */
		public boolean hasAcknowledgedWarningForChannel(int chatChannelToTest) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SquidApplication.sharedApplication.getApplicationContext());
			return sp.getBoolean(SHARED_PREF_CHAT_CHANNELS_WARNING_ACKNOWLEDGE + chatChannelToTest, false);
		}

		/**
		 * @param chatChannelId the chatChannel that we want to set
		 * @return true if the channel subscription was set succesfully, false if not (the channel is unknown, or it is always subscribed and can not be unsubscribed.)
		 */
		public boolean setChannelSubscriptionStatus(int chatChannelId, boolean value) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SquidApplication.sharedApplication.getApplicationContext());
			ChatChannel chatChannel = SquidApplication.sharedApplication.techTree.getChatChannel(chatChannelId);

			if (chatChannel != null) {

				// If the channel is always subscribed, updating it is not doable.
				if (chatChannel.alwaysSubscribed && !value) {
					return false;
				}

				String prefString = SHARED_PREF_SUBSCRIBED_CHAT_CHANNEL + chatChannelId;
				// The change check compares against the raw stored preference or its default. It
				// does not use isSubscribedToChannel, so it ignores the active and
				// alwaysSubscribed rules.
				boolean isChange = sp.getBoolean(prefString, chatChannel.defaultSubscribed) != value;

				SharedPreferences.Editor e = sp.edit();
				e.putBoolean(prefString, value);
				e.apply();

				if (isChange) {
					ChatChannelUpdate updateEvent = new ChatChannelUpdate();
					updateEvent.updateType = ChatChannelUpdateType.CHAT_CHANNEL_UPDATE_TYPE_SUBSCRIPTION;
					updateEvent.isNowSubscribed = value;
					updateEvent.chatChannel = chatChannel;

					// Counts subscribed channels that come before this one in available order,
					// which gives its position in getSubscribedChatChannels. With available [A, B,
					// C], A subscribed and B not, changing C gives index 1.
					int index = 0;
					for (ChatChannel otherChatChannel : SquidApplication.sharedApplication.techTree.getAvailableChatChannels()) {

						if (otherChatChannel.chatChannelId == chatChannelId)
							break;

						if (isSubscribedToChannel(otherChatChannel.chatChannelId)) {
							++index;
						}
					}
					updateEvent.changedIndex = index;
					setChanged();
					notifyObservers(updateEvent);
				}

				return true;
			}
			return false;
		}

		/**
		 * Stores the flag and always notifies, even if it was already acknowledged.
		 */
		public void acknowledgeWarningForChannel(int chatChannelToUpdate) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SquidApplication.sharedApplication.getApplicationContext());
			String prefString = SHARED_PREF_CHAT_CHANNELS_WARNING_ACKNOWLEDGE + chatChannelToUpdate;

			SharedPreferences.Editor e = sp.edit();
			e.putBoolean(prefString, true);
			e.apply();

			// This event carries only its type. chatChannel, changedIndex and isNowSubscribed are
			// left at their defaults.
			ChatChannelUpdate updateEvent = new ChatChannelUpdate();
			updateEvent.updateType = ChatChannelUpdateType.CHAT_CHANNEL_UPDATE_TYPE_WARNING_ACKNOWLEDGEMENT;
			setChanged();
			notifyObservers(updateEvent);
		}

		/**
		 * Returns true if any available channel is not always subscribed, so the channel selection can be shown.
		 */
		public boolean shouldShowChatChannelSelection() {
			for (ChatChannel chatChannel : SquidApplication.sharedApplication.techTree.getAvailableChatChannels()) {
				if (!chatChannel.alwaysSubscribed) {
					return true;
				}
			}
			return false;
		}

		public enum ChatChannelUpdateType {
			CHAT_CHANNEL_UPDATE_TYPE_SUBSCRIPTION,  // the subscription setting was changed for a specific channel
			CHAT_CHANNEL_UPDATE_TYPE_WARNING_ACKNOWLEDGEMENT, // a specific chat channel warning was acknowledged.
			CHAT_CHANNEL_UPDATE_TYPE_FIRST_CHANNEL
		}

		/**
		 * Payload passed to ChatChannelSettings observers. The channel, index and subscription
		 * fields are filled only for subscription events.
		 */
		public static class ChatChannelUpdate {

			public ChatChannelUpdateType updateType;

			public ChatChannel chatChannel;
			public int changedIndex;
			public boolean isNowSubscribed;
		}
	}
}
