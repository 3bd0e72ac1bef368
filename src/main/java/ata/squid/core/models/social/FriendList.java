/*
 * Pages one relationship list (following, followers or friends) from the relationship manager into
 * a shared observable list, 30 entries per request. The model's id picks which manager call runs.
 * loadMoreFromServer sends a request and advances currentPage. Its callback appends the results,
 * marks the end when a page comes back empty, and may chain further pages. A static bit mask,
 * shared by all three lists, marks which lists must reset; needToLoadMoreForIndex checks it. Local
 * edits prepend or remove entries and notify observers.
 */
package ata.squid.core.models.social;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.SharedModel;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.RelationshipManager;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FriendList extends SharedModel {
	/**
	 * These ids serve as model ids and as bit positions id-1 in forceUpdate.
	 */
	public static final int FOLLOWING_ID = 1;
	public static final int FOLLOWERS_ID = 2;
	public static final int FRIENDS_ID = 3;

	/**
	 * Filled from the JSON key "array" and appended to page by page.
	 */
	@JsonModel.JsonKey("array")
	public List<Relationship> relationships = new ArrayList<Relationship>();
	
	/**
	 * isLoading blocks overlapping requests; allLoaded is set once a page comes back empty.
	 */
	public boolean isLoading = false;
	public boolean allLoaded = false;
	
	/**
	 * Zero-based page index; the server offset is currentPage * 30.
	 */
	private int currentPage = 0;
	private RelationshipManager manager = SquidApplication.sharedApplication.relationshipManager;
	
	public static Intent friendsListIntent(Context context) {
		Intent intent = ActivityUtils.appIntent(SocialCommonActivity.class);
		intent.putExtra("sub_type",
				"friend_list");
		return intent;
	}

	@Override
	public void loadFromServer() {
		loadMoreFromServer(true, false);
	}

	// One bit per list id (following, followers, friends)
	private static int forceUpdate = 0;

	/**
	 * Sets bits 0 to 2, so each of the three lists (ids 1, 2, 3) reloads on its next
	 * needToLoadMoreForIndex call.
	 */
	public static void setForceUpdateAll() {
		forceUpdate = 0x7;
	}

	private void clearForceUpdate() {
		// For the followers list (id 2) this clears bit 1: 0x7 & ~0x2 = 0x5, leaving the other two
		// lists flagged.
		forceUpdate = forceUpdate & ~(1 << (this.getId() - 1));
	}

	private boolean needForcedUpdate() {
		return (forceUpdate & (1 << (this.getId() - 1))) != 0;
	}
	
	/**
	 * With reset true the list starts over from offset 0. With loadAll true each non-empty page
	 * triggers the next, until an empty one arrives. A call made while a request is pending is
	 * dropped.
	 */
	public void loadMoreFromServer(final boolean reset, final boolean loadAll){
		if (isLoading){
			return;
		}
		if (reset) {
			currentPage = 0;
			relationships.clear();
			allLoaded = false;
			isLoading = false;
			clearForceUpdate();
		}
		// Shows refreshing if something is already presentable, otherwise a placeholder.
		setState(isPresentable() ? State.REFRESHING : State.PLACEHOLDER);
		RemoteClient.Callback<ImmutableList<Relationship>> cb = new RemoteClient.Callback<ImmutableList<Relationship>>() {

			@Override
			public void onSuccess(
					ImmutableList<Relationship> t)
					throws RemoteClient.FriendlyException {
				relationships.addAll(t);
				loadedSuccessfully();
				isLoading = false;
				// Only an empty page marks the end; a short non-empty page does not.
				allLoaded = t.isEmpty();
				if (!allLoaded && loadAll) {
					loadMoreFromServer(false, true);
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				// The failed page is asked for again on the next call.
				currentPage--;
				failedToLoad(failure);
				isLoading = false;
			}
		};
		// Set before the request goes out, so a reentrant call returns early.
		isLoading = true;
		if (this.getId() == FOLLOWING_ID) {
			this.manager.getMoreFollowed(currentPage
					* 30, cb);
		} else if (this.getId() == FOLLOWERS_ID) {
			// Only the followers request also receives the reset flag.
			this.manager.getMoreFollowers(currentPage
					* 30, reset, cb);
		} else {
			this.manager.getMoreFriends(currentPage
					* 30, cb);
		}
		// The page advances when the request is sent and goes back if it fails.
		currentPage++;
	}
	
	public boolean needToLoadMoreForIndex(int index) {
		if (needForcedUpdate()) {
			loadFromServer();
		}
		// Asks for more once the index is within the last 30 loaded entries. For example, with 60
		// loaded, any index above 30 qualifies.
		return index > relationships.size() - 30 && !isLoading
				&& !allLoaded;
	}

	public void prependFriend(Relationship friend) {
		boolean containsFriend = false;
		for (Relationship r : relationships) {
			// Matches by user id, so a duplicate is skipped rather than moved to the front.
			if (r.userId == friend.userId) {
				containsFriend = true;
			}
		}
		if (!containsFriend) {
			relationships.add(0, friend);
		}
	}
	
	/**
	 * Returns the removed relationship, or null if none matched. notifyObservers runs either way,
	 * but setChanged runs only on a match.
	 */
	public Relationship removeFriend(int friendUserId) {
		Relationship rel = null;
		for (Iterator<Relationship> it = relationships.iterator(); it.hasNext(); ) {
			rel = it.next();
			if (rel.userId == friendUserId) {
				// The loop breaks right after removal, so the iterator is not advanced over the
				// changed list.
				relationships.remove(rel);
				this.setChanged();
				break;
			}
			rel = null;
		}
		notifyObservers();
		return rel;
	}

	/**
	 * Matches by user id only, with one removal and notification per entry.
	 */
	public void removeFriends(List<Relationship> rels) {
		for (Relationship rel : rels) {
			removeFriend(rel.userId);
		}
	}

}
