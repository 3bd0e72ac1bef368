/*
 * Defines the content URIs the data layer exposes under the build's provider authority, the
 * parsers that read ticket and message ids back out of those paths, and the SQL for the tickets
 * and messages tables. The URI builders nest: each starts from a shorter one and appends a
 * segment, so a message URI reads ticket/{ticketId}/message/{messageId}, and the id parsers depend
 * on that segment order. The ticket join query attaches two message subqueries to each ticket row,
 * so the column names in both entry types must stay in step.
 */
package ata.helpfish.data;

import android.net.Uri;
import android.provider.BaseColumns;

import ata.helpfish.BuildConfig;

public class HelpfishDataContract {

    static final String AUTHORITY = BuildConfig.PROVIDER_AUTHORITY;

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    static final String PATH_TICKET = "ticket";
    static final String PATH_MESSAGE = "message";
    static final String PATH_UNREAD_NUMBER = "unread_number";


    public static Uri buildTicketsUri() {
        return BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_TICKET)
                .build();
    }


    public static Uri buildTicketUri(long ticketId) {
        return buildTicketsUri().buildUpon()
                .appendPath(Long.toString(ticketId))
                .build();
    }


    public static Uri buildTicketMessagesUri(long ticketId) {
        return buildTicketUri(ticketId).buildUpon()
                .appendPath(PATH_MESSAGE)
                .build();
    }


    /**
     * Yields ticket/{ticketId}/message/{messageId}, which is the four-segment shape that
     * getMessageIdFromUri reads.
     */
    static Uri buildTicketMessageUri(long ticketId, long messageId) {
        return buildTicketMessagesUri(ticketId).buildUpon()
                .appendPath(Long.toString(messageId))
                .build();
    }


    static Uri buildMessagesUri() {
        return BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_MESSAGE)
                .build();
    }


    /**
     * Hangs off the top-level message path rather than a ticket, giving message/unread_number.
     */
    public static Uri buildUnreadMessagesNumberUri() {
        return buildMessagesUri().buildUpon()
                .appendPath(PATH_UNREAD_NUMBER)
                .build();
    }


    /**
     * Reads path segment 1, so ticket/42 and ticket/42/message/7 both give 42. A non-numeric
     * segment throws NumberFormatException, and a path with fewer than two segments throws
     * IndexOutOfBoundsException.
     */
    static long getTicketIdFromUri(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(1));
    }


    /**
     * Reads segment 3, so it only works on the form from buildTicketMessageUri:
     * ticket/42/message/7 gives 7.
     */
    static long getMessageIdFromUri(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }


    public interface TicketEntry extends BaseColumns {
        String TABLE_NAME = "tickets";

        String COLUMN_STATUS = "status";
        String COLUMN_LAST_READ = "last_read";
        /**
         * Not a table column: it exists only as the count alias produced by the per-ticket unread
         * subquery and read from the joined result.
         */
        String COLUMN_UNREAD_MESSAGES = "unread_messages";

        String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY, "
            + COLUMN_STATUS + " INTEGER NOT NULL, "
            + COLUMN_LAST_READ + " INTEGER NOT NULL);";

        String CONTENT_TYPE = "vnd.android.cursor.dir/ata.tuna.kaw.helpfish.dataticket";
        String CONTENT_TYPE_ITEM =
                "vnd.android.cursor.item/ata.tuna.kaw.helpfish.dataticket";

        String LOOK_UP = BaseColumns._ID + " = ?";

        String LAST_MESSAGE_PREFIX = "last_message_";
        /**
         * Returns every ticket column plus that ticket's unread count and latest message. The
         * message columns are renamed with LAST_MESSAGE_PREFIX so they don't collide with the
         * ticket's own _id and status. Both joins are outer, so a ticket with no matching messages
         * still appears, with nulls rather than zero in the unread count and last-message columns.
         */
        String QUERY_WITH_LAST_MESSAGE = "SELECT "
            + TABLE_NAME + ".*, "
            + "unread_messages." + COLUMN_UNREAD_MESSAGES + ", "
            + "last_messages." + _ID + " AS " + LAST_MESSAGE_PREFIX + _ID + ", "
            + "last_messages." + MessageEntry.COLUMN_BACKEND_ID + " AS "
                    + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_BACKEND_ID + ", "
            + "last_messages." + MessageEntry.COLUMN_TICKET_ID + " AS "
                    + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TICKET_ID + ", "
            + "last_messages." + MessageEntry.COLUMN_TIMESTAMP + " AS "
                    + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TIMESTAMP + ", "
            + "last_messages." + MessageEntry.COLUMN_STATUS + " AS "
                    + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_STATUS + ", "
            + "last_messages." + MessageEntry.COLUMN_TYPE + " AS "
                    + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TYPE + ", "
            + "last_messages." + MessageEntry.COLUMN_CONTENT + " AS "
                    + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_CONTENT
            + " FROM " + TABLE_NAME + " " + TABLE_NAME
            + " LEFT OUTER JOIN (" + MessageEntry.QUERY_LAST_MESSAGES_PER_TICKET + ") "
                    + "last_messages ON (" + TABLE_NAME + "." + _ID + " = "
                    + "last_messages." + MessageEntry.COLUMN_TICKET_ID + ")"
            + " LEFT OUTER JOIN (" + MessageEntry.QUERY_UNREAD_MESSAGES_NUMBER_PER_TICKET + ") "
                    + "unread_messages ON (" + TABLE_NAME + "." + _ID + " = "
                    + "unread_messages." + MessageEntry.COLUMN_TICKET_ID + ")";
        String QUERY_WITH_LAST_MESSAGE_ORDERED = QUERY_WITH_LAST_MESSAGE
            + "ORDER BY " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TIMESTAMP + " DESC";
        /**
         * Binds one argument, the ticket _id, which narrows the joined result to that single
         * ticket.
         */
        String QUERY_WITH_LAST_MESSAGE_BY_ID = QUERY_WITH_LAST_MESSAGE
            + " WHERE " + TABLE_NAME + "." + _ID + " = ?";
    }


    public interface MessageEntry extends BaseColumns {
        String TABLE_NAME = "messages";

        String COLUMN_BACKEND_ID = "backend_id";
        String COLUMN_TICKET_ID = "ticket_id";
        String COLUMN_TIMESTAMP = "timestamp";
        String COLUMN_STATUS = "status";
        String COLUMN_TYPE = "type";
        String COLUMN_CONTENT = "content";

        /**
         * backend_id is UNIQUE but nullable, and SQLite lets any number of rows hold NULL there,
         * so rows without a backend id don't clash. _id is assigned locally by AUTOINCREMENT.
         */
        String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_BACKEND_ID + " INTEGER UNIQUE, "
            + COLUMN_TICKET_ID + " INTEGER NOT NULL, "
            + COLUMN_TIMESTAMP + " INTEGER NOT NULL, "
            + COLUMN_STATUS + " INTEGER NOT NULL, "
            + COLUMN_TYPE + " INTEGER NOT NULL, "
            + COLUMN_CONTENT + " TEXT NOT NULL );";

        String CONTENT_TYPE = "vnd.android.cursor.dir/ata.tuna.kaw.helpfish.datamessage";
        String CONTENT_TYPE_ITEM =
                "vnd.android.cursor.item/ata.tuna.kaw.helpfish.datamessage";

        String QUERY_NON_SYSTEM = "SELECT * FROM " + TABLE_NAME
            + " WHERE " + COLUMN_TYPE + " != " + 3;
        /**
         * Ticket filter plus ordering, oldest first; messages with equal timestamps fall back to
         * backend_id order.
         */
        String QUERY_BY_TICKET_ORDERED = MessageEntry.LOOK_UP_BY_TICKET
            + " ORDER BY " + COLUMN_TIMESTAMP + " ASC, " + COLUMN_BACKEND_ID + " ASC";

        String LOOK_UP_BY_TICKET = COLUMN_TICKET_ID + " = ?";
        /**
         * Binds two arguments in order: the ticket id, then the message _id.
         */
        String LOOK_UP = LOOK_UP_BY_TICKET + " AND " + BaseColumns._ID + " = ?";

        /**
         * Counts messages across all tickets that are newer than their ticket's last_read and
         * whose type isn't 1. Although the join is outer, the comparison with t.last_read is never
         * true for a message with no ticket row, so such messages are not counted.
         */
        String QUERY_UNREAD_MESSAGES_NUMBER =
                "SELECT COUNT(*) FROM " + TABLE_NAME + " m LEFT OUTER JOIN "
                + TicketEntry.TABLE_NAME + " t ON (m." + COLUMN_TICKET_ID + " = t."
                + TicketEntry._ID + ") WHERE (m." + COLUMN_TIMESTAMP + " > t."
                + TicketEntry.COLUMN_LAST_READ + ") AND (m." + COLUMN_TYPE + " != "
                + 1 + ")";

        /**
         * Uses the same filter as above but groups it, yielding one ticket_id and unread_messages
         * row per ticket that has at least one unread message. Tickets with none get no row at
         * all.
         */
        String QUERY_UNREAD_MESSAGES_NUMBER_PER_TICKET =
                "SELECT m." + COLUMN_TICKET_ID + ", COUNT(*) AS "
                + TicketEntry.COLUMN_UNREAD_MESSAGES + " FROM " + TABLE_NAME
                + " m LEFT OUTER JOIN " + TicketEntry.TABLE_NAME + " t ON "
                + "(m." + COLUMN_TICKET_ID + " = t." + TicketEntry._ID + ") WHERE (m."
                + COLUMN_TIMESTAMP + " > t." + TicketEntry.COLUMN_LAST_READ + ") AND (m."
                + COLUMN_TYPE + " != " + 1 + ") GROUP BY "
                + COLUMN_TICKET_ID;

        /**
         * Keeps a message t1 whose type isn't 3 only when no other such message in the same ticket
         * has a later timestamp, so the t2 side of the anti-join stays null and only the latest
         * message per ticket is left. For example, timestamps 10, 20 and 30 in one ticket keep
         * only the row at 30.
         */
        String QUERY_LAST_MESSAGES_PER_TICKET = "SELECT t1.* FROM (" + QUERY_NON_SYSTEM + ""
                + ") t1 LEFT OUTER JOIN (" + QUERY_NON_SYSTEM + ") t2 ON (t1."
                + COLUMN_TICKET_ID + " = t2." + COLUMN_TICKET_ID + " AND "
                + "t1." + COLUMN_TIMESTAMP + " < t2." + COLUMN_TIMESTAMP
                + ") WHERE t2." + _ID + " IS NULL";
    }

}
