/*
 * Holds notices by id in two maps sorted newest first: notices keeps the built models and
 * noticesJson the JSON each came from, which save writes and the constructor rebuilds from. Read
 * state is three ids: the newest received, the newest marked read and the newest at the last wall
 * visit. setAllNoticesViewed uses newsManager, so setNewsManager must be called first.
 */
package ata.squid.core.stores;

import android.content.SharedPreferences;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.managers.NewsManager;
import ata.squid.core.models.notice.Notice;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notice inbox. Notices from polls and the websocket are kept newest first and saved in
 * preferences, so the inbox survives a restart. Notices after the id given at login count as
 * unread; comment notices also count as unread wall posts until the wall is opened.
 */
public class NewsStore extends Observable {
    private static final String NOTICES_KEY = "notices";
    private static final String WALL_POSTS_VIEWED_ID_KEY = "wall_posts_viewed_id";

    private final SharedPreferences prefs;
    private NewsManager newsManager;

    // Notice id to notice and to the JSON it was built from, newest first
    private final TreeMap<Integer, Notice> notices = new TreeMap<>(Collections.reverseOrder());
    /**
     * save writes these values, so a notice reloads from the same JSON it was built from.
     */
    private final Map<Integer, JSONObject> noticesJson = new TreeMap<>(Collections.reverseOrder());

    /**
     * Notices with ids above this count as unread; it is 0 until login sets it, so before then
     * every held notice with a positive id counts.
     */
    private int lastViewedNoticeId;
    private int lastReceivedNoticeId;
    /**
     * Restored from preferences in the constructor, unlike the other two ids, which start at 0
     * each run.
     */
    private int wallPostsViewedId;

    public static String PREFS_NAME() {
        return "NewsStore";
    }

    public NewsStore(SharedPreferences prefs) {
        this.prefs = prefs;
        wallPostsViewedId = prefs.getInt(WALL_POSTS_VIEWED_ID_KEY, 0);
        try {
            // Missing saved notices read as an empty array; a JSONException stops the loop but
            // keeps the notices already added.
            JSONArray saved = new JSONArray(prefs.getString(NOTICES_KEY, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                addNotice(saved.getJSONObject(i));
            }
        } catch (JSONException e) {
            DebugLog.e("Saved notices could not be read", e);
        }
    }

    public void setNewsManager(NewsManager newsManager) {
        this.newsManager = newsManager;
    }

    /**
     * Set from the login's last viewed id: polls ask for notices after it, and those are unread.
     */
    public synchronized void setLastReceivedNoticeId(int id) {
        // Both ids are overwritten, not maxed, so a lower id moves them back.
        lastViewedNoticeId = id;
        lastReceivedNoticeId = id;
    }

    public synchronized int getLastReceivedNoticeId() {
        return lastReceivedNoticeId;
    }

    /**
     * Marks the notices received so far as read, as opening the notices screen does, and tells the
     * server so they stay read after the next login.
     */
    public void setAllNoticesViewed() {
        synchronized (this) {
            // Math.max keeps the read mark from moving back: viewed 40 and received 35 stays 40.
            lastViewedNoticeId = Math.max(lastViewedNoticeId, lastReceivedNoticeId);
        }
        newsManager.sendLastNoticeViewedId(lastViewedNoticeId);
        setChanged();
        notifyObservers();
    }

    /**
     * Takes a poll or websocket result holding a "notices" array. Notices already held are
     * skipped; observers get the new ones in a NewsStoreUpdate.
     */
    public void updateFromPoll(JSONObject result) throws JSONException {
        JSONArray array = result.getJSONArray("notices");
        List<Notice> newNotices = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // This rises even for notices already held or failing to build, so
                // setAllNoticesViewed covers every id seen.
                lastReceivedNoticeId = Math.max(lastReceivedNoticeId, json.getInt("id"));
                if (!notices.containsKey(json.getInt("id"))) {
                    Notice notice = addNotice(json);
                    if (notice != null) {
                        newNotices.add(notice);
                    }
                }
            }
            // Preferences are written only when something was added; observers are notified either
            // way, with a possibly empty list.
            if (!newNotices.isEmpty()) {
                save();
            }
        }
        setChanged();
        notifyObservers(new NewsStoreUpdate(newNotices));
    }

    // A notice that cannot be built is logged and left out
    private Notice addNotice(JSONObject json) throws JSONException {
        try {
            // type picks the Notice subclass, with instance_subtype read as 0 when absent; a
            // missing type throws JSONException to the caller.
            Notice notice = Model.create(Notice.findType(json.getInt("type"), json.optInt("instance_subtype")), json);
            notices.put(notice.id, notice);
            noticesJson.put(notice.id, json);
            return notice;
        } catch (ModelException e) {
            DebugLog.e("Notice could not be read: " + json, e);
            return null;
        }
    }

    private void save() {
        // new JSONArray keeps the map's newest-first order in the saved array; commit writes
        // synchronously.
        prefs.edit().putString(NOTICES_KEY, new JSONArray(noticesJson.values()).toString()).commit();
    }

    /**
     * The held notices of the given types, newest first; no types gives an empty list.
     */
    public synchronized ImmutableList<Notice> getNotices(Notice.Type... types) {
        List<Notice.Type> typeList = Arrays.asList(types);
        ImmutableList.Builder<Notice> builder = ImmutableList.builder();
        for (Notice notice : notices.values()) {
            if (typeList.contains(notice.getType())) {
                builder.add(notice);
            }
        }
        return builder.build();
    }

    public synchronized int getUnreadCount() {
        int count = 0;
        for (Notice notice : notices.values()) {
            // With lastViewedNoticeId 40 and held ids 42, 41 and 39, this counts 2.
            if (notice.id > lastViewedNoticeId) {
                count++;
            }
        }
        return count;
    }

    public synchronized int getWallPostUnreadCount() {
        int count = 0;
        for (Notice notice : notices.values()) {
            // Only comment notices above both marks count: viewed 40, wall mark 45 and comment ids
            // 47 and 44 give 1.
            if (notice.id > Math.max(lastViewedNoticeId, wallPostsViewedId) && notice.getType() == Notice.Type.NEW_COMMENT) {
                count++;
            }
        }
        return count;
    }

    // Marks every comment notice held so far as seen, also after a restart
    public void clearUnreadWallPostCount() {
        synchronized (this) {
            // firstKey is the newest id because of the reverse order; an empty store gives 0.
            wallPostsViewedId = Math.max(wallPostsViewedId, notices.isEmpty() ? 0 : notices.firstKey());
            prefs.edit().putInt(WALL_POSTS_VIEWED_ID_KEY, wallPostsViewedId).commit();
        }
        setChanged();
        notifyObservers();
    }

    /**
     * Saves a notice whose state changed, such as an answered guild invitation.
     */
    public void updateNotice(Notice notice) {
        synchronized (this) {
            try {
                JSONObject json = notice.convertToJSON();
                // instance_subtype is copied from the JSON stored for this id, or 0 when none, so
                // a reload picks the subclass the same way.
                json.put("instance_subtype", noticesJson.containsKey(notice.id) ? noticesJson.get(notice.id).optInt("instance_subtype") : 0);
                notices.put(notice.id, notice);
                noticesJson.put(notice.id, json);
                save();
            } catch (ModelException | JSONException e) {
                DebugLog.e("Notice could not be saved", e);
            }
        }
        setChanged();
        notifyObservers();
    }

    /**
     * Sent to observers after a poll, with the notices it added.
     */
    public static class NewsStoreUpdate {
        public final List<Notice> newNotices;

        public NewsStoreUpdate(List<Notice> newNotices) {
            this.newNotices = newNotices;
        }
    }
}
