/*
 * Holds another user's profile, fetched from game/user/get_profile/ with profile_user_id as the id
 * parameter. It carries identity, combat counts, showcase settings, rooms, pets, partner and clan
 * data, and a relationship bitmask. The static getByUsername loads a profile by name into the
 * SharedModel instance for its user id, and saveShowcasePrefs sends the showcase settings while
 * ignoring the reply. The instance helpers derive follow state, a class description, the avatar,
 * the equipped pet, the pinned item ids and a sorted room list, and setCommentsBlocked notifies
 * observers only on a real change.
 */
package ata.squid.core.models.user;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.SharedModel;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.player.PinnedItem;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.room.RoomView;
import ata.squid.core.models.social.RecentGift;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Profile extends BaseProfile {
    /**
     * Bit flags held in relationship: 1 means this user is followed by me, 2 means this user
     * follows me, and both together make 3.
     */
    public static final int RELATIONSHIP_FOLLOWED = 1;
    public static final int RELATIONSHIP_FOLLOWER = 2;

    public String username;
    public int userId;
    public int avatarId;
    public int avatarType;
    public int classId;

    public boolean isPendingRequest;
    public boolean isRequestingRelationship;

    public int difficulty;
    public int stealsWon;
    public int scoutsWon;
    public int scoutsLost;
    public int assassinatesWon;
    public int stealsLost;
    public int assassinatesLost;

    @JsonModel.Optional
    public ImmutableList<PlayerAchievement> achievements = null;
    @JsonModel.Optional
    public ImmutableList<RoomView> roomInformation;
    @JsonModel.Optional
    public ImmutableList<PlayerItem> equippedItems;

    @JsonModel.Optional
    public ImmutableList<PinnedItem> pinnedItems;

    @JsonModel.Optional
    public int showcaseFilter;
    @JsonModel.Optional
    public int showcaseSort;
    @JsonModel.Optional
    public boolean showcaseSortOrderIncreasing;

    @JsonModel.Optional
    public ImmutableList<PlayerItem> showcase;

    public int relationship;

    @JsonModel.Optional
    public ImmutableList<RecentGift> recentGifts;

    @JsonModel.Optional
    public long superpowerExpireDate;

    @JsonModel.Optional
    public boolean ownerVisible = true;

    public int partnerId;
    @JsonModel.Optional
    public int partnerAvatarId;
    @JsonModel.Optional
    public int partnerAvatarType;
    @JsonModel.Optional
    public String partnerUsername;

    @JsonModel.Optional
    public int clanMemberCount = 0;
    public ImmutableList<Player> clanMembers;
    public boolean clanMembersVisible;

    @JsonModel.Optional
    public int individualWarRating;

    @JsonModel.Optional
    public ImmutableMap<Integer, UserCompanion> pets;
    public ImmutableList<Integer> superpowerItemIdList;

    public boolean isOnline;

    public boolean commentsBlocked;

    @JsonModel.Optional
    public int followerCount;
    @JsonModel.Optional
    public int friendCount;

    public ImmutableList<Player> friends;
    public ImmutableList<Player> followers;

    public static void getByUsername(String profileUsername, final RemoteClient.Callback<Profile> callback) {
        Bundle data = GeneratedOutlineSupport.outline8("profile_username", profileUsername);

        SquidApplication.sharedApplication.sessionClient.performRemoteCall("game/user/get_profile_by_username/", data, new RemoteClient.Callback<JSONObject>() {

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }

            @Override
            public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                // isNull is true for a missing user_id as well as an explicit null, so both cases
                // and a null result raise user-not-found and the callback's onSuccess is never
                // called.
                if(result == null || result.isNull("user_id")) {
                    throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_user_not_found));
                }

                try {
                    int userId = result.getInt("user_id");

                    // The instance comes from SharedModel for this user id, is filled from the
                    // JSON, and is marked loaded before it reaches the callback, in that order.
                    Profile profile = SharedModel.getPlaceholder(Profile.class, userId);
                    profile.loadFromJSON(result);
                    profile.loadedSuccessfully();
                    callback.onSuccess(profile);
                } catch (JSONException e) {
                    // A JSON read error becomes a corrupt-profile FriendlyException that keeps the
                    // original exception as its cause.
                    throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_corrupt_profile), e);
                }
            }

        });
    }

    /**
     * Only sends the values; this method updates none of this profile's showcase fields, and both
     * success and failure are ignored.
     */
    public static void saveShowcasePrefs(int showcaseFilter, int showcaseSort, boolean showcaseSortOrderIncreasing) {
        Bundle data = GeneratedOutlineSupport.outline7("showcase_filter", showcaseFilter
                                , "showcase_sort", showcaseSort);
        data.putBoolean("showcase_sort_order_increasing", showcaseSortOrderIncreasing);

        SquidApplication.sharedApplication.sessionClient.performRemoteCall("game/user/set_showcase_prefs/", data, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // silent failure
            }

            @Override
            public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                // no need to do anything
            }

        });
    }

    /**
     * For example, relationship 1 gives followed only, 2 gives follower only, and 3 gives both
     * plus isFriend.
     */
    public boolean isFollowedByMe() {
        return (relationship & RELATIONSHIP_FOLLOWED) != 0;
    }
    public boolean isMyFollower() {
        return (relationship & RELATIONSHIP_FOLLOWER) != 0;
    }

    public boolean isFriend() {
        // Exact equality with 3, so any extra bit set beyond the two flags makes this false even
        // when both flags are set.
        return relationship == (RELATIONSHIP_FOLLOWED | RELATIONSHIP_FOLLOWER);
    }

    /**
     * Prefers the class description of the tech tree item for avatarId and falls back to
     * formatting classId when the item or its description is missing.
     */
    public String getClassDescription() {
        Item item = SquidApplication.sharedApplication.techTree.getItem(avatarId);
        if (item != null && item.classDescription != null) {
            return item.classDescription;
        }
        return Player.formatClass(classId);
    }

    @Override
    protected String getRemotePath() {
        return "game/user/get_profile/";
    }

    @Override
    protected String getRemoteIdParameter() {
        return "profile_user_id";
    }

    public PlayerAvatar getPlayerAvatar() {
        return new PlayerAvatar(avatarType, avatarId, classId, superpowerExpireDate);
    }

    public UserCompanion getEquippedPet() {
        // pets is optional, so a missing map means no pet. Returns the first equipped
        // pet, or null.
        if (pets == null) {
            return null;
        }
        for (UserCompanion pet : pets.values()) {
            if (pet.isEquipped()) {
                return pet;
            }
        }
        return null;
    }

    public HashSet<Integer> getPinnedItems() {
        HashSet<Integer> pinnedItemsHashSet = new HashSet<>();
        // Reading pinned ids also replaces a null pinnedItems with an empty list, so the field is
        // non-null after the first call.
        if (pinnedItems == null) {
            pinnedItems = ImmutableList.copyOf(new ArrayList<PinnedItem>());
        }
        for (PinnedItem pinnedItem : pinnedItems) {
            // The result is a set of counterUnitId values, so pinned items sharing one id count
            // once.
            pinnedItemsHashSet.add(pinnedItem.counterUnitId);
        }
        return pinnedItemsHashSet;
    }

    public List<RoomView> getSortedRoomInformation() {
        if (roomInformation == null) {
            return new ArrayList<>();
        }

        // The list is copied because ImmutableList cannot be sorted in place; Collections.sort is
        // stable, so rooms with equal displayPriority keep their loaded order while the rest go in
        // ascending order.
        List<RoomView> rooms = new ArrayList<>(roomInformation);
        Collections.sort(rooms, new Comparator<RoomView>() {
            @Override
            public int compare(RoomView lhs, RoomView rhs) {
                return lhs.displayPriority - rhs.displayPriority;
            }
        });

        return rooms;
    }

    public void setCommentsBlocked(boolean commentsBlocked) {
        // Returns early when the value is unchanged, so observers hear only about real changes.
        if (commentsBlocked == this.commentsBlocked) {
            return;
        }
        this.commentsBlocked = commentsBlocked;
        setChanged();
        notifyObservers();
    }
}
