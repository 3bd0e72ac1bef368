/*
 * End-to-end tests of HelpfishService against GameServer, which runs in the same JVM: the tests
 * read and change GameServer.state directly. Helpfish is initialised with user 1, and tickets on
 * the server are stored under that key. Services that the code under test starts are not run on
 * their own. runStartedServices pulls each queued intent and runs it synchronously, then drains
 * the main looper. That looper drain is where Receiver results and listeners get called. The tests
 * then check the app's content provider and the unread count.
 */
package ata.helpfish;

import static ata.squid.kaw.StandInSession.open;
import ata.squid.kaw.StandInSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ata.helpfish.data.HelpfishDataContract;
import ata.helpfish.data.model.Ticket;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HelpfishServiceTest {
  @Before public void startServer() throws Exception {
    // Stopping before starting gives each test a fresh server even if an earlier test left one
    // running.
    GameServer.stop();
    GameServer.start();
  }

  @After public void stopServer() {
    // Screens opened during a test are closed before the server goes down.
    StandInSession.closeScreens();
    GameServer.stop();
  }

  @Test public void createdTicketIsStoredAndSupportReplyReachesListenerAsUnread() {
    Application app = init();
    List<Integer> unreadNumbers = new ArrayList<>();
    // Every unread count change is appended, so the last entry is the newest count.
    Helpfish.addOnNewMessagesNumberChangedListener(unreadNumbers::add);
    Ticket[] created = new Ticket[1];
    HelpfishService.createTicket(app, "My troops vanished",
        new HelpfishService.Receiver<Ticket>(new Handler(Looper.getMainLooper())) {
          @Override protected void onResult(Ticket ticket) {
            created[0] = ticket;
          }

          @Override protected void onFailed(String errorMessage) {
            fail("ticket not created");
          }
        });
    // Without this call the creation intent would just wait in the queue and created[0] would stay
    // null.
    runStartedServices(app);

    long id = created[0].id;
    // Key 1L is the user id passed to Helpfish.init; the server's first ticket for that user must
    // have the same id as the one returned.
    assertEquals(id, GameServer.state.tickets.get(1L).get(0).getAsJsonObject().get("id").getAsLong());
    try (Cursor cursor = app.getContentResolver()
        .query(HelpfishDataContract.buildTicketsUri(), null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("My troops vanished",
          cursor.getString(cursor.getColumnIndexOrThrow("last_message_content")));
    }

    // The server's threads also use GameServer.state, so the test locks it while adding a message.
    synchronized (GameServer.state) {
      GameServer.state.tickets.get(1L).get(0).getAsJsonObject().getAsJsonArray("messages")
          .add(message(2, System.currentTimeMillis(), 2, "We found them."));
    }
    // A non-full sync is enough to pull the new message from the server.
    HelpfishService.sync(app, false);
    runStartedServices(app);

    // After the sync, the one newly added message is counted as unread.
    assertEquals(Integer.valueOf(1), unreadNumbers.get(unreadNumbers.size() - 1));
    try (Cursor cursor = app.getContentResolver()
        .query(HelpfishDataContract.buildTicketMessagesUri(id), null, null, null, null)) {
      // The ticket now holds two messages: the one it was created with and the one added on the
      // server.
      assertEquals(2, cursor.getCount());
    }
  }

  @Test public void onlyFullSyncDropsTicketsTheBackendNoLongerHas() {
    Application app = init();
    // Ticket 5 exists only locally; the server never had it.
    ContentValues values = new ContentValues();
    values.put("_id", 5L);
    values.put("status", 0);
    values.put("last_read", 0L);
    app.getContentResolver().insert(HelpfishDataContract.buildTicketsUri(), values);

    // A non-full sync keeps local tickets that the server does not list.
    HelpfishService.sync(app, false);
    runStartedServices(app);
    assertTrue(hasTickets(app));

    // A full sync removes them.
    HelpfishService.sync(app, true);
    runStartedServices(app);
    assertFalse(hasTickets(app));
  }

  @Test public void openingATicketFromTheListMarksItRead() throws InterruptedException {
    Application app = init();
    ContentValues values = new ContentValues();
    values.put("_id", 41L);
    values.put("status", 0);
    values.put("last_read", 0L);
    // One ticket with last_read 0 and one message stamped 2000, so its message is newer than the
    // last read time and the unread count becomes 1.
    app.getContentResolver().insert(HelpfishDataContract.buildTicketsUri(), values);
    ContentValues message = new ContentValues();
    message.put("backend_id", 2L);
    message.put("timestamp", 2000L);
    message.put("status", 0);
    message.put("type", 2);
    message.put("content", "We found them.");
    app.getContentResolver().insert(HelpfishDataContract.buildTicketMessagesUri(41), message);
    assertEquals(1, unreadNumber(app));

    // Helpfish.open only sends an intent from a host activity; the started intent is then opened
    // as a HelpfishActivity.
    Helpfish.open(Robolectric.buildActivity(Activity.class).setup().get());
    HelpfishActivity activity = open(HelpfishActivity.class,
        shadowOf(app).getNextStartedActivity());
    ListView list = null;
    // The list fills in the background, so this polls up to 500 times, about 5 seconds at 10 ms
    // per idle, until a list with rows appears.
    for (int i = 0; i < 500 && (list == null || list.getCount() == 0); i++) {
      list = findListView(activity.getWindow().getDecorView());
      idle();
    }
    TextView row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
    assertEquals("We found them.", row.getText().toString());

    // Clicking the row opens the ticket; the loop then waits up to about 5 seconds for it to be
    // marked read.
    list.performItemClick(null, 0, list.getItemIdAtPosition(0));
    for (int i = 0; i < 500 && unreadNumber(app) > 0; i++) idle();
    assertEquals(0, unreadNumber(app));
  }

  private static int unreadNumber(Application app) {
    try (Cursor cursor = app.getContentResolver()
        .query(HelpfishDataContract.buildUnreadMessagesNumberUri(), null, null, null, null)) {
      // The unread number query is read as a single row with one integer column.
      cursor.moveToFirst();
      return cursor.getInt(0);
    }
  }

  /**
   * A depth-first search that returns the first ListView in the view tree, or null.
   */
  private static ListView findListView(View view) {
    if (view instanceof ListView) return (ListView) view;
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      ListView list = findListView(((ViewGroup) view).getChildAt(i));
      if (list != null) return list;
    }
    return null;
  }

  private static void idle() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    // The sleep gives background threads time to finish between looper drains.
    Thread.sleep(10);
  }

  private static Application init() {
    Application app = RuntimeEnvironment.getApplication();
    // The base url points at GameServer's port, and 1L is the user id under which the server keeps
    // tickets.
    Helpfish.init(app, "https://127.0.0.1:" + GameServer.PORT + "/helpfish/", "product", 1L, "session");
    return app;
  }

  private static boolean hasTickets(Application app) {
    try (Cursor cursor = app.getContentResolver()
        .query(HelpfishDataContract.buildTicketsUri(), null, null, null, null)) {
      return cursor.getCount() > 0;
    }
  }

  /** Hands each intent sent to HelpfishService to a service instance, then runs the main looper. */
  private static void runStartedServices(Application app) {
    Intent intent;
    // A service may start more services while it runs, so the loop keeps going until the queue is
    // empty.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Robolectric.buildService(HelpfishService.class, intent).create().get().onHandleIntent(intent);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static JsonObject message(long id, long timestamp, int type, String content) {
    JsonObject message = new JsonObject();
    message.addProperty("id", id);
    message.addProperty("timestamp", timestamp);
    message.addProperty("status", 0);
    message.addProperty("type", type);
    message.addProperty("content", content);
    return message;
  }
}
