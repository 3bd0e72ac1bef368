/*
 * Issues the follow, follower, friend and follower-count requests and keeps two local caches in
 * step with the replies: the follower count in SocialStore and the followed usernames in
 * RelationshipStore. Each request puts optional paging parameters in a Bundle and has the client
 * parse the reply into Relationship models. Chain overrides adjust the stored count by how many
 * relationships changed direction. Construction registers an observer on NewsStore and fetches the
 * count at once. After that, a news update carrying a new-follower notice triggers a fresh count
 * fetch, so the stored number is refreshed from the server rather than only adjusted locally.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.notice.Notice;
import ata.squid.core.models.social.Relationship;
import ata.squid.core.stores.NewsStore;
import ata.squid.core.stores.RelationshipStore;
import ata.squid.core.stores.SocialStore;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationshipManager extends BaseRemoteManager {

    /**
     * Page length for the getMore* calls; the first-page overloads send no limit at all.
     */
    public final int pageSize = 30;
    private final static boolean INCLUDE_FRIENDS = false;

    private final SocialStore socialStore;
    private final NewsStore newsStore;
    private final RelationshipStore relationshipStore;
    /**
     * Created once and registered on newsStore; the same instance is reused if setup runs again.
     */
    private RelationshipManager.RelationshipNewsObserver relationshipNewsObserver;

    public RelationshipManager(Client client, SocialStore socialStore, NewsStore newsStore, RelationshipStore relationshipStore) {
        super(client);
        this.socialStore = socialStore;
        this.newsStore = newsStore;
        this.relationshipStore = relationshipStore;

        // Both run in the constructor, so merely building this manager registers the news observer
        // and issues a get_follower_count request.
        setupFollowerCountUpdateObservers();
        getFollowerCount(null);
    }

    private void setupFollowerCountUpdateObservers() {
        // The observer instance is created only once; a repeated call would register that same
        // instance again rather than a new one.
        if(relationshipNewsObserver == null) {
            relationshipNewsObserver = new RelationshipNewsObserver();
        }
        newsStore.addObserver(relationshipNewsObserver);
    }

    // GET METHODS

    public void getFollowed(RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        // The first-page overloads pass limit 0 and offset 0: limit is then omitted, offset 0 is
        // sent, and the call counts as a first page.
        getFollowed(0, 0, true, callback);
    }

    public void getFollowers(RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        getFollowers(0, 0, true, callback);
    }

    public void getFriends(RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        getFriends(0, 0, callback);
    }

    /**
     * Example: with 30 followed rows already loaded, offset 30 asks for the next 30 with
     * include_friends false, and because the offset is above 0 the usernames are appended to the
     * followed cache.
     */
    public void getMoreFollowed(int offset, RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        getFollowed(pageSize, offset, false, callback);
    }

    /**
     * The count refresh is a separate request started right after the page request; the two are
     * not ordered against each other.
     */
    public void getMoreFollowers(int offset, boolean refreshFollowerCount, RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        getFollowers(pageSize, offset, false, callback);
        if(refreshFollowerCount) {
            getFollowerCount(null);
        }
    }

    public void getMoreFriends(int offset, RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        getFriends(pageSize, offset, callback);
    }


    public void getFollowed(int limit, int offset, boolean include_friends, final RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle params = new Bundle();
        // Only a positive limit is sent. Any offset of zero or more is sent, while a negative one
        // is left out and, like zero, makes the result a first page.
        if(limit > 0)
            params.putInt("limit", limit);
        if(offset >= 0)
            params.putInt("offset", offset);
        params.putBoolean("include_friends", include_friends);

        final boolean firstPage = offset <= 0;
        // Wraps the caller's callback so that the followed-username cache is updated before the
        // caller is told; the caller may pass null, as cacheFollowedUsernames does.
        RemoteClient.Callback<ImmutableList<Relationship>> modelListCallback = new RemoteClient.Callback<ImmutableList<Relationship>>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                if(callback != null) {
                    callback.onFailure(failure);
                }
            }

            @Override
            public void onSuccess(ImmutableList<Relationship> relationships) throws RemoteClient.FriendlyException {
                List<String> followedUsernames = new ArrayList<>(relationships.size());
                for(Relationship relationship: relationships) {
                    followedUsernames.add(relationship.username);
                }

                // A first-page fetch replaces the cached followed list; a later page adds its
                // usernames to the cached list.
                if (firstPage) {
                    relationshipStore.cacheFollowedUsernames(ImmutableList.copyOf(followedUsernames));
                } else {
                    for (String username : followedUsernames) {
                        relationshipStore.addFollowedUsername(username);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(relationships);
                }
            }
        };
        client.performRemoteCall("game/relationship/get_followed/", params, new ModelListCallback(modelListCallback, Relationship.class));
    }

    public void getFollowers(int limit, int offset, boolean include_friends, RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle params = new Bundle();
        if(limit > 0)
            params.putInt("limit", limit);
        if(offset >= 0)
            params.putInt("offset", offset);
        params.putBoolean("include_friends", include_friends);

        // The chain override only defers to ModelListCallback, so followers are parsed exactly as
        // without it and touch no store.
        client.performRemoteCall("game/relationship/get_followers/", params, new ModelListCallback<Relationship>(callback, Relationship.class) {
            @Override
            public ImmutableList<Relationship> chain(JSONObject response) throws JSONException, ModelException {
                return super.chain(response);
            }
        });
    }

    public void getFriends(int limit, int offset, RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle params = new Bundle();
        if(limit > 0)
            params.putInt("limit", limit);
        if(offset >= 0)
            params.putInt("offset", offset);
        // Friends get no include_friends flag and no cache update; the parsed list goes straight
        // to the callback.
        client.performRemoteCall("game/relationship/get_friends/", params, new ModelListCallback<Relationship>(callback, Relationship.class));
    }

    public void getFollowerCount(final RemoteClient.Callback<Integer> callback) {
        // Sent without parameters. The count is written to socialStore inside chain, which is the
        // only effect the constructor and the news observer rely on, since both pass a null
        // callback.
        client.performRemoteCall("game/relationship/get_follower_count/", new ChainCallback<Integer>(callback) {
            @Override
            public Integer chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                // getInt throws JSONException when the "int" field is missing or not numeric;
                // chain declares it, and the store is then left unchanged.
                Integer followerCount = json.getInt("int");
                socialStore.setFollowerCount(followerCount);
                return followerCount;
            }
        });
    }

    // REJECT METHODS
    public void rejectRelationships(ArrayList<Integer> followerIds, RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle params = new Bundle();
        params.putIntegerArrayList("follower_id_list", followerIds);

        client.performRemoteCall("game/relationship/reject_relationships/", params, new ModelListCallback<Relationship>(callback, Relationship.class) {
            @Override
            public ImmutableList<Relationship> chain(JSONObject response) throws JSONException, ModelException {
                ImmutableList<Relationship> relationships = super.chain(response);

                // Each returned relationship with strength 0 counts as a rejected follower.
                // Example: three ids are rejected and two come back with strength 0, so the stored
                // count drops by 2.
                int rejectedFollowers = 0;

                for(Relationship relationship : relationships) {
                    if (relationship.strength == 0) {
                        rejectedFollowers += 1;
                    }
                }

                if (rejectedFollowers > 0) {
                    socialStore.incrementFollowerCount(-rejectedFollowers);
                }

                return relationships;
            }
        });
    }

    // ADD RELATIONSHIP METHODS

    public void addRelationship(int followedId, RemoteClient.Callback<Relationship> callback) {
        Bundle params = new Bundle();
        params.putInt("followed_id", followedId);

        client.performRemoteCall("game/relationship/add_relationship/", params, new ChainCallback<Relationship>(callback) {
            @Override
            public Relationship chain(JSONObject response) throws ModelException {
                Relationship relationship = Model.create(Relationship.class, response);

                // A mutual reply with positive strength takes one off the stored follower count,
                // the reverse of the one-way case in breakRelationship; the username is cached as
                // followed in every case.
                if(relationship.bidirectional && relationship.strength > 0) {
                    socialStore.incrementFollowerCount(-1);
                }

                relationshipStore.addFollowedUsername(relationship.username);

                return relationship;
            }
        });
    }

    public void addRelationships(ArrayList<Integer> followedIds, RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle params = new Bundle();
        params.putIntegerArrayList("followed_id_list", followedIds);

        client.performRemoteCall("game/relationship/add_relationships/", params, new ModelListCallback<Relationship>(callback, Relationship.class) {
            @Override
            public ImmutableList<Relationship> chain(JSONObject response) throws JSONException, ModelException {
                ImmutableList<Relationship> relationships = super.chain(response);

                // Unlike the reject and break versions, this tally counts downward and is passed
                // to the store even when it is 0. Example: two of five results that are mutual
                // with positive strength give -2.
                int followerDecrement = 0;

                for(Relationship relationship : relationships) {
                    if (relationship.strength > 0 && relationship.bidirectional) {
                        followerDecrement -= 1;
                    }
                }

                socialStore.incrementFollowerCount(followerDecrement);

                return relationships;
            }
        });
    }

    // BREAK RELATIONSHIP METHODS
    public void breakRelationship(int followedId, boolean bidirectional, RemoteClient.Callback<Relationship> callback) {
        Bundle params = new Bundle();
        params.putInt("followed_id", followedId);
        params.putBoolean("bidirectional", bidirectional);

        client.performRemoteCall("game/relationship/break_relationship/", params, new ChainCallback<Relationship>(callback) {
            @Override
            public Relationship chain(JSONObject response) throws ModelException {
                Relationship relationship = Model.create(Relationship.class, response);

                // As in the batch version, a user who still follows back one-way counts as a
                // follower again.
                if (relationship.strength > 0 && !relationship.bidirectional) {
                    socialStore.incrementFollowerCount(1);
                }

                // The username is removed from the followed cache whatever the strength or
                // direction of the reply.
                relationshipStore.removeFollowedUsername(relationship.username);

                return relationship;
            }
        });
    }

    public void breakRelationships(ArrayList<Integer> followedIds, boolean bidirectional, RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle params = new Bundle();
        params.putIntegerArrayList("followed_id_list", followedIds);
        params.putBoolean("bidirectional", bidirectional);

        client.performRemoteCall("game/relationship/break_relationships/", params, new ModelListCallback<Relationship>(callback, Relationship.class) {
            @Override
            public ImmutableList<Relationship> chain(JSONObject response) throws JSONException, ModelException {
                ImmutableList<Relationship> relationships = super.chain(response);

                // Counts up from 0 and reaches the store only when positive; for example, breaking
                // four links of which one comes back one-way with strength 1 adds 1.
                int followerIncrement = 0;

                // If you unfollowed a player who is following you it will show as a fan and we need
                // to increment fan count because you are removing a follower-based relationship
                for(Relationship relationship : relationships) {
                    if (relationship.strength > 0 && !relationship.bidirectional) {
                        followerIncrement += 1;
                    }
                }

                if (followerIncrement > 0) {
                    socialStore.incrementFollowerCount(followerIncrement);
                }

                return relationships;
            }
        });
    }

    /**
     * Fetches the first followed page only when no list is cached. With a null callback, the fetch
     * serves only to fill relationshipStore through getFollowed's wrapper, which replaces the
     * cache because the offset is 0.
     */
    public void cacheFollowedUsernames() {
        if (!relationshipStore.isFollowedUsernamesCached()) {
            getFollowed(null);
        }
    }

    /**
     * Reacts only to NewsStore.NewsStoreUpdate arguments. One new-follower notice among the new
     * notices is enough and the loop stops there, so a batch with several such notices still
     * causes a single count request.
     */
    private class RelationshipNewsObserver implements Observer {
        @Override
        public void update(Observable o, Object arg) {
            if(arg instanceof NewsStore.NewsStoreUpdate) {
                boolean followDetected = false;
                for (Notice notice : ((NewsStore.NewsStoreUpdate) arg).newNotices) {
                    if (notice.getType() == Notice.Type.NEW_FOLLOWER) {
                        followDetected = true;
                        break;
                    }
                }

                if(followDetected) {
                    getFollowerCount(null);
                }
            }
        }
    }
}
