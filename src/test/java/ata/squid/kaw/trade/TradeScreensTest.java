/*
 * Drives trading inside the private chat against GameServer with the session rule logging in
 * before each test. Each test opens the chat on a user id and name and waits for the trade button
 * or chat rows. It stands in for the keyboard and the amount chooser by calling TradingFragment's
 * handlers directly. The helpers read the chat's rows by asking its ListView adapter for fresh
 * views, and click buttons in the newest row that carries a given id. Other users' moves are sent
 * to the server with postAs.
 */
package ata.squid.kaw.trade;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.postAs;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.common.trade.ChooseItemAmountCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.social.PrivateChatActivity;
import ata.squid.kaw.StandInSession;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Trading in the private chat: Aldric proposes a trade to Brienne and cancels it, accepts Cedric's
 * counteroffer, and is warned when Brienne has no room for the amount he picks.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeScreensTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();
    /**
     * This is read when JUnit builds the test instance, before the session rule runs, and it is
     * used only for account store reads.
     */
    private final SquidApplication app = SquidApplication.sharedApplication;

    @Test
    public void proposesATradeAndCancelsIt() {
        PrivateChatActivity chat = openChat(2, "Brienne");
        View tradeButton = chat.findViewById(R.id.private_chat_trade_button);
        // The trade button stays disabled until the chat is ready.
        waitFor(tradeButton::isEnabled);
        tradeButton.performClick();
        // The tap adds the trading panel under the tag "TradingCommonFragment".
        TradingFragment trading = (TradingFragment) chat.getSupportFragmentManager().findFragmentByTag("TradingCommonFragment");
        // The button is awaited again after the tap before the panel is driven.
        waitFor(tradeButton::isEnabled);
        // The host shows no soft keyboard, whose height the item panel waits for: open it as the chat does then
        trading.onKeyboardReplacementOpened();
        // The available-items list shows the ten held of item 201 once the panel is open.
        waitFor(() -> shown(chat.findViewById(R.id.trade_items_available_for_trading)).contains("x10"));

        // The amount chooser answers the item tap with 3 of item 201
        trading.onActivityResult(2301, Activity.RESULT_OK, new Intent().putExtra("item_id", 201).putExtra("picked_amount", 3));
        assertTrue(shown(chat.findViewById(R.id.trade_items_picked_for_trading)).contains("x3"));
        chat.findViewById(R.id.trade_items_picked_for_trading_send_btn).performClick();
        // The proposal row and the waiting row both have to appear in the chat before it can be
        // cancelled.
        waitFor(() -> chatTexts(chat).contains("Wanna trade with me?") && chatTexts(chat).contains("Waiting for Brienne..."));

        // clickInChat clicks the last visible cancel button, which is in the proposal's row.
        clickInChat(chat, R.id.cancel);
        waitFor(() -> chatTexts(chat).contains("You canceled the trade."));
    }

    @Test
    public void acceptsACounteroffer() {
        PrivateChatActivity chat = openChat(3, "Cedric");
        waitFor(() -> chatTexts(chat).contains("Deal?"));
        // The counteroffer's yes button is the newest one in the chat.
        clickInChat(chat, R.id.yes);
        // Item 202 reaching 11 marks the accepted trade; item 201 falls from 10 to 8.
        waitFor(() -> app.accountStore.getInventory().getItem(202).getCount() == 11);
        assertEquals(8, app.accountStore.getInventory().getItem(201).getCount());
    }

    @Test
    public void refusesMoreThanOwnedAndWarnsWhenTheOtherPlayerHasNoRoom() {
        Intent intent = ChooseItemAmountCommonActivity.createIntent(2, "Brienne", 201, 10, 0, true);
        ChooseItemAmountActivity chooser = open(ChooseItemAmountActivity.class, intent);
        ((TextView) chooser.findViewById(R.id.select_amount)).setText("11");
        assertEquals("YOU ONLY OWN 10", ((TextView) chooser.findViewById(R.id.amount_info)).getText().toString());
        // The OK button stays disabled while the amount exceeds what is owned.
        assertTrue(!chooser.findViewById(R.id.choose_amount_ok).isEnabled());
        ((TextView) chooser.findViewById(R.id.select_amount)).setText("10");
        // Ten is allowed locally, so the server's room check is what answers.
        chooser.findViewById(R.id.choose_amount_ok).performClick();
        // Brienne holds 4 of the 10 she may hold
        waitFor(() -> dialogTexts().contains("Brienne can only hold 6 more of this item. Do you want to trade 6?"));
    }

    @Test
    public void elevenDigitsTypedAsTheAmountShowTheLimit() {
        Intent intent = ChooseItemAmountCommonActivity.createIntent(2, "Brienne", 201, 10, 0, true);
        ChooseItemAmountActivity chooser = open(ChooseItemAmountActivity.class, intent);
        ((TextView) chooser.findViewById(R.id.select_amount)).setText("99999999999");
        assertEquals("YOU ONLY OWN 10", ((TextView) chooser.findViewById(R.id.amount_info)).getText().toString());
        assertTrue(!chooser.findViewById(R.id.choose_amount_ok).isEnabled());
    }

    @Test
    public void aCounterofferAfterANewTradeClosedUnsentAnswersTheReceivedTrade() throws Exception {
        PrivateChatActivity chat = openChat(2, "Brienne");
        View tradeButton = chat.findViewById(R.id.private_chat_trade_button);
        waitFor(tradeButton::isEnabled);
        tradeButton.performClick();
        TradingFragment trading = (TradingFragment) chat.getSupportFragmentManager().findFragmentByTag("TradingCommonFragment");
        waitFor(tradeButton::isEnabled);
        trading.onKeyboardReplacementOpened();
        tradeButton.performClick(); // closes the panel unsent

        // Brienne offers one of item 201; the chat, turned, reads it from the server
        postAs("at-2", "game/trade/initialize", "receiver_id", "1", "items", "{\"201\":1}");
        // The fragment outlives recreate(); the test follows the new chat through
        // trading.getActivity(), waiting until it differs from the old one and shows the offer.
        chat.recreate();
        waitFor(() -> trading.getActivity() != chat && chatTexts((PrivateChatActivity) trading.getActivity()).contains("Wanna trade with me?"));
        PrivateChatActivity turned = (PrivateChatActivity) trading.getActivity();
        // Answering yes to the received trade, then picking 3 and sending, makes a counteroffer to
        // it rather than a new trade.
        clickInChat(turned, R.id.yes);
        trading.onKeyboardReplacementOpened();
        trading.onActivityResult(2301, Activity.RESULT_OK, new Intent().putExtra("item_id", 201).putExtra("picked_amount", 3));
        turned.findViewById(R.id.trade_items_picked_for_trading_send_btn).performClick();
        // The picked list empties once the send is done.
        waitFor(() -> shown(turned.findViewById(R.id.trade_items_picked_for_trading)).isEmpty());
        // The other side's view of the ongoing trade must report status 4.
        assertEquals(4, new JSONObject(postAs("at-2", "game/trade/ongoing", "other_user_id", "1")).getJSONObject("trade").getInt("status"));
    }

    /** The texts of all rows of a trade item list, bound from its adapter. */
    private static String shown(RecyclerView list) {
        // Every row the adapter binds is read, not only those on screen.
        StringBuilder text = new StringBuilder();
        for (View row : StandInSession.rows(list)) text.append(texts(row));
        return text.toString();
    }

    private static PrivateChatActivity openChat(int userId, String name) {
        Intent intent = PrivateChatCommonActivity.chat(userId, name, null, null);
        return open(PrivateChatActivity.class, intent);
    }

    /** The texts of the chat's rows, made by its adapter. */
    private static String chatTexts(PrivateChatActivity chat) {
        StringBuilder text = new StringBuilder();
        for (View row : rows(chat)) text.append(texts(row));
        return text.toString();
    }

    private static List<View> rows(PrivateChatActivity chat) {
        // The chat's rows come from its ListView adapter.
        ListView list = chat.findViewById(R.id.private_chat_list_view);
        List<View> rows = new ArrayList<>();
        // Each position gets a fresh view from getView with no recycled view, so the rows follow
        // the adapter's data whatever is laid out; with no adapter the list stays empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /** Clicks the last shown view with the id in the chat's rows. */
    private static void clickInChat(PrivateChatActivity chat, int id) {
        // When several rows carry the id, the later row wins, so the newest message's button is
        // the one clicked.
        View view = null;
        for (View row : rows(chat)) {
            View found = find(row, id);
            if (found != null) view = found;
        }
        // No visible match fails the test rather than clicking nothing.
        if (view == null) throw new AssertionError("no button shown");
        view.performClick();
    }

    private static View find(View root, int id) {
        // Only a visible view matches; the search goes depth first and returns the first hit in a
        // row.
        if (root.getId() == id && root.getVisibility() == View.VISIBLE) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }
}
