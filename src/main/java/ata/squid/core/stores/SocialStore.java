/*
 * Holds social counters (gift requests, followers, unread messages) and per-user private chat
 * status, and broadcasts changes to Observable observers. Each notification is a one-entry map
 * whose key names what changed, so observers dispatch on the key. Each counter keeps its previous
 * value so observers can compare. Updates come from websocket events or the direct setters.
 */
package ata.squid.core.stores;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.models.social.PrivateChatUserStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialStore extends Observable {
  /**
   * Each prev field is written just before its counter changes and holds the value from before the
   * latest update.
   */
  public int giftRequestCount;
  public int followerCount;
  public int messageUnreadCount;
  public int prevGiftRequestCount;
  public int prevFollowerCount;
  public int prevMessageUnreadCount;

  /**
   * Package-private and created on the first updatePrivateChatStatus call, so it is null until
   * then; entries build up across updates, keyed by user id.
   */
  HashMap<Integer, PrivateChatUserStatus> privateChatStatus;

  /**
   * After incrementing the count, it notifies with the raw gift request under gift_request rather
   * than with the count.
   */
  public void addGiftRequestFromWebsocket(JSONObject giftRequest) {
    HashMap<String, Object> hashMap = new HashMap<String, Object>();
    hashMap.put("gift_request", giftRequest);
    prevGiftRequestCount = giftRequestCount;
    giftRequestCount++;
    this.setChanged();
    this.notifyObservers(hashMap);
  }

  /**
   * Clamped at zero: 3 unread minus 5 sets 0.
   */
  public void decrementMessageUnreadCount(int decrementValue) {
    int newValue = Math.max(messageUnreadCount - decrementValue, 0);
    setMessageUnreadCount(newValue);
  }

  /**
   * A zero increment does nothing; negative values lower the count.
   */
  public void incrementFollowerCount(int incrementValue) {
    if (incrementValue != 0) {
      int newFollowerCount = followerCount + incrementValue;
      setFollowerCount(newFollowerCount);
    }
  }

  public void setFollowerCount(int newValue) {
    // Notifies on every call except when both the new value and the current count are zero, so an
    // unchanged nonzero value still notifies; the other two setters use the same rule. Example:
    // current 0, new 0 skips; current 4, new 4 notifies.
    if (newValue != followerCount || newValue != 0) {
      prevFollowerCount = followerCount;
      followerCount = newValue;
      setChanged();
      HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
      hashMap.put("followers_count", newValue);
      notifyObservers(hashMap);
    }
  }

  public void setGiftRequestCount(int newValue) {
    if (newValue != giftRequestCount || newValue != 0) {
      prevGiftRequestCount = giftRequestCount;
      giftRequestCount = newValue;
      setChanged();
      HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
      hashMap.put("gift_request_count", giftRequestCount);
      notifyObservers(hashMap);
    }
  }

  public void setMessageUnreadCount(int newValue) {
    if (newValue != messageUnreadCount || newValue != 0) {
      prevMessageUnreadCount = messageUnreadCount;
      messageUnreadCount = newValue;
      setChanged();
      HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
      hashMap.put("message_unread_count", messageUnreadCount);
      notifyObservers(hashMap);
    }
  }

  /**
   * A missing total_unread_message_count is logged and treated as 0. Observers get the whole
   * history object under recent_history, not the count.
   */
  public void setRecentHistoryFromWebSocket(JSONObject recentHistory) {
    int newTotalUnreadMessageCount = 0;
    try {
      newTotalUnreadMessageCount = recentHistory.getInt("total_unread_message_count");
    } catch (JSONException e) {
      DebugLog.e("tuna", "Could not access total_unread_message_count on recentHistory");
    }

    if (newTotalUnreadMessageCount != messageUnreadCount || newTotalUnreadMessageCount != 0) {
      prevMessageUnreadCount = messageUnreadCount;
      messageUnreadCount = newTotalUnreadMessageCount;
      HashMap<String, JSONObject> hashMap = new HashMap<String, JSONObject>();
      hashMap.put("recent_history", recentHistory);
      setChanged();
      this.notifyObservers(hashMap);
    }
  }

  /**
   * Parses each key as a numeric user id and its value as a status model. Observers receive only
   * the users in this update, while privateChatStatus keeps the union. A JSONException stops
   * parsing before putAll, so the partial batch is dropped.
   */
  public void updatePrivateChatStatus(JSONObject chatStatus) throws ModelException, JSONException {
    try {
      if (privateChatStatus == null) {
        privateChatStatus = new HashMap<Integer, PrivateChatUserStatus>();
      }

      HashMap<Integer, PrivateChatUserStatus> statusMap = new HashMap<Integer, PrivateChatUserStatus>();
      for (Iterator<String> iterator = chatStatus.keys(); iterator.hasNext(); ) {
        String userId = iterator.next();
        PrivateChatUserStatus factStatus = Model.create(PrivateChatUserStatus.class,
          chatStatus.getJSONObject(userId));

        statusMap.put(Integer.valueOf(userId), factStatus);
      }
      // An empty object produces no notification.
      if (!statusMap.isEmpty()) {
        privateChatStatus.putAll(statusMap);
        setChanged();
        HashMap<String, HashMap> hashMap = new HashMap<String, HashMap>();
        hashMap.put("private_chat_status_changed", statusMap);
        notifyObservers(hashMap);
      }
    } catch (JSONException e) {

    }
  }
}
