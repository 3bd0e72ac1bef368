/*
 * Wraps the server's private-message endpoints and keeps a per-account SQLite cache of chat
 * histories. Most remote calls start from makeParams, which adds the API version, and pass results
 * to the caller's callback. The clearing calls also queue deletion of the matching cached rows,
 * but only after the server reports success. The nested DbConnection owns one writable database
 * opened at construction, and its tasks read, write, clear and poll histories on the AsyncTask
 * thread pool, with every database access locked on the connection. Poll pushes the unread count
 * into the SocialStore, and websocket message and gift updates go to the same store.
 */
package ata.squid.core.managers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.social.InboxList;
import ata.squid.core.models.social.PrivateMessage;
import ata.squid.core.models.social.PrivateMessageHistory;
import ata.squid.core.stores.SocialStore;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.common.collect.ImmutableList;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateChatManager extends BaseRemoteManager {
    private static final String TAG = "PrivateChatManager";

    /**
     * Sent as the float "version" key in every bundle built by makeParams.
     */
    public static final float PM_API_VERSION = 1.1f;

    /**
     * Upper bound on rows returned by one cached history read, and the "limit" sent when polling
     * recent history.
     */
    public static final int HISTORY_PAGINATION = 30;
    public static final int PREVIEW_PAGINATION = 50;
    /**
     * Width of a message group in timestamp units; findMessageGroup floors a timestamp to a
     * multiple of this value.
     */
    public static final int MESSAGE_GROUP_PERIOD = 60 * 10;
    public static final int HISTORY_FLUSH_DELAY = 5;

    final static int DB_VERSION = 1;
    final static String CONFIDANT_TABLE = "confidants";
    final static String PM_TABLE = "private_messages";

    final static String PM_INDEX_TIMESTAMP = "pm_timestamp_idx";
    final static String PM_INDEX_GROUP_START = "pm_timestamp_group_start";

    /**
     * createTable joins these entries with commas. PollForNewMessagesTask takes the names of
     * entries 1 and 2 by splitting on the first space, so their order and leading words must stay
     * as they are.
     */
    final static String[] CONFIDANT_COLUMN_CREATES = {
        "id INTEGER PRIMARY KEY NOT NULL",
        "last_received_id INTEGER NOT NULL",
        "last_received_timestamp DATETIME NOT NULL"
    };

    /**
     * The trailing FOREIGN KEY entry is appended like a column and works as a table constraint
     * only because it comes after every column definition. group_start is filled by
     * WriteHistoryTask before insert.
     */
    final static String[] PM_COLUMN_CREATES = {
        "id INTEGER PRIMARY KEY NOT NULL",
        "type INTEGER NOT NULL",
        "text TEXT",
        "confidant INTEGER NOT NULL",
        "own_message BOOLEAN NOT NULL",
        "timestamp DATETIME NOT NULL",
        "group_start DATETIME NOT NULL",
        "FOREIGN KEY(confidant) REFERENCES confidants(id)"
    };

    /**
     * Receives unread counts, websocket recent histories and gift requests.
     */
    private final SocialStore store;
    /**
     * Null when opening the database threw SQLiteException; every cache operation in this class
     * checks for null before using it.
     */
    private DbConnection connection;

    public class Poll extends RatePollingConnection {
        final InboxList inbox = SharedModel.getPlaceholder(InboxList.class, 0);

        Poll(int pingRate) throws ModelException {
            super(PrivateChatManager.this.client, pingRate, null, ATAApplication.WORKERS);
        }

        @Override
        protected String getRemotePath() {
            return "game/message/get_message_unread_count/";
        }

        @Override
        protected void onPollResult(JSONObject data) throws JSONException {
            // The count comes from the response's "int" field; if it is missing, getInt throws
            // JSONException out of onPollResult.
            store.setMessageUnreadCount(data.getInt("int"));
        }

        @Override
        protected Bundle updateParameters(Bundle previous, JSONObject result) {
            return null;
        }
    }

    public static Intent chat(Context context, int userId, String otherUsername) {
        final Intent intent = ActivityUtils.appIntent(PrivateChatCommonActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("username", otherUsername);
        return intent;
    }

    /**
     * The database opens immediately, and getDbName reads the current player's userId, so an
     * account must already be loaded. On SQLiteException the manager still serves remote calls and
     * skips caching.
     */
    public PrivateChatManager(Client client, SocialStore socialStore) {
        super(client);
        try {
            this.connection = new DbConnection(SquidApplication.sharedApplication);
        } catch (SQLiteException e) {
            this.connection = null;
        }

        this.store = socialStore;
    }

    /**
     * Each call creates a new Poll bound to this manager's client and store.
     */
    public Poll makePoll(int pingRate) throws ModelException {
        return new Poll(pingRate);
    }

    /**
     * Sends version, to_user_id and message; this method writes nothing to the local cache.
     */
    public void sendPrivateMessage(int userId, String message, final RemoteClient.Callback<ImmutableList<PrivateMessage>> callback) {
        Bundle params = makeParams();
        params.putInt("to_user_id", userId);
        params.putString("message", message);
        GeneratedOutlineSupport.outline42(callback, PrivateMessage.class, client, "game/message/send_private_message/", params);
    }

    public void clearPrivateMessages(final int otherUserId, final RemoteClient.Callback<Void> callback) {
    	Bundle params = makeParams();
    	params.putInt("other_user_id", otherUserId);
    	client.performRemoteCall("game/message/clear_private_messages/", params, new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onFailure(RemoteClient.Failure f) {
				callback.onFailure(f);
			}

			@Override
			public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
				// The callback runs before the cache clear is queued, and the clear itself is
				// asynchronous, so cached rows can briefly outlive the callback.
				callback.onSuccess(null);
				if (connection != null)
					connection.clearHistory(otherUserId);
			}
    	});
    }

    public void onPrivateMessageReceived(JSONObject update) {
        try {
            // Only updates that carry new_message_received set to true are forwarded; malformed
            // JSON is dropped without notice.
            if (update.has("new_message_received") && update.getBoolean("new_message_received")) {
                final JSONObject updatedConfidant = update.getJSONObject("recent_history");
                store.setRecentHistoryFromWebSocket(updatedConfidant);
            }
        } catch (JSONException e) {
        }
    }

    public void clearPrivateMessageUnreadCount(final RemoteClient.Callback<Void> callback) {
       	// No parameter bundle is sent, so this request carries no version key.
       	client.performRemoteCall("game/message/clear_private_message_unread_count/",
    			new RemoteClient.Callback<JSONObject>() {
    		@Override
    		public void onFailure(RemoteClient.Failure f) {
    			callback.onFailure(f);
    		}

    		@Override
    		public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
    			callback.onSuccess(null);
    		}
    	});
    }

    public void clearPrivateMessages(final ArrayList<Integer> otherUserIdList, final RemoteClient.Callback<Void> callback) {
    	Bundle params = makeParams();
    	// Each id is forwarded as part of a single remote call.
    	params.putIntegerArrayList("other_user_id_list", otherUserIdList);
    	client.performRemoteCall("game/message/clear_multiple_private_messages/", params,
    			new RemoteClient.Callback<JSONObject>() {
    		@Override
    		public void onFailure(RemoteClient.Failure f) {
    			callback.onFailure(f);
    		}

    		@Override
    		public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
    			callback.onSuccess(null);
                if (connection != null) {
                    // Each id queues its own ClearHistoryTask. Unboxing a null element would throw
                    // inside onSuccess.
                    for (int i : otherUserIdList) {
                        connection.clearHistory(i);
                    }
                }
    		}
    	});
    }

    public void markPrivateMessagesAsRead(ArrayList<Integer> otherUserIdList, final RemoteClient.Callback<Void> callback) {
    	// A plain Bundle without the version key; nothing in the local cache changes.
    	Bundle params = new Bundle();
    	params.putIntegerArrayList("other_user_id_list", otherUserIdList);
    	client.performRemoteCall("game/message/mark_private_messages_as_read/", params,
    			new RemoteClient.Callback<JSONObject>() {
    		@Override
    		public void onFailure(RemoteClient.Failure f) {
    			callback.onFailure(f);
    		}

    		@Override
    		public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
    			callback.onSuccess(null);
    		}
    	});
    }

    /**
     * Base bundle for most remote calls; callers add their own keys to the returned instance.
     */
    public Bundle makeParams() {
        Bundle b = new Bundle();
        b.putFloat("version", PM_API_VERSION);
        return b;
    }

    public void onGiftReceived(JSONObject update) {
        try {
            // A missing or malformed "gift_request" is printed and otherwise ignored.
            store.addGiftRequestFromWebsocket(update.getJSONObject("gift_request"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static String getDbName() {
        // Gives each account its own cache file, e.g. userId 42 gives "PrivateMessages42.sqlite",
        // so switching players never mixes histories.
        return String.format("PrivateMessages%d.sqlite", SquidApplication.sharedApplication.accountStore.getPlayer().userId);
    }

    /**
     * Handed to PrivateMessageHistory.loadedFromCacheSuccessfully after a cached read; pastHistory
     * says whether an older page was requested.
     */
    public static class HistoryReadInfo {
        public boolean pastHistory;
        public int messagesAdded;
    }

    /**
     * The tasks below lock on this instance for all database work, which serialises reads, writes
     * and deletes across threads.
     */
    public class DbConnection extends SQLiteOpenHelper {
        public SQLiteDatabase db;
        /**
         * Set once a past-history read has been queued, and cleared in that read's onPostExecute,
         * so callers can see that an older page is still loading.
         */
        public boolean currentlyReadingPastHistory = false;

        public DbConnection(Context context) {
            super(context, getDbName(), null, DB_VERSION);
            // getWritableDatabase runs onCreate on first open and may throw SQLiteException, which
            // the manager's constructor catches.
            db = getWritableDatabase();
        }

        @Override
        public void close() {
            super.close();
            // After this, db is null, so no task may run against this connection afterwards.
            db = null;
        }

        long findMessageGroup(long time) {
            // Example with a period of 600: 1234 - 1234 % 600 = 1234 - 34 = 1200. Java's % keeps
            // the sign, so negative times round toward zero.
            return time - time % MESSAGE_GROUP_PERIOD;
        }

        private void createTable(SQLiteDatabase db, String tableName, String[] columns) {
            // Produces e.g. "CREATE TABLE confidants (id INTEGER ..., last_received_id ...,
            // last_received_timestamp ...)".
            StringBuilder builder = new StringBuilder("CREATE TABLE " + tableName + " (");

            // add columns;
            for (int i = 0; i < columns.length; ++i) {
                if (i > 0) builder.append(", ");
                builder.append(columns[i]);
            }

            // finish the table and execute
            builder.append(")");
            String command = builder.toString();
            DebugLog.v(TAG, command);
            db.execSQL(command);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // One transaction, so both tables and both indexes are created together or not at all.
            db.beginTransaction();
            try {
                createTable(db, CONFIDANT_TABLE, CONFIDANT_COLUMN_CREATES);
                createTable(db, PM_TABLE, PM_COLUMN_CREATES);

                // add any indexes..
                db.execSQL("CREATE INDEX " + PM_INDEX_TIMESTAMP + " ON " + PM_TABLE + " (timestamp)");
                db.execSQL("CREATE INDEX " + PM_INDEX_GROUP_START + " ON " + PM_TABLE + " (group_start)");

                db.setTransactionSuccessful();
                DebugLog.v(TAG, "PM DB created.");
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Loads up to HISTORY_PAGINATION cached messages for one confidant into the history,
         * newest first: either the latest page, or the page before the history's first entry.
         */
        public class ReadHistoryTask extends AsyncTask<PrivateMessageHistory, Void, PrivateMessageHistory> {
            final HistoryReadInfo historyInfo = new HistoryReadInfo();

            public ReadHistoryTask(boolean pastHistory) {
                super();
                historyInfo.pastHistory = pastHistory;
                historyInfo.messagesAdded = 0;
            }

            @Override
            protected PrivateMessageHistory doInBackground(PrivateMessageHistory... params) {
                final PrivateMessageHistory history = params[0];
                final int userId = history.getId();

                synchronized (DbConnection.this) {
                    String selection = "confidant = " + userId;

                    // With an empty history, a past read falls back to the newest page, because no
                    // timestamp bound is added.
                    if (historyInfo.pastHistory && !history.history.isEmpty()) {
                        selection += " AND timestamp < " + history.history.first().timestamp;
                    }

                    // DESC with the limit picks the newest matching rows, e.g. with 100 cached
                    // rows the first read gets the top 30, and a past read bounded by the earliest
                    // of those gets the next 30.
                    final Cursor cursor = db.query(PM_TABLE,
                            PrivateMessage.dbColumns, selection, null, null, null, "timestamp DESC",
                            String.valueOf(HISTORY_PAGINATION));

                    try {
                        if (cursor.moveToFirst()) {
                            final int idIdx = cursor.getColumnIndex("id");

                            // The lock order here, connection then history, matches
                            // WriteHistoryTask, so the two tasks cannot deadlock on each other.
                            synchronized (history) {
                                do {
                                    final long id = cursor.getLong(idIdx);

                                    // Rows already in idMap are skipped, so overlapping pages
                                    // never add a message twice.
                                    if (!history.idMap.containsKey(id)) {
                                        PrivateMessage message = new PrivateMessage();
                                        message.loadFromCursor(cursor, userId);
                                        history.addMessage(message, false);
                                    }
                                } while (cursor.moveToNext());
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    return history;
                }
            }

            @Override
            protected void onPostExecute(PrivateMessageHistory history) {
                // The flag is cleared only for past reads, which is the only kind of read that
                // readHistory sets it for.
                history.loadedFromCacheSuccessfully(historyInfo);

                if (historyInfo.pastHistory) {
                    DbConnection.this.currentlyReadingPastHistory = false;
                }
            }

        }

        /**
         * Removes the confidant row and all of that confidant's messages for each id given. The
         * lock is taken per id, so other tasks may run between users.
         */
        public class ClearHistoryTask extends AsyncTask<Integer, Void, Boolean> {

            @Override
            protected Boolean doInBackground(Integer... params) {
                for (int i : params) {
                    synchronized (DbConnection.this) {
                        db.delete(PrivateChatManager.CONFIDANT_TABLE, "id =" + i, null);
                        db.delete(PrivateChatManager.PM_TABLE, "confidant =" + i, null);
                    }
                }
                return true;
            }

        }

        /**
         * Writes the confidant's last received id and every new or changed message of a history to
         * the cache in one transaction.
         */
        public class WriteHistoryTask extends AsyncTask<PrivateMessageHistory, Void, PrivateMessageHistory> {
            @Override
            protected PrivateMessageHistory doInBackground(PrivateMessageHistory... params) {
                final PrivateMessageHistory history = params[0];
                final int userId = history.getId();

                synchronized (DbConnection.this) {
                    synchronized (history) {
                        final String[] idSelection = { "last_received_id" };
                        // Finds whether a confidant row exists and whether its stored
                        // last_received_id already equals the history's.
                        final Cursor existsCursor = db.query(CONFIDANT_TABLE, idSelection, "id = " + userId, null, null, null, null);
                        boolean exists = false;
                        boolean dbLastIdStale = true;
                        try {
                            if (existsCursor.moveToFirst()) {
                                exists = true;
                                final long dbLastId = existsCursor.getLong(0);
                                if (dbLastId == history.lastReceivedId) {
                                    dbLastIdStale = false;
                                } else {
                                    DebugLog.d(TAG, "Existing lastReceivedId " + dbLastId + " is stale.");
                                }
                            }
                        } finally {
                            existsCursor.close();
                        }

                        // Collect the messages that have been added properly
                        final ArrayList<PrivateMessage> addedMessages = new ArrayList<PrivateMessage>();
                        db.beginTransaction();
                        try {
                            // The confidant row is written only when it is missing or its id
                            // differs. An update changes only last_received_id, so
                            // last_received_timestamp keeps the value it got when the row was
                            // first inserted.
                            if (dbLastIdStale) {
                                if (exists) {
                                    final ContentValues values = new ContentValues(1);
                                    values.put("last_received_id", history.lastReceivedId);
                                    db.update(CONFIDANT_TABLE, values, "id = " + userId, null);
                                    DebugLog.d(TAG, "Updating confidant " + userId + " last_received_id " + history.lastReceivedId);
                                } else {
                                    final ContentValues values = new ContentValues(1);
                                    values.put("id", userId);
                                    values.put("last_received_id", history.lastReceivedId);
                                    values.put("last_received_timestamp", history.lastReceivedTimestamp);
                                    db.insertWithOnConflict(CONFIDANT_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                                    DebugLog.d(TAG, "Creating confidant " + userId);
                                }
                            }
                            for (PrivateMessage m : history.history) {
                                // Skips messages already cached whose modelHashCode still matches
                                // cachedHash, so only new or edited messages are rewritten.
                                if (!m.cachedLocally || m.modelHashCode() != m.cachedHash) {
                                    // Zero means no group yet; it is filled before contentValues
                                    // so the NOT NULL group_start column gets a value, e.g.
                                    // timestamp 1234 gives 1200.
                                    if (m.groupStart == 0) {
                                        m.groupStart = findMessageGroup(m.timestamp);
                                    }
                                    final ContentValues values = m.contentValues();
                                    // CONFLICT_REPLACE overwrites any row with the same id. A -1
                                    // result leaves the message uncached, so the next write
                                    // retries it.
                                    if (db.insertWithOnConflict(PM_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) {
                                        addedMessages.add(m);
                                    }
                                }
                            }
                            db.setTransactionSuccessful();
                            // Cached flags are set only after setTransactionSuccessful, so an
                            // exception in the loop leaves every message uncached and the
                            // transaction rolled back.
                            for (PrivateMessage m : addedMessages) {
                                m.setCachedSuccessfully();
                            }
                        } finally {
                            db.endTransaction();
                        }

                        // reset the dirty flag after writing
                        history.dirty = false;
                    }
                }
                return history;
            }

            @Override
            protected void onPostExecute(PrivateMessageHistory result) {
                super.onPostExecute(result);
            }
        }

        /**
         * Looks up the last received id from the cache if the history has none yet, then asks the
         * server for recent history after that id.
         */
        public class PollForNewMessagesTask extends AsyncTask<PrivateMessageHistory, Void, PrivateMessageHistory> {

            @Override
            protected PrivateMessageHistory doInBackground(PrivateMessageHistory... params) {
                final PrivateMessageHistory history = params[0];
                final int userId = history.getId();

                // Zero means no lookup has happened yet. -1 records that no cached row exists, so
                // later polls skip the database query.
                if (history.lastReceivedId == 0) {
                    synchronized (DbConnection.this) {
                        final String[] idSelection = { CONFIDANT_COLUMN_CREATES[1].split(" ")[0], CONFIDANT_COLUMN_CREATES[2].split(" ")[0] };
                        final Cursor cursor = db.query(CONFIDANT_TABLE, idSelection, "id = " + userId, null, null, null, null, "1");
                        try {
                            if (cursor.moveToFirst()) {
                                // Column 0 is last_received_id and column 1 is
                                // last_received_timestamp, in the order of idSelection.
                                history.setLastReceivedId(cursor.getLong(0), cursor.getLong(1));
                            } else {
                                // No cached row for this confidant
                                history.lastReceivedId = -1;
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }

                return history;
            }

            @Override
            protected void onPostExecute(PrivateMessageHistory result) {
                super.onPostExecute(result);

                final Bundle params = makeParams();
                params.putInt("other_user_id", result.getId());
                params.putInt("limit", HISTORY_PAGINATION);
                // Without a known id, the request carries only version, other_user_id and limit.
                if (result.lastReceivedId != 0 && result.lastReceivedId != -1) {
                    long unsignedId = result.lastReceivedId;

                    // Check negative case
                    BigInteger uid = BigInteger.valueOf(unsignedId);
                    if (uid.signum() < 0) {
                        uid = uid.add(BigInteger.ONE.shiftLeft(64));
                    }

                    params.putString("last_id", uid.toString());
                }

                // The response is handled by the history's own backgroundCallback.
                client.performRemoteCall("game/message/get_private_message_recent_history/", params, result.backgroundCallback());
            }
        }

        public void writeHistory(PrivateMessageHistory history) {
            try {
                // A rejected submission is swallowed, so that write simply does not happen.
                new WriteHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, history);
            } catch (RejectedExecutionException e) {
            }
        }

        public void readHistory(PrivateMessageHistory history, boolean loadPast) {
            try {
                new ReadHistoryTask(loadPast).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, history);
                // The flag is set only after submission succeeds, so a rejected past read never
                // leaves it stuck at true.
                if (loadPast) {
                    currentlyReadingPastHistory = true;
                }
            } catch (RejectedExecutionException e) {
            }
        }

        public void pollForNewMessages(PrivateMessageHistory history) {
            try {
                // If the pool rejects the task, neither the cache lookup nor the remote request is
                // made.
                new PollForNewMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, history);
            } catch (RejectedExecutionException e) {
            }
        }

        public void clearHistory(Integer ...users) {
            try {
                // Each call runs one ClearHistoryTask that covers all the given ids.
                new ClearHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, users);
            } catch (RejectedExecutionException e) {
            }
        }
    }

    /**
     * Null when the database could not be opened in the constructor.
     */
    public DbConnection getDbConnection() {
        return this.connection;
    }
}
