/*
 * Wall posts of one player, loaded remotely through the path and id parameter name returned below;
 * insertPost and deletePost edit the list locally and notify observers.
 */
package ata.squid.core.models.social;

import android.content.Context;
import android.content.Intent;

import ata.core.meta.RemoteSharedModel;
import ata.squid.common.social.WallCommonActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The posts on one player's wall (the shared id is the player's id), newest first.
 */
public class Wall extends RemoteSharedModel {
	public List<WallPost> posts = new ArrayList<WallPost>();

	@Override
	protected String getRemotePath() {
		return "game/message/get_comments/";
	}

	@Override
	protected String getRemoteIdParameter() {
		return "user_id";
	}

	public synchronized void insertPost(WallPost post) {
		// Index 0 keeps the new post first, matching the newest-first order.
		posts.add(0, post);
		setChanged();
		notifyObservers();
	}

	public synchronized void deletePost(int postId) {
		// The iterator's remove avoids a ConcurrentModificationException; every post with the id
		// goes, and observers are notified even if none matched.
		for (Iterator<WallPost> it = posts.iterator(); it.hasNext();) {
			if (it.next().id == postId) {
				it.remove();
			}
		}
		setChanged();
		notifyObservers();
	}

	public static Intent viewWall(Context context, int userId, String username, boolean showProfileButton) {
		return WallCommonActivity.viewWall(userId, username, showProfileButton);
	}
}
