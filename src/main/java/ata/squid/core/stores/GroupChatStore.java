package ata.squid.core.stores;

import android.graphics.Bitmap;

import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.social.Group;
import ata.squid.core.models.social.GroupChat;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps received group chats per group id along with member lists and avatar bitmaps for groups in
 * the inbox.
 */
public class GroupChatStore extends Observable {
	
	/**
	 * Stays null until the first updateGroupChatsReceived call; getSubscribedGroupIds returns an
	 * empty list until then.
	 */
	HashMap<Integer, SortedSet<GroupChat>> groupChatsReceivedByGroupId = null;

	public Map<Integer, List<Group.User>> memberListsByGroupId = new HashMap<Integer, List<Group.User>>();
	
	public Map<Integer, List<Bitmap>> avatarBitmapsByGroupId = new HashMap<Integer, List<Bitmap>>(); // slicice za SVE avatare + group id
	public Map<Integer, Bitmap> previewAvatarsByGroupId = new HashMap<Integer, Bitmap>();  // skupljene slicice za prve (max) 4 avatara + group id
	public Set<Integer> groupIdsInInboxList = new HashSet<Integer>();
	
	
	public void getAllGuildsAndMembers() {
		ArrayList<Integer> groupIdsToDownload = new ArrayList<Integer>(groupIdsInInboxList);
		// TO DO: whittle this list down somewhat
		SquidApplication.sharedApplication.guildManager.getAllGuildsAndMembers(groupIdsToDownload, new RemoteClient.Callback<ImmutableList<Group>>() {

			@Override
			public void onSuccess(ImmutableList<Group> response) throws RemoteClient.FriendlyException {
				
				for (Group guild : response) {
					// This compares by reference, so any newly received member list counts as
					// changed even if its contents are equal.
					if (memberListsByGroupId.get(guild.groupId) != guild.members) {
						memberListsByGroupId.put((int)guild.groupId, guild.members);


						// Preview avatars are fetched only once per group; a later change in
						// membership does not refresh the preview.
						if (!previewAvatarsByGroupId.containsKey(guild.groupId)) {
							int numMembers = guild.members.size();
							//fetch first 4 avatars
							for (int i=0; i< numMembers && i < 4; i++) {
								Group.User user = guild.members.get(i);
								PlayerAvatar previewAvatar = new PlayerAvatar(user.avatarType, user.avatarId, user.classId, user.superpowerExpireDate);
								SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(previewAvatar,
																								true, null, null, (int)guild.groupId, numMembers, 
                                                                                                previewAvatarsByGroupId,
                                                                                                avatarBitmapsByGroupId);
							}
						}
					}
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				// do nothing
				
			}
		});

	}
	
	
	
	public List<Integer> getSubscribedGroupIds() {
		ArrayList<Integer> subscribedGroupIds = new ArrayList<Integer>();
		if (groupChatsReceivedByGroupId != null) {
			for (Integer groupId : groupChatsReceivedByGroupId.keySet()) {
				subscribedGroupIds.add((int)groupId);
			}
		}
		return subscribedGroupIds;
	}
	
	

	public void updateGroupChatsReceived(JSONArray groupChatsReceived) throws ModelException, JSONException {
	    try {
            if (groupChatsReceivedByGroupId == null) {
                groupChatsReceivedByGroupId = new HashMap<Integer, SortedSet<GroupChat>>();
            }
            
            HashMap<Integer, SortedSet<GroupChat>> update = new HashMap<Integer, SortedSet<GroupChat>>();
            for (int i = 0; i < groupChatsReceived.length(); i++) {
                JSONObject groupChatJSON = groupChatsReceived.getJSONObject(i);
                // A chat without group_id is filed under group 0.
                int groupId = groupChatJSON.optInt("group_id");
                GroupChat groupChat = Model.create(GroupChat.class, groupChatJSON);

                // TODO : consider storing GroupChats in other data structures
                SortedSet<GroupChat> chats = new TreeSet<GroupChat>();
                // NOTE : this will ensure there is no duplicate GroupChats for the same groupId
                // TODO : dedupe by idempotency key
                if (update.containsKey(groupId)) {
                    chats = update.get(groupId);
                }
                // TreeSet ordering uses GroupChat's natural ordering, so chats that compare equal
                // are kept once.
                chats.add(groupChat);
                update.put(groupId, chats);
            }

            // if there's an update to process, fire off an update
            if (!update.isEmpty()) {
                // Replaces each updated group's whole set of chats and does not merge with chats
                // stored earlier.
                groupChatsReceivedByGroupId.putAll(update);
              
                // setChanged must come first or notifyObservers does nothing.
                setChanged();
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("group_chats_received", update);
                notifyObservers(args);
            }
        } catch (JSONException e) {
        } 
	}
}
