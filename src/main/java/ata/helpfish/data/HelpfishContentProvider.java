/*
 * Serves the Helpfish SQLite data (tickets, messages per ticket, and a total of unread messages)
 * through content URIs under BuildConfig.PROVIDER_AUTHORITY. Each operation matches the URI to a
 * code, pulls ticket and message ids out of the path, and runs the matching SQL on the database
 * from HelpfishDbHelper. Ticket reads join each ticket with its latest message and its unread
 * count, so one row is enough to draw a ticket summary. Queries register their cursor on the
 * request URI. Writes call ContentResolver.notifyChange so those cursors re-query. Deleting
 * tickets also deletes their messages.
 */
package ata.helpfish.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ata.helpfish.BuildConfig;

/**
 * ContentProvider working with a {@link HelpfishDataContract}. Allows {@code insert}, {@code
 * delete}, {@code update} and {@code query} operations under certain {@link Uri Uris}.
 *
 * @see HelpfishDbHelper
 */
public class HelpfishContentProvider extends ContentProvider {
  /**
   * Maps request URIs to the codes below. Codes in the 100s cover tickets, the 200s cover messages
   * under one ticket, and 300 covers the unread total. A URI with no registered pattern matches
   * NO_MATCH and reaches the default branch of each operation, which throws
   * UnsupportedOperationException.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  private static final int TEST = 1;
  private static final int TICKETS = 100;
  private static final int TICKETS_ID = 101;

  private static final int TICKETS_MESSAGES = 200;
  private static final int TICKETS_MESSAGES_ID = 201;

  private static final int UNREAD_MESSAGES_NUMBER = 300;

  private static final int MESSAGES = 1100;

  static {
    // The '#' wildcard matches only a numeric path segment. So "ticket/5/message/9" resolves to
    // TICKETS_MESSAGES_ID, while "ticket/abc" matches nothing.
    uriMatcher.addURI(BuildConfig.PROVIDER_AUTHORITY,
        "ticket",
        TICKETS);
    uriMatcher.addURI(BuildConfig.PROVIDER_AUTHORITY,
        "ticket" + "/#",
        TICKETS_ID);
    uriMatcher.addURI(BuildConfig.PROVIDER_AUTHORITY,
        "ticket" + "/#/" + "message",
        TICKETS_MESSAGES);
    uriMatcher.addURI(BuildConfig.PROVIDER_AUTHORITY,
        "ticket" + "/#/" + "message" + "/#",
        TICKETS_MESSAGES_ID);
    uriMatcher.addURI(BuildConfig.PROVIDER_AUTHORITY,
        "message" + "/unread_number",
        UNREAD_MESSAGES_NUMBER);
  }

  private HelpfishDbHelper dbHelper;

  @Override public boolean onCreate() {
    // Only builds the helper. SQLiteOpenHelper opens or creates the database lazily, on the first
    // getReadableDatabase or getWritableDatabase call.
    dbHelper = new HelpfishDbHelper(getContext());
    return true;
  }

  @Override public String getType(Uri uri) {
    // Gives the directory or item MIME type for ticket and message URIs. The unread-number URI,
    // like any other code, gets null.
    switch (uriMatcher.match(uri)) {
      case TICKETS:
        return "vnd.android.cursor.dir/"
            + BuildConfig.PROVIDER_AUTHORITY + "ticket";
      case TICKETS_ID:
        return "vnd.android.cursor.item/"
            + BuildConfig.PROVIDER_AUTHORITY + "ticket";
      case TICKETS_MESSAGES:
        return "vnd.android.cursor.dir/"
            + BuildConfig.PROVIDER_AUTHORITY + "message";
      case TICKETS_MESSAGES_ID:
        return "vnd.android.cursor.item/"
            + BuildConfig.PROVIDER_AUTHORITY + "message";
    }
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    SQLiteDatabase db;
    Cursor cursor;
    switch (uriMatcher.match(uri)) {
      case TEST:
        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(
            "SELECT tickets.*, "
                  + "unread_messages.unread_messages, "
                  + "last_messages._id AS last_message__id, "
                  + "last_messages.backend_id AS last_message_backend_id, "
                  + "last_messages.ticket_id AS last_message_ticket_id, "
                  + "last_messages.timestamp AS last_message_timestamp, "
                  + "last_messages.status AS last_message_status, "
                  + "last_messages.type AS last_message_type, "
                  + "last_messages.content AS last_message_content "
              + "FROM tickets tickets "
                  + "LEFT OUTER JOIN ("
                    + "SELECT t1.* FROM "
                      + "(SELECT * FROM messages WHERE type != 3) t1 "
                      + "LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 ON ("
                        + "t1.ticket_id = t2.ticket_id "
                        + "AND "
                        + "t1.timestamp < t2.timestamp"
                      + ") "
                      + "WHERE t2._id IS NULL"
                  + ") last_messages ON (tickets._id = last_messages.ticket_id)"
                  + " LEFT OUTER JOIN (SELECT m.ticket_id, COUNT(*) AS unread_messages "
                  + "FROM messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) "
                  + "WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id) "
                  + "unread_messages ON (tickets._id = unread_messages.ticket_id)",
            null);
        break;

      case TICKETS:
        // Without a selection, the caller gets the joined ticket summary and its projection and
        // sortOrder are ignored. With a selection, the caller gets a plain query on the tickets
        // table with its own arguments.
        if (selection == null) {
          db = dbHelper.getReadableDatabase();
          // The inner anti-join keeps message t1 only if no message t2 of the same ticket has a
          // later timestamp; messages of type 3 are left out on both sides. For example, with
          // messages at 10, 40 and 70 only the one at 70 survives. If two messages share the
          // latest timestamp, both survive and the ticket appears once for each. The LEFT OUTER
          // JOINs keep tickets that have no messages; their last_message_* and unread_messages
          // columns come back null. Rows are sorted newest last message first.
          cursor = db.rawQuery(
              "SELECT tickets.*, "
                  + "unread_messages.unread_messages, "
                  + "last_messages._id AS last_message__id, "
                  + "last_messages.backend_id AS last_message_backend_id, "
                  + "last_messages.ticket_id AS last_message_ticket_id, "
                  + "last_messages.timestamp AS last_message_timestamp, "
                  + "last_messages.status AS last_message_status, "
                  + "last_messages.type AS last_message_type, "
                  + "last_messages.content AS last_message_content "
                  + "FROM tickets tickets "
                  + "LEFT OUTER JOIN ("
                  + "SELECT t1.* FROM "
                  + "(SELECT * FROM messages WHERE type != 3) t1 "
                  + "LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 ON ("
                  + "t1.ticket_id = t2.ticket_id "
                  + "AND "
                  + "t1.timestamp < t2.timestamp"
                  + ") "
                  + "WHERE t2._id IS NULL"
                  + ") last_messages ON (tickets._id = last_messages.ticket_id)"
                  + " LEFT OUTER JOIN (SELECT m.ticket_id, COUNT(*) AS unread_messages "
                  + "FROM messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) "
                  + "WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id) "
                  + "unread_messages ON (tickets._id = unread_messages.ticket_id)"
              +"ORDER BY last_message_timestamp DESC",
              null);
        }else {
          db = dbHelper.getReadableDatabase();
          cursor = db.query("tickets",
              projection,
              selection,
              selectionArgs,
              null, null,
              sortOrder);
        }

        break;

      case TICKETS_ID:
        // Reads the same joined summary as the unfiltered ticket list, narrowed to the ticket id
        // taken from the URI path. That id is passed as a bound argument, not pasted into the SQL.
        long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
        db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(
              "SELECT tickets.*, "
                    + "unread_messages.unread_messages, "
                    + "last_messages._id AS last_message__id, "
                    + "last_messages.backend_id AS last_message_backend_id, "
                    + "last_messages.ticket_id AS last_message_ticket_id, "
                    + "last_messages.timestamp AS last_message_timestamp, "
                    + "last_messages.status AS last_message_status, "
                    + "last_messages.type AS last_message_type, "
                    + "last_messages.content AS last_message_content "
                + "FROM tickets tickets "
                    + "LEFT OUTER JOIN ("
                      + "SELECT t1.* FROM "
                        + "(SELECT * FROM messages WHERE type != 3) t1 "
                        + "LEFT OUTER JOIN (SELECT * FROM messages WHERE type != 3) t2 ON ("
                          + "t1.ticket_id = t2.ticket_id "
                          + "AND "
                          + "t1.timestamp < t2.timestamp"
                        + ") "
                        + "WHERE t2._id IS NULL"
                    + ") last_messages ON (tickets._id = last_messages.ticket_id)"
                    + " LEFT OUTER JOIN (SELECT m.ticket_id, COUNT(*) AS unread_messages "
                    + "FROM messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) "
                    + "WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id) "
                    + "unread_messages ON (tickets._id = unread_messages.ticket_id) "
                  + "WHERE "
                  + "tickets._id = ?",
              new String[]{ Long.toString(ticketId) });

        break;

      case TICKETS_MESSAGES:
        long ticketId1 = HelpfishDataContract.getTicketIdFromUri(uri);
        db = dbHelper.getReadableDatabase();
        // The ORDER BY is written into the selection string because sortOrder is passed as null.
        // Messages come out oldest first, and equal timestamps are ordered by backend_id. The
        // caller's selection and sortOrder are ignored.
        cursor = db.query("messages",
            projection,
            /*selection*/
            "ticket_id" + " = ? "
            +"ORDER BY " + "timestamp" + " ASC, " + "backend_id" + " ASC",
            /*selectionArgs*/
            new String[]{ Long.toString(ticketId1) },
            null, null,
            /*sortOrder*/
            null);
        break;

      case TICKETS_MESSAGES_ID:
        long ticketId2 = HelpfishDataContract.getTicketIdFromUri(uri);
        long messageId = HelpfishDataContract.getMessageIdFromUri(uri);
        db = dbHelper.getReadableDatabase();
        cursor = db.query("messages",
            projection,
            /*selection*/
            "ticket_id" + " = ? AND "
                + "_id" + " = ?",
            /*selectionArgs*/
            new String[]{ Long.toString(ticketId2), Long.toString(messageId) },
            null, null,
            /*sortOrder*/
            null);
        break;
      case UNREAD_MESSAGES_NUMBER:
        db = dbHelper.getReadableDatabase();
        // Returns one row with one COUNT(*) column: every message newer than its ticket's
        // last_read whose type is not 1, over all tickets. For example, with last_read 100 and
        // messages at 90, 120 (type 1) and 150, only the one at 150 counts, so the total is 1. A
        // message whose ticket row is missing gets a null last_read, so the comparison fails and
        // it is not counted.
        cursor = db.rawQuery(
              "SELECT COUNT(*) FROM "
                  + "messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) "
                  + "WHERE (m.timestamp > t.last_read) AND (m.type != 1)",
                  null);
      break;

      case MESSAGES:
        db = dbHelper.getReadableDatabase();
        cursor = db.query("messages",
            projection,
            selection,
            selectionArgs,
            null, null, sortOrder);
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    // Cursors register for the URI and its descendants. So a cursor on "ticket" also re-queries
    // when a change is reported on "ticket/5/message".
    setNotificationUri(cursor, uri);
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    Uri insertedUri;
    long rowId;
    switch (uriMatcher.match(uri)) {
      case TICKETS:
        rowId = dbHelper.getWritableDatabase()
            .insertOrThrow("tickets",
                null,
                values);
        // insertOrThrow already throws on constraint errors. This check also rejects a row id that
        // is not positive, so a usable id always reaches the URI builders.
        if (rowId <= 0) {
          throw new SQLException("Failed to insert row into " + uri);
        }
        insertedUri = HelpfishDataContract.buildTicketUri(rowId);
        break;
      case TICKETS_MESSAGES:
        long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
        // The ticket id from the URI replaces any ticket_id already in values, which changes the
        // caller's ContentValues object.
        values.put("ticket_id", ticketId);
        rowId = dbHelper.getWritableDatabase()
            .insertOrThrow("messages",
                null,
                values);
        if (rowId <= 0) {
          throw new SQLException("Failed to insert row into " + uri);
        }
        insertedUri = HelpfishDataContract.buildTicketMessageUri(ticketId, rowId);
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    // Notifies on the request URI, such as "ticket/5/message", which also reaches cursors open on
    // its parent URIs.
    notifyChange(uri);
    return insertedUri;
  }

  @Override public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    int affectedRows;
    switch (uriMatcher.match(uri)) {
      case TICKETS_ID:
        long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
        // The caller's selection and selectionArgs are replaced. Only the row named by the URI
        // path is updated, and observers are notified only when that row existed.
        affectedRows =
            dbHelper.getWritableDatabase().update("tickets",
                values,
                selection = "_id" + " = ?",
                new String[]{ Long.toString(ticketId) });
        break;
      case TICKETS_MESSAGES_ID:
        long ticketId2 = HelpfishDataContract.getTicketIdFromUri(uri);
        long messageId = HelpfishDataContract.getMessageIdFromUri(uri);
        affectedRows =
            dbHelper.getWritableDatabase().update("messages",
                values,
                selection = "ticket_id" + " = ? AND "
                    + "_id" + " = ?",
                new String[]{ Long.toString(ticketId2), Long.toString(messageId) });
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    if (affectedRows > 0) {
      notifyChange(uri);
    }
    return affectedRows;
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    int affectedRows;
    switch (uriMatcher.match(uri)) {
      case TICKETS:
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The "1" where-clause deletes every ticket and still reports how many rows went, which a
        // null clause would not. The following delete clears all messages too, but only the ticket
        // count is returned.
        affectedRows =
            database.delete("tickets",
                "1", null);
        database.delete("messages",
            null, null);
        break;
      case TICKETS_ID:
        SQLiteDatabase database3 = dbHelper.getWritableDatabase();
        long ticketId = HelpfishDataContract.getTicketIdFromUri(uri);
        affectedRows =
            database3.delete("tickets",
                selection = "_id" + " = ?",
                new String[]{ Long.toString(ticketId) });
        // Removes the ticket's messages along with it. The returned count still covers only ticket
        // rows, 0 or 1.
        database3.delete("messages",
        selection = "ticket_id" + " = ?",
            new String[]{ Long.toString(ticketId) });
        break;
      case TICKETS_MESSAGES_ID:
        long ticketId2 = HelpfishDataContract.getTicketIdFromUri(uri);
        long messageId = HelpfishDataContract.getMessageIdFromUri(uri);

        // The message is deleted only if it belongs to the ticket in the path. A message id used
        // under another ticket deletes nothing and sends no notification.
        affectedRows =
            dbHelper.getWritableDatabase()
                .delete("messages",
                    selection = "ticket_id" + " = ? AND "
                        + "_id" + " = ?",
                    new String[] {
                        Long.toString(ticketId2), Long.toString(messageId)
                    });
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    if (affectedRows > 0) {
      notifyChange(uri);
    }
    return affectedRows;
  }

  /**
   * Notifies {@link Context#getContentResolver()} about data changed under {@code uri}.
   */
  private void notifyChange(Uri uri) {
    Context context = getContext();
    // getContext() can be null before the provider is attached, so the notification is skipped
    // rather than failing the write that has already been made.
    if (context == null) {
      return;
    }
    context.getContentResolver().notifyChange(uri, /*observer*/null);
  }

  /**
   * Sets {@link Cursor#setNotificationUri(ContentResolver, Uri)} with context's {@link
   * ContentResolver} to get notified about changes when using the cursor.
   */
  private void setNotificationUri(Cursor cursor, Uri uri) {
    Context context = getContext();
    // Same null-context guard as in notifyChange; without a context the cursor is returned without
    // change notifications.
    if (context == null) {
      return;
    }
    cursor.setNotificationUri(context.getContentResolver(), uri);
  }
}
