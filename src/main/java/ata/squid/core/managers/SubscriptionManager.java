/*
 * Keeps one websocket to the game server and carries JSON requests, subscriptions and server
 * pushes over it. Outgoing requests get a random message id and wait in requestMap until a
 * response with that id arrives on the main thread; onServerResponse then runs the request's
 * callback. Pushed data goes to onServerPushed, which updates the application's stores. A pushed
 * "callbacks" array schedules follow-up requests per uri in pendingCallbacks; each one is a
 * CallbackRunnable on callbackDispatcher and backs off on failure. connect opens the socket,
 * onConnect starts the keep-alive pings, and cleanup closes the socket so a later connect can open
 * a new one.
 */
package ata.squid.core.managers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteOAuthClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.kaw.R;

import com.bravotec.android_websockets.WebSocketClient;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work runs on several threads: timer threads connect and ping, an AsyncTask worker sends
 * requests, and the main looper handles incoming messages. The two maps are locked on themselves,
 * and cleanup is synchronized.
 */
public class SubscriptionManager {
  private static final String TAG = SubscriptionManager.class.getName();
  /**
   * Milliseconds between keep-alive pings. Divided by 1000, it is also the lowest chat poll
   * timeout in seconds (see updatePollChats).
   */
  protected final static int KeepAlivePingRate = 15000;
  /**
   * Bounds, in seconds, on the retry delay that handleCallback doubles after a failed callback
   * request.
   */
  protected final static int MinCallbackRetryDelay = 1;
  protected final static int MaxCallbackRetryDelay = 180;
  String wsURL;
  boolean wsSecure;
  /**
   * Set true in onConnect and false in cleanup. Pings are sent only while it is true.
   */
  boolean active;
  Timer connectTimer;
  Timer pingTimer;
  /**
   * Null while there is no socket. _connect checks it so that a second connect does not open a
   * second socket.
   */
  WebSocketClient wsClient = null;
  /**
   * Sent with the websocket handshake. It stays empty when the manager is built without a
   * RemoteOAuthClient.
   */
  List<BasicNameValuePair> extraHeaders = new ArrayList<>();
  /**
   * At most one scheduled callback per uri. Later callbacks for the same uri merge into the stored
   * entry instead of adding another.
   */
  HashMap<String, RemoteCallback> pendingCallbacks = null;
  /**
   * Open requests keyed by RequestMessage id. An entry is added before its message is sent and
   * removed once a response or a send error is handled.
   */
  HashMap<Integer, WebsocketRequest> requestMap;
  /**
   * Bound to the thread that builds the manager, so that thread needs a Looper. Callback timers
   * are posted here.
   */
  Handler callbackDispatcher = new Handler();
  /**
   * Values of the incoming "type" field. Any other value makes onMessage close the socket.
   */
  protected static final int ServerDataTypePushed = 0;
  protected static final int ServerDataTypeResponse = 1;

  public SubscriptionManager(RemoteOAuthClient remoteClient, String wsURL, boolean wsSecure) {
    super();
    this.wsURL = wsURL;
    this.wsSecure = wsSecure;
    this.connectTimer = new Timer();
    this.pingTimer = new Timer();
    if (remoteClient != null) {
      // The access token is read once here, so the header keeps that token for the life of this
      // manager.
      extraHeaders.add(new BasicNameValuePair("Authorization", "Bearer " + remoteClient.accessToken));
      extraHeaders.add(new BasicNameValuePair("channel_id", String.valueOf(16)));
      extraHeaders.add(new BasicNameValuePair("game_id",
              String.valueOf(ATAApplication.sharedApplication.getResources().getInteger(R.integer.game_id))));
      extraHeaders.add(new BasicNameValuePair("client_version", Utility.getAppVersion()));
      extraHeaders.add(new BasicNameValuePair("client_id", ATAApplication.sharedApplication.getPackageName()));
      extraHeaders.add(new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()));
    }

    requestMap = new HashMap<>();
    pendingCallbacks = new HashMap<>();
  }

  public void connect() {
    // Waits one second before connecting.
    connect(1);
  }

  /**
   * Schedules _connect on connectTimer after delay seconds; for example, connect(1.5) waits 1500
   * ms. A bad URI is only logged, and nothing retries it.
   */
  public void connect(double delay) {
    TimerTask connectTask = new TimerTask() {
      @Override
      public void run() {
        try {
          _connect();
        } catch (URISyntaxException ex) {
          DebugLog.e(TAG, "Failed to connect to websocket", ex);
        }
        // Drops cancelled tasks from the timer queue so repeated connects do not pile them up.
        connectTimer.purge();
      }
    };
    connectTimer.schedule(connectTask, (long) (delay * 1000));
  }

  protected void _connect() throws URISyntaxException {
    // A socket already exists, open or still opening, so this call does nothing. Only cleanup
    // clears it.
    if (wsClient != null) {
      return;
    }

    String scheme;
    if (wsSecure) {
      scheme = "wss";
    }
    else {
      scheme = "ws";
    }
    DebugLog.d(TAG, "[Websocket] Connecting with " + scheme + "://" + wsURL);

    wsClient = new WebSocketClient(new URI(scheme + "://" + wsURL),
            new WebSocketClient.Listener() {
              @Override
              public void onConnect() {
                // Pings start only after the handshake succeeds, and the application is notified
                // first.
                active = true;
                DebugLog.d(TAG, "[Websocket] Websocket connected!");
                SquidApplication.sharedApplication.onWebsocketConnected();
                startPing();
              }

              @Override
              public void onDisconnect(int code, String reason) {
                // A disconnect, a socket error, a binary frame and an unreadable text frame all
                // end in cleanup, so the socket is torn down and wsClient becomes null.
                cleanup();
                DebugLog.d(TAG, "[Websocket] Websocket disconnected!");
              }

              @Override
              public void onError(Exception error) {
                DebugLog.e(TAG, "[Websocket] Error happened on websocket", error);
                cleanup();
              }

              @Override
              public void onMessage(byte[] buf) {
                DebugLog.d(TAG, "[Websocket] Received binary message, not supported, disconnecting...!");
                cleanup();
              }

              // Websocket responded from server, parse the JSON object
              @Override
              public void onMessage(final String message) {
                // Parsing and dispatch move to the main looper. Store updates and request
                // callbacks therefore run on the main thread, not on the socket thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                  public void run() {
                    try {
                      DebugLog.d(TAG, "[Websocket] Receiving message: " + message);
                      JSONObject data = new JSONObject(message);
                      // Expected shape is {"type": 0 or 1, "payload": {...}}. If either key is
                      // missing, the message counts as malformed.
                      if (data.has("type") && data.has("payload")) {
                        int dataType = data.getInt("type");
                        JSONObject dataPayload = data.getJSONObject("payload");

                        if (dataType == ServerDataTypePushed) {
                          onServerPushed(dataPayload);
                        }
                        else if (dataType == ServerDataTypeResponse) {
                          onServerResponse(dataPayload);
                        }
                        else {
                          throw new IOException("Invalid server data type");
                        }
                      }
                      else {
                        throw new IOException("Invalid server data format");
                      }
                    } catch (Exception ex) {
                      // Any exception, including ones thrown by the push or response handlers,
                      // goes through onError and closes the socket.
                      onError(ex);
                      return;
                    }
                  }
                });
              }
            }, extraHeaders);
    wsClient.connect();
  }

  private void startPing() {
    pingTimer.purge();
    // A cancelled Timer cannot be reused, so a fresh one replaces it. This keeps a reconnect from
    // running two ping loops.
    pingTimer.cancel();
    pingTimer = new Timer();

    TimerTask pingTask = new TimerTask() {
      @Override
      public void run() {
        if (wsClient != null && active) {
          wsClient.sendPing();
          DebugLog.d(TAG, "[Websocket] Sending ping");
        }
      }
    };
    // The first ping goes out 1 ms after connecting, then one every 15 s while the socket is
    // active.
    pingTimer.scheduleAtFixedRate(pingTask, 1, KeepAlivePingRate);
  }

  /**
   * Safe to call more than once. Only the call that finds a live client disconnects it and
   * notifies the application.
   */
  public synchronized void cleanup() {
    active = false;
    if (wsClient != null) {
      wsClient.disconnect();
      wsClient.destroy();
      wsClient = null;
      SquidApplication.sharedApplication.onWebsocketDisconnected();
    }
  }

  public boolean isActive() {
    return active;
  }

  // This is the function which will be executed when server responded
  // The message is parsed as JSONObject
  protected void onServerResponse(JSONObject data) throws RemoteClient.FriendlyException {
    // A missing status_code or id raises JSONException, which is only logged, so the request's
    // callback never runs.
    try {
      int statusCode = data.getInt("status_code");

      int requestId = data.getInt("id");
      WebsocketRequest request;
      synchronized (requestMap) {
        request = requestMap.get(requestId);
      }
      if (request != null) {
        if (statusCode == 200) {
          // Wraps a non-object response so callbacks always receive a JSONObject: 5 becomes
          // {"int":5}, "ok" becomes {"string":"ok"}, [1] becomes {"array":[1]}, and a JSON null
          // becomes {}. Integer and Long are tested before Number, so only other numbers land
          // under "double".
          Object response = data.get("response");

          JSONObject res;
          if (response instanceof Integer) {
            res = new JSONObject().put("int", response);
          } else if (response instanceof Boolean) {
            res = new JSONObject().put("boolean", response);
          } else if (response instanceof JSONArray) {
            res = new JSONObject().put("array", response);
          } else if (response instanceof String) {
            res = new JSONObject().put("string", response);
          } else if (response instanceof Long) {
            res = new JSONObject().put("long", response);
          } else if (response instanceof Number) {
            res = new JSONObject().put("double", response);
          } else if (response == JSONObject.NULL) {
            res = new JSONObject();
          } else
            res = (JSONObject) response;

          request.callback.onSuccess(res);
        } else {
          String exception = null;
          if (data.has("exception")) {
            exception = data.getString("exception");
          }
          // A non-200 status becomes a ServerFailure that carries the server's "exception" text,
          // which is null when absent, along with the whole data object.
          request.callback.onFailure(new RemoteClient.ServerFailure(exception, data, statusCode));
        }
        // Removed only after the callback returns, so a callback that throws leaves its entry
        // behind.
        synchronized (requestMap) {
          requestMap.remove(requestId);
        }
      } else {
        // Responses for unknown ids are dropped, for example one that arrives after a send error
        // already removed its request.
        DebugLog.d(TAG, "requestMap doesn't expected current response?");
        return;
      }
    } catch (JSONException e) {
      DebugLog.d(TAG, "Response data error", e);
    }
  }

  /** Returns whether the message was handed to the socket; on a closed socket it is only logged. */
  public boolean send(String data) {
    try {
      if (wsClient != null) {
        DebugLog.d(TAG, "[Websocket] Sending message: " + data);
        wsClient.send(data);
        return true;
      } else {
        DebugLog.w(TAG, "[Websocket] Sending message on a closed socket " + data);
      }
    } catch (NullPointerException e) {}
    return false;
  }

  /**
   * Copies each Bundle entry into a JSONObject. The payload must be non-null because keySet is
   * read directly, and a JSONException stops the copy at the failing key.
   */
  public void sendRequest(final String uri, final Bundle payload, final RemoteClient.Callback<JSONObject> callback) {
    JSONObject payloadObj = new JSONObject();
    try {
      for (String key : payload.keySet()) {
        payloadObj.put(key, payload.get(key));
      }
    } catch (JSONException ex) {
    }
    sendRequest(uri, payloadObj, callback);
  }

  public void sendRequest(final String uri, RemoteClient.Callback<JSONObject> callback) {
    // With a null payload, org.json's put removes the "query" key, so the message goes out without
    // a query.
    sendRequest(uri, (JSONObject) null, callback);
  }

  public void sendRequest(final String uri, final JSONObject payload, final RemoteClient.Callback<JSONObject> callback) {
    final WebsocketRequest request = new WebsocketRequest();
    request.query = payload;
    request.path = uri;
    request.callback = callback;

    try {
      // Registration and sending happen on the AsyncTask pool. The failure callback below
      // therefore runs on that worker thread, while success arrives later on the main thread.
      AsyncTask.execute(new Runnable() {
        @Override
        public void run() {
          RequestMessage message = RequestMessage.postMessage(uri, payload);

          try {
            // The request is registered before sending so that a quick response can find it; on a
            // send error or a closed socket it is removed, the socket is closed and the callback
            // is told of the failure.
            synchronized (requestMap) {
              requestMap.put(message.id, request);
            }
            if (!send(message.toString())) {
              throw new IOException("Sending message on a closed socket");
            }
          } catch (Exception ex) {
            synchronized (requestMap) {
              requestMap.remove(message.id);
            }
            cleanup();
            DebugLog.e(TAG, "[Websocket] Sending message error", ex);
            // A send failure also closes the socket, so every other pending request loses its
            // connection as well.
            callback.onFailure(new RemoteClient.Failure(ErrorMessage.CONNECTION.getMessage(), ex));
          }
        }});
    }
    catch (RejectedExecutionException ex) {
      ((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).shutdown();
      // If the pool rejects the task, the shared executor is shut down and the socket closed. The
      // callback is not invoked on this path.
      cleanup();
    }
  }

  /**
   * Fire-and-forget POST: the message's id is never put in requestMap, so any response is logged
   * as unexpected and ignored.
   */
  public void notifyPrivateChatStatus(int otherUserId, int status) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("other_user_id", otherUserId);
      payload.put("status", status);
    }
    catch(JSONException e) {
      // ignore
    }
    send(RequestMessage.postMessage("/game/notify/private_chat_status/", payload).toString());
  }

  /**
   * Sends a SUBSCRIBE message with no response tracking. On a closed socket, send only logs it.
   */
  public void subscribe(String uri, JSONObject payload) {
    RequestMessage message = RequestMessage.subscribeMessage(uri, payload);
    message.query = payload;
    String data = message.toString();
    send(data);
  }

  /**
   * Counterpart of subscribe with method UNSUBSCRIBE; also untracked.
   */
  public void unsubscribe(String uri, JSONObject payload) {
    RequestMessage message = RequestMessage.unsubscribeMessage(uri, payload);
    message.query = payload;
    String data = message.toString();
    send(data);
  }

  public void subscribeClubAnnouncementChat() {
    subscribe("/game/subscribe/group_announcement_chat/", null);
  }

  public void unsubscribeClubAnnouncementChat() {
    unsubscribe("/game/subscribe/group_announcement_chat/", null);
  }

  public void subscribeClanChat() {
    subscribe("/game/subscribe/clan_chat/", null);
  }

  public void unsubscribeClanChat() {
    unsubscribe("/game/subscribe/clan_chat/", null);
  }

  public void subscribeGlobalChat() {
    JSONObject payload = new JSONObject();

    SquidApplication core = SquidApplication.sharedApplication;
    // Without chat channels, the payload stays empty and the server gets a plain subscribe.
    if (core.chatChannelsEnabled) {
      String chatCountryCode = core.publicChatStore.chatCountryCode;
      ArrayList<Integer> regions = new ArrayList<>();
      // For each global channel, the region for the user's chat country code is used, with the
      // "default" entry as fallback. A channel that has neither adds nothing.
      for (ChatChannel channel : core.techTree.getAvailableChatChannels()) {
        if(channel.channelType == ChatChannel.ChatChannelType.CHATCHANNEL_GLOBAL) {
          if (channel.regionsMap.containsKey(chatCountryCode)) {
            regions.add(channel.regionsMap.get(chatCountryCode));
          }
          else if (channel.regionsMap.containsKey("default")) {
            regions.add(channel.regionsMap.get("default"));
          }
        }
      }
      try {
        payload.put("regions", regions);
        // "replace" is sent along with the regions list built above.
        payload.put("replace", true);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    subscribe("/game/subscribe/global_chat/", payload);
  }

  public void unsubscribeGlobalChat() {
    JSONObject payload = new JSONObject();
    // With chat channels on, leaving global chat is sent as a SUBSCRIBE with an empty regions list
    // and replace true, not as an UNSUBSCRIBE.
    if (SquidApplication.sharedApplication.chatChannelsEnabled) {
      try {
        payload.put("regions", new ArrayList<Integer>());
        payload.put("replace", true);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      subscribe("/game/subscribe/global_chat/", payload);
    }
    else {
      unsubscribe("/game/subscribe/global_chat/", payload);
    }
  }

  public void subscribePrivateChatStatus(int otherUserId) {
    // An id of 0 sends nothing.
    if (otherUserId == 0) {
      return;
    }

    JSONObject payload = new JSONObject();
    try {
      payload.put("other_user_id", otherUserId);
    }
    catch(JSONException e) {
      // ignore
    }
    subscribe("/game/subscribe/private_chat_status/", payload);
  }

  public void unsubscribePrivateChatStatus(int otherUserId) {
    if (otherUserId == 0) {
      return;
    }

    JSONObject payload = new JSONObject();
    try {
      payload.put("other_user_id", otherUserId);
    }
    catch(JSONException e) {
      // ignore
    }
    unsubscribe("/game/subscribe/private_chat_status/", payload);
  }


  public void subscribeGuildChat(int guildId) {
    // A guild id of 0 sends nothing.
    if (guildId == 0) {
      return;
    }

    JSONObject payload = new JSONObject();
    try {
      payload.put("guild_id", guildId);
    }
    catch(JSONException e) {
      // ignore
    }
    subscribe("/game/subscribe/guild_chat/", payload);
  }

  public void unsubscribeGuildChat(int guildId) {
    if (guildId == 0) {
      return;
    }

    JSONObject payload = new JSONObject();
    try {
      payload.put("guild_id", guildId);
    } catch (JSONException e) {
      // ignore
    }
    unsubscribe("/game/subscribe/guild_chat/", payload);
  }

  public void subscribeNotices() {
    subscribe("/game/subscribe/notices/", null);
  }

  public void unsubscribeNotices() {
    unsubscribe("/game/subscribe/notices/", null);
  }

  public void subscribeQuests() {
    subscribe("/game/subscribe/quest_notifications/", null);
  }

  public void unsubscribeQuests() {
    unsubscribe("/game/subscribe/quest_notifications/", null);
  }

  public void subscribeGifts() {
    subscribe("/game/subscribe/gift/", null);
  }

  public void unsubscribeGifts() {
    unsubscribe("/game/subscribe/gift/", null);
  }

  public void subscribePrivateMessage() {
    subscribe("/game/subscribe/private_messages/", null);
  }

  public void unsubscribePrivateMessage() {
    unsubscribe("/game/subscribe/private_messages/", null);
  }

  // This is the function which will be executed when server pushed a message
  // The message is parsed as JSONObject

  protected void onServerPushed(JSONObject data) throws RemoteClient.FriendlyException, JSONException {
    // Pushed data goes to ResponseHooks first. Each known key is then handled on its own, so one
    // push may update chat, notices, gifts, private messages and status together. A JSONException
    // from a malformed section reaches onMessage and closes the socket.
    ResponseHooks.dispatch(data);

    SquidApplication core = SquidApplication.sharedApplication;
    if (data.has("chat")) {
      JSONObject chatData = data.getJSONObject("chat");
      // Guild chat whose first message has a group_id (0 when absent) different from the account's
      // guild id goes to the group chat store. Everything else is treated as public chat, which
      // also re-arms the chat poll. An empty guild_chat array throws JSONException at
      // getJSONObject(0).
      if (chatData.has("guild_chat") &&
              chatData.getJSONArray("guild_chat").getJSONObject(0).optInt("group_id") != core.accountStore.getGuildInfo().guildId) {
        core.groupChatStore.updateGroupChatsReceived(chatData.getJSONArray("guild_chat"));
      }
      else {
        core.publicChatStore.updateFromPoll(chatData);
        updatePollChats();
      }
    }
    if (data.has("notices")) {
      // The whole push is passed in, not just the "notices" part.
      core.newsStore.updateFromPoll(data);
    }
    if (data.has("gift")) {
      JSONObject gift = data.getJSONObject("gift");
      core.privateChatManager.onGiftReceived(gift);
    }
    if (data.has("private_messages")) {
      JSONObject privateMessages = data.getJSONObject("private_messages");
      core.privateChatManager.onPrivateMessageReceived(privateMessages);
    }
    if (data.has("private_chat_status")) {
      JSONObject privateChatStatus = data.getJSONObject("private_chat_status");
      core.socialStore.updatePrivateChatStatus(privateChatStatus);
    }
    if (data.has("callbacks")) {
      JSONArray callbacks = data.getJSONArray("callbacks");
      onCallbackRequired(callbacks);
    }
  }

  /**
   * Turns each entry {"uri", "query"?, "timeout"?, "client_action"?} into a RemoteCallback.
   * timeout defaults to 0 and client_action to false. lastCalledAt stays 0 because it is not read
   * from the entry.
   */
  protected void onCallbackRequired(JSONArray callbacks) throws JSONException, ModelException {
    JSONObject callbackObj;
    for (int i = 0; i < callbacks.length(); i++) {
      boolean handled = false;
      callbackObj = callbacks.getJSONObject(i);

      RemoteCallback callback = new RemoteCallback(callbackObj.getString("uri"));
      if (callbackObj.has("query")) {
        callback.updateQuery(callbackObj.getJSONObject("query"));
      }
      callback.timeout = 0;
      if (callbackObj.has("timeout")) {
        callback.timeout = callbackObj.getInt("timeout");
      }
      callback.clientAction = false;
      if (callbackObj.has("client_action")) {
        callback.clientAction = callbackObj.getBoolean("client_action");
      }

      if (callback.clientAction) {
        final SquidApplication core = SquidApplication.sharedApplication;
        // Clan chat and quest-state actions are handled locally at once and are not scheduled.
        if (callback.uri.equals("/game/poll/clan_chat/")) {
          handled = true;
          core.publicChatManager.checkClanChat();
        }
        else if (callback.uri.equals("/game/poll/notices/")) {
          // The notices action is not marked handled. It gets the last received notice id added to
          // its query and a response callback that feeds the news store, then is scheduled like a
          // server callback.
          JSONObject callbackQuery = new JSONObject();
          callbackQuery.put("notices_last_id", core.newsStore.getLastReceivedNoticeId());
          callback.updateQuery(callbackQuery);

          callback.responseCallback = new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
              try {
                core.newsStore.updateFromPoll(response);
              }
              catch (JSONException ex){}
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
          };
        }
        else if (callback.uri.equals("/game/quest/get_user_quest_task_states/")) {
          handled = true;
          core.questManager.checkQuestTaskStates();
        }
      }

      // Every entry not handled locally is scheduled through pendingCallbacks. That includes the
      // notices action and every non-client-action entry.
      if (!handled) {
        updatePendingCallback(callback);
      }
    }
  }

  /**
   * Timeouts and server times are in seconds, as the *1000 conversion to milliseconds for
   * postDelayed shows. An unknown uri is stored and fires after its own timeout. A known uri keeps
   * its stored entry, including its responseCallback, merges in the new query, and is re-armed
   * only when the rules below call for it.
   */
  protected void updatePendingCallback(RemoteCallback newCallback) {
    synchronized (pendingCallbacks) {
      if (pendingCallbacks.containsKey(newCallback.uri)) {
        RemoteCallback storedCallback = pendingCallbacks.get(newCallback.uri);

        boolean needToReschedule = false;
        storedCallback.updateQuery(newCallback.query);
        // A newer call time from the new callback means the server wants the uri fetched again,
        // even if the client already called it.
        if (newCallback.lastCalledAt > storedCallback.lastCalledAt) {
          storedCallback.lastCalledAt = newCallback.lastCalledAt;
          storedCallback.called = false; //!< if already called by client, recall server
          needToReschedule = true;
        }
        // The timer is also re-armed when the stored entry was already called, when the new
        // timeout is 0 (fire now), or when the new timeout is shorter.
        if (storedCallback.called || newCallback.timeout == 0 || newCallback.timeout < storedCallback.timeout) {
          needToReschedule = true;
        }

        if (needToReschedule) {
          // Counts the delay from the stored last call time and clamps it at 0. For example,
          // lastCalledAt 1000, timeout 30 and server time 1010 give 20 s, so the trigger fires in
          // 20000 ms; at server time 1040 it fires at once.
          int timeLeft = Math.max(storedCallback.lastCalledAt + newCallback.timeout - SquidApplication.sharedApplication.getCurrentServerTime(), 0);
          if (storedCallback.trigger != null) {
            callbackDispatcher.removeCallbacks(storedCallback.trigger);
          }
          // The new trigger carries newCallback, so its uri and query are what gets requested. The
          // stored entry keeps the bookkeeping that handleCallback updates by uri.
          storedCallback.trigger = new CallbackRunnable(newCallback);
          callbackDispatcher.postDelayed(storedCallback.trigger, timeLeft * 1000);
        }
        // Runs whether or not the timer was re-armed: the stored entry always takes the new
        // timeout and is marked not called.
        storedCallback.called = false;
        storedCallback.timeout = newCallback.timeout;
      }
      else {
        pendingCallbacks.put(newCallback.uri, newCallback);
        newCallback.trigger = new CallbackRunnable(newCallback);
        callbackDispatcher.postDelayed(newCallback.trigger, newCallback.timeout * 1000);
      }
    }
  }

  /**
   * Outcomes are applied to whichever entry pendingCallbacks holds for the uri at that moment,
   * which may differ from the callback that was sent. Entries stay in the map after success, so
   * later callbacks for the same uri merge into them.
   */
  protected void handleCallback(final RemoteCallback callback) throws ModelException {
    sendRequest(callback.uri, callback.query, new RemoteClient.Callback<JSONObject>() {
      @Override
      public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
        synchronized (pendingCallbacks) {
          if (pendingCallbacks.containsKey(callback.uri)) {
            RemoteCallback pending = pendingCallbacks.get(callback.uri);
            // Clearing also drops the "version" key that the constructor added. Queries merged in
            // later start from an empty object.
            pending.clearQuery();
            pending.lastCalledAt = SquidApplication.sharedApplication.getCurrentServerTime();
            pending.called = true;
            if (pending.trigger != null) {
              callbackDispatcher.removeCallbacks(pending.trigger);
              pending.trigger = null;
            }

            // Without a specific handler, the response is treated as pushed data. It may carry
            // more chat or callbacks and so schedule further requests.
            if (pending.responseCallback != null) {
              pending.responseCallback.onSuccess(response);
            }
            else {
              try {
                onServerPushed(response);
              } catch (JSONException ex) {
                DebugLog.e(TAG, "Unrecognized callback response!", ex);
              }
            }
          }
        }
      }

      @Override
      public void onFailure(RemoteClient.Failure failure) {
        synchronized (pendingCallbacks) {
          if (pendingCallbacks.containsKey(callback.uri)) {
            RemoteCallback pending = pendingCallbacks.get(callback.uri);
            // A callback with its own handler gets the failure and is not retried. Others are
            // retried with a doubled delay.
            if (pending.responseCallback != null) {
              pending.responseCallback.onFailure(failure);
            }
            else {
              pending.trigger = null;
              // Doubles the delay and keeps it between 1 and 180 s: 0 gives 1 s, 10 gives 20 s,
              // and 100 gives 180 s.
              pending.timeout = Math.min(MaxCallbackRetryDelay, Math.max(MinCallbackRetryDelay, 2 * pending.timeout));
              pending.trigger = new CallbackRunnable(pending);
              callbackDispatcher.postDelayed(pending.trigger, pending.timeout * 1000);
            }
          }
        }
      }
    });
  }

  /**
   * Schedules the next chat poll through the pending-callback path. Each successful poll response
   * updates the public chat store and calls this again, so the poll keeps re-arming itself.
   */
  protected void updatePollChats() {
    final SquidApplication core = SquidApplication.sharedApplication;

    RemoteCallback pollCallback = new RemoteCallback("/game/poll/chat/");
    pollCallback.updateQuery(core.publicChatManager.getChatLastIds());
    // Setting lastCalledAt to now makes it newer than the stored entry, which forces a reschedule
    // for a uri already in pendingCallbacks.
    pollCallback.lastCalledAt = core.getCurrentServerTime();
    pollCallback.called = false;
    // The poll timeout never drops below 15 s; for example, a chatPingRate of 10 gives 15 and one
    // of 20 gives 20.
    pollCallback.timeout = Ints.max(core.chatPingRate, KeepAlivePingRate/1000);
    pollCallback.trigger = null;
    pollCallback.responseCallback = new RemoteClient.Callback<JSONObject>() {
      @Override
      public void onSuccess(JSONObject response) {
        try {
          core.publicChatStore.updateFromPoll(response);
          updatePollChats();
        } catch (ModelException ex) {
          DebugLog.e(TAG, "[Websocket] poll chat callback response!", ex);
        }
      }

      @Override
      public void onFailure(RemoteClient.Failure failure) {
        // A failed chat poll closes the whole socket.
        cleanup();
      }
    };
    updatePendingCallback(pollCallback);
  }

  /**
   * One scheduled server request per uri. The JSON-visible fields describe the request, while the
   * NotJson fields hold client timing state: last call time in server seconds, whether it was
   * already called, the posted runnable and an optional response handler.
   */
  public class RemoteCallback extends Model {
    final float version = 1;
    String uri;
    JSONObject query;
    int timeout;
    boolean clientAction;
    @JsonModel.NotJson int lastCalledAt;
    @JsonModel.NotJson boolean called;
    @JsonModel.NotJson Runnable trigger;
    @JsonModel.NotJson RemoteClient.Callback responseCallback;

    public RemoteCallback(String uri) {
      this(uri, null);
    }

    public RemoteCallback(String uri, JSONObject query) {
      super();
      this.uri = uri;
      if (query == null) {
        this.query = new JSONObject();
      } else {
        this.query = query;
      }
      try {
        // Every new query carries the version field. A put error is ignored.
        this.query.put("version", version);
      } catch (JSONException ex) {
      }
    }

    public void clearQuery() {
      query = new JSONObject();
    }

    /**
     * Merges keys into the current query. For example, {"ids":[1]} merged with {"ids":[2,3]} gives
     * {"ids":[1,2,3]}, while {"n":1} merged with {"n":2} gives {"n":2}. A JSONException stops the
     * merge at that key.
     */
    public void updateQuery(JSONObject query) {
      if (query == null) {
        return;
      }

      try {
        Iterator<String> it = query.keys();
        while (it.hasNext()) {
          String key = it.next();
          // Arrays present on both sides are merged element by element; other values overwrite
          if (this.query.has(key) && this.query.get(key) instanceof JSONArray && query.get(key) instanceof JSONArray) {
            int lengthArray = ((JSONArray) query.get(key)).length();
            for (int i = 0; i < lengthArray; i++) {
              this.query.accumulate(key, ((JSONArray) query.get(key)).get(i));
            }
          } else
            this.query.put(key, query.get(key));
        }
      } catch (JSONException ex) {
      }
    }

    public void updateQuery(Map<String, Object> query) {
      if (query == null) {
        return;
      }

      // Builds a JSONObject from the map and merges it the same way.
      updateQuery(new JSONObject(query));
    }

    public void updateQuery(BasicNameValuePair param) {
      if (param == null) {
        return;
      }

      try {
        JSONObject query = new JSONObject();
        // Merges a single name/value pair as a string value.
        query.put(param.getName(), param.getValue());
        updateQuery(query);
      } catch (JSONException ex) {
      }
    }

    public void updateQuery(Bundle param) {
      if (param == null) {
        return;
      }

      try {
        JSONObject query = new JSONObject();
        for (String key : param.keySet()) {
          // Copies each Bundle value into the JSONObject before merging.
          query.put(key, param.get(key));
        }
        updateQuery(query);
      } catch (JSONException ex) {
      }
    }

    /**
     * Copies the query by its key names into a new JSONObject, so later puts on the clone do not
     * reach the original's top level. If the copy fails, the clone's query stays null. trigger is
     * cleared so the clone has no posted runnable of its own.
     */
    @Override
    public RemoteCallback clone() throws CloneNotSupportedException {
      RemoteCallback cloned = (RemoteCallback)super.clone();

      cloned.uri = new String(uri);
      cloned.timeout = timeout;
      cloned.query = null;
      if (query != null) {
        try {
          String[] names = new String[query.length()];
          List<String> list = JSONObjects.buildList(query.names(), String.class);
          cloned.query = new JSONObject(query, list.toArray(names));
        } catch (JSONException | ata.core.meta.ModelException ex) {
        }
      }
      cloned.clientAction = clientAction;
      cloned.lastCalledAt = lastCalledAt;
      cloned.called = called;
      cloned.trigger = null;

      return cloned;
    }
  }

  /**
   * Posted on callbackDispatcher, so it runs on that handler's thread and simply starts the
   * request for its callback.
   */
  protected class CallbackRunnable implements Runnable
  {
      RemoteCallback remoteCallback;
      CallbackRunnable(RemoteCallback callback) {
          remoteCallback = callback;
      }
      @Override
      public void run() {
          try {
              handleCallback(remoteCallback);
          } catch (ModelException e) {
              DebugLog.e(TAG, "[Websocket] handleCallback error", e);
          }
      }
  }

  /**
   * Holds the callback that onServerResponse looks up by message id in requestMap.
   */
  class WebsocketRequest {
    public String path;
    public JSONObject query;
    public RemoteClient.Callback<JSONObject> callback;
    public Integer requestId;
  }
  // The socket message parser
  // It should be JSONObject { "id": 1999, "uri": "/game/test/test_random/", "method": "POST/...", "query": "JSONObject" }
  // Different types should only generate by different function, don't do construction yourself.
  public static class RequestMessage
  {
    // Set to Math.floor(Math.random() * 2147483647) on construction
    public Integer id;
    public String uri;
    public String method;
    public JSONObject query;

    /**
     * Use postMessage, subscribeMessage or unsubscribeMessage rather than this constructor. Ids
     * are random, so two open requests could collide in requestMap.
     */
    RequestMessage(String method, String uri, JSONObject query) {
      this.method = method;
      this.uri = uri;
      this.query = query;
      this.id = (int)Math.floor(Math.random() * 2147483647);
    }

    public static RequestMessage postMessage(String uri, JSONObject query) {
      return new RequestMessage("POST", uri, query);
    }

    public static RequestMessage subscribeMessage(String uri, JSONObject query) {
      return new RequestMessage("SUBSCRIBE", uri, query);
    }

    public static RequestMessage unsubscribeMessage(String uri, JSONObject query) {
      return new RequestMessage("UNSUBSCRIBE", uri, query);
    }

    /**
     * Serializes the message into the wire shape {"id","uri","method","query"}.
     */
    @Override
    public String toString() {
      try {
        JSONObject data = new JSONObject();
        data.put("id", this.id);
        data.put("uri", this.uri);
        data.put("method", this.method);
        // A null query removes the key, so the message is sent without "query".
        data.put("query", this.query);

        // JSONObject escapes slashes; these are undone so the uri and query go out with plain
        // slashes.
        return data.toString().replace("\\/", "/");
      }
      catch (JSONException ex) {
        DebugLog.e(TAG, "Convert message to string error", ex);
        return ex.toString();
      }
    }
  }
}
