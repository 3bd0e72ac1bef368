/*
 * Runs the two Helpfish operations, a ticket sync and a ticket creation, as intents on
 * IntentService's single worker thread, so they never overlap. The static starters build the
 * intents, and onHandleIntent sends them to handleSync or handleCreateTicket. Both block on the
 * API's observables and write each ticket into the content provider through saveTicket. A sync
 * then reads the unread count back from the provider, stores it and posts it to the main thread.
 * Creation reports through a Receiver carried in the intent.
 */
package ata.helpfish;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import ata.helpfish.data.HelpfishDataContract;
import ata.helpfish.data.HelpfishDataContract.MessageEntry;
import ata.helpfish.data.HelpfishDataContract.TicketEntry;
import ata.helpfish.data.model.Ticket;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to the Helpfish backend off the main thread and keeps the content provider a copy of the
 * user's tickets and messages. After each sync the number of unread messages is stored and handed
 * to {@link Helpfish}'s listeners.
 */
public class HelpfishService extends IntentService {
  private static final String TAG = HelpfishService.class.getSimpleName();

  /**
   * These actions and extras are only built and read inside this class.
   */
  private static final String ACTION_SYNC = "ata.helpfish.action.SYNC";
  private static final String ACTION_CREATE_TICKET = "ata.helpfish.action.CREATE_TICKET";
  private static final String EXTRA_FULL_SYNC = "full_sync";
  private static final String EXTRA_MESSAGE = "message";
  private static final String EXTRA_RECEIVER = "receiver";
  private static final String EXTRA_RESULT = "result";
  private static final String EXTRA_ERROR_MESSAGE = "error_message";
  /**
   * Codes passed to ResultReceiver.send and read back in Receiver.onReceiveResult, where anything
   * but RESULT_SUCCESS counts as a failure.
   */
  private static final int RESULT_SUCCESS = 0;
  private static final int RESULT_FAILURE = 1;

  public HelpfishService() {
    super(TAG);
  }

  /**
   * Fetches the user's tickets into the content provider. A full sync first drops what is stored,
   * so tickets of a previous user or product do not stay.
   */
  public static void sync(Context context, boolean fullSync) {
    context.startService(new Intent(context, HelpfishService.class)
        .setAction(ACTION_SYNC)
        .putExtra(EXTRA_FULL_SYNC, fullSync));
  }

  /**
   * Opens a ticket with {@code message} as its first message; {@code receiver} gets the stored
   * ticket or the failure.
   */
  public static void createTicket(Context context, String message, Receiver<Ticket> receiver) {
    context.startService(new Intent(context, HelpfishService.class)
        .setAction(ACTION_CREATE_TICKET)
        .putExtra(EXTRA_MESSAGE, message)
        .putExtra(EXTRA_RECEIVER, receiver));
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    if (ACTION_SYNC.equals(intent.getAction())) {
      // A service restarted without Helpfish.init has no API to call.
      if (Helpfish.isInitialized()) handleSync(intent.getBooleanExtra(EXTRA_FULL_SYNC, false));
    } else if (ACTION_CREATE_TICKET.equals(intent.getAction())) {
      // Receiver extends ResultReceiver, which is Parcelable, so the receiver put in by
      // createTicket comes back here as one.
      handleCreateTicket(intent.getStringExtra(EXTRA_MESSAGE),
          (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER));
    }
  }

  private void handleSync(boolean fullSync) {
    ContentResolver resolver = getContentResolver();
    if (fullSync) {
      // This runs before the fetch, so if the fetch fails the stored tickets stay deleted until
      // the next sync.
      resolver.delete(HelpfishDataContract.buildTicketsUri(), null, null);
    }
    try {
      // toBlocking().single() blocks the worker thread for exactly one emission; an error, or no
      // emission or several, surfaces as a RuntimeException that is caught below.
      List<Ticket> tickets = Helpfish.getApi().getTickets().toBlocking().single();
      for (Ticket ticket : tickets) {
        saveTicket(resolver, ticket);
      }
    } catch (RuntimeException e) {
      // A failed fetch still goes on to the recount, so listeners always hear the count of what is
      // stored.
      Log.w(TAG, "Sync failed", e);
    }
    int unreadMessagesNumber = 0;
    try (Cursor cursor = resolver.query(HelpfishDataContract.buildUnreadMessagesNumberUri(),
        null, null, null, null)) {
      // The count is the first column of the first row; an empty cursor leaves it at 0.
      if (cursor.moveToFirst()) unreadMessagesNumber = cursor.getInt(0);
    }
    HelpfishSharedPreferences.updateNumberOfUnreadMessages(this, unreadMessagesNumber);
    final int number = unreadMessagesNumber;
    // Listeners update UI, so they are called on the main thread.
    new Handler(Looper.getMainLooper()).post(() -> Helpfish.notifyUnreadMessagesNumberChanged(number));
  }

  private void handleCreateTicket(String message, ResultReceiver receiver) {
    Bundle result = new Bundle();
    if (!Helpfish.isInitialized()) {
      // The bundle is empty, so the receiver gets a null error message.
      receiver.send(RESULT_FAILURE, result);
      return;
    }
    try {
      Ticket ticket = Helpfish.getApi().createTicket(message).toBlocking().single();
      saveTicket(getContentResolver(), ticket);
      // Ticket is Serializable, which lets it travel in the result bundle.
      result.putSerializable(EXTRA_RESULT, ticket);
      receiver.send(RESULT_SUCCESS, result);
    } catch (RuntimeException e) {
      Log.w(TAG, "Creating ticket failed", e);
      // No error message: the caller shows its default one.
      receiver.send(RESULT_FAILURE, result);
    }
  }

  /**
   * Stores the ticket's status and the messages that are not stored yet. A new ticket starts with
   * nothing read.
   */
  private static void saveTicket(ContentResolver resolver, Ticket ticket) {
    ContentValues values = new ContentValues();
    values.put(TicketEntry.COLUMN_STATUS, ticket.status);
    // Update first and insert only when no row matched, so an existing ticket keeps its last-read
    // mark. Example: a new ticket 7 updates 0 rows and is then inserted with _id 7 and last read
    // 0.
    if (resolver.update(HelpfishDataContract.buildTicketUri(ticket.id), values, null, null) == 0) {
      values.put(TicketEntry._ID, ticket.id);
      values.put(TicketEntry.COLUMN_LAST_READ, 0L);
      resolver.insert(HelpfishDataContract.buildTicketsUri(), values);
    }
    // Without a message list, only the status is stored.
    if (ticket.messages == null) return;
    Uri messagesUri = HelpfishDataContract.buildTicketMessagesUri(ticket.id);
    // These are the backend ids of messages already stored. Those messages are skipped, so a
    // changed status or content is not written again.
    Set<Long> storedMessages = new HashSet<>();
    try (Cursor cursor = resolver.query(messagesUri,
        new String[]{ MessageEntry.COLUMN_BACKEND_ID }, null, null, null)) {
      while (cursor.moveToNext()) storedMessages.add(cursor.getLong(0));
    }
    for (Ticket.Message message : ticket.messages) {
      if (storedMessages.contains(message.id)) continue;
      ContentValues messageValues = new ContentValues();
      messageValues.put(MessageEntry.COLUMN_BACKEND_ID, message.id);
      messageValues.put(MessageEntry.COLUMN_TIMESTAMP, message.timestamp);
      messageValues.put(MessageEntry.COLUMN_STATUS, message.status);
      messageValues.put(MessageEntry.COLUMN_TYPE, message.type);
      messageValues.put(MessageEntry.COLUMN_CONTENT, message.content);
      resolver.insert(messagesUri, messageValues);
    }
  }

  /**
   * Result of a {@link HelpfishService} call, delivered on the handler's thread.
   */
  public static abstract class Receiver<T> extends ResultReceiver {
    public Receiver(Handler handler) {
      super(handler);
    }

    /**
     * Whatever the service put under EXTRA_RESULT is handed over as T; for createTicket that is a
     * Ticket.
     */
    @SuppressWarnings("unchecked")
    @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
      if (resultCode == RESULT_SUCCESS) {
        onResult((T) resultData.getSerializable(EXTRA_RESULT));
      } else {
        // The service never puts EXTRA_ERROR_MESSAGE, so errorMessage is always null here.
        onFailed(resultData.getString(EXTRA_ERROR_MESSAGE));
      }
    }

    protected abstract void onResult(T result);

    protected abstract void onFailed(String errorMessage);
  }
}
