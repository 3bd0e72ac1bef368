/*
 * Caches followed usernames in a set that starts null; the first cacheFollowedUsernames fills it,
 * and later adds and removes edit it only once it exists.
 */
package ata.squid.core.stores;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Caches the usernames the player follows. Null until a first fetch fills it.
 */
public class RelationshipStore {
    private Set<String> followedUsernames;

    public synchronized void cacheFollowedUsernames(ImmutableList<String> usernames) {
        // Copying into a new set replaces any earlier cache, and duplicate names collapse to one.
        followedUsernames = Collections.synchronizedSet(new HashSet<>(usernames));
    }

    public synchronized boolean isFollowedUsernamesCached() {
        return followedUsernames != null;
    }

    // Follows and unfollows before the first fetch are left to that fetch.
    public synchronized void addFollowedUsername(String username) {
        if (followedUsernames != null) {
            // Adding a name already held changes nothing, since it is a set.
            followedUsernames.add(username);
        }
    }

    public synchronized void removeFollowedUsername(String username) {
        if (followedUsernames != null) {
            followedUsernames.remove(username);
        }
    }
}
