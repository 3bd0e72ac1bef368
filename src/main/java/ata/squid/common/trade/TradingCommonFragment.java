/*
 * Runs the trading panel of a private chat: the player picks tradeable inventory items and amounts
 * and sends them to the other user as a new trade or a counteroffer, while the ongoing trade and
 * past trades are tracked for the chat history. onActivityLoggedIn must run first; it binds the
 * host activity's views and fetches the ongoing trade once. Picks go from a grid click to the
 * amount chooser, back through onActivityResult into static count arrays, and out through
 * updateCollectionViews to two ItemsAdapter instances. Every server answer about the ongoing trade
 * ends in updateOngoingTrade.
 */
package ata.squid.common.trade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.common.widget.CommonWarningDialog;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.TradeManager;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.social.PrivateMessage;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.trade.Trade;
import ata.squid.core.models.trade.TradeUpdate;
import ata.squid.core.models.trade.TradingData;
import ata.squid.core.models.trade.TradingWarning;
import ata.squid.core.stores.MediaStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class TradingCommonFragment extends Fragment {
    private static final String TAG = "TradingCommonFragment";

    /**
     * updateItems resets this to true each time the inventory is reloaded.
     */
    public boolean defaultSortOrderIncreasing = true;

    /**
     * Caps the number of distinct items in one offer, not their total amount: the grid click
     * handler compares it with the picked strip's row count, and the label shows it as the
     * denominator, e.g. "My trade items (3/12)".
     */
    protected static final int MAX_TRADE_ITEMS = 12;

    /**
     * Request code that routes the amount chooser's answer to onActivityResult.
     */
    private static final int PICK_AMOUNT_REQUEST = 2301;
    private static final int COLUMN_COUNT = 4;

    /**
     * Static, so the inventory list and both count arrays are shared by every instance of this
     * fragment and outlive it; updateItems replaces all three and onKeyboardReplacementClosed
     * empties them.
     */
    private static List<Item> items = new ArrayList<>();
    /**
     * Maps item id to the count the player owns, taken from the inventory at the last updateItems;
     * an absent id reads as 0.
     */
    protected static SparseIntArray userItemsCount = new SparseIntArray();
    /**
     * Maps item id to the amount chosen for the offer; updateItems seeds every inventory id with
     * 0, a strip click removes the key, and onActivityResult adds to it. The array itself is
     * passed to the initialize or makeCounteroffer request.
     */
    protected static SparseIntArray itemsPickedForTradingCounts = new SparseIntArray();

    private ArrayList<Pair<Integer, String>> filters;
    private ArrayList<Pair<Integer, String>> sorts;

    protected View itemsPickedForTradingSendButton;
    private ImageView tradingButton;

    protected ItemsAdapter itemsAvailableForTradingAdapter;
    protected ItemsAdapter itemsPickedForTradingAdapter;
    private View itemsPickedForTradingContainer;

    protected TextView itemsPickedForTradingLabel;
    protected View selectItemsToTradeLabel;

    /**
     * True while the item panel, the activity's keyboard replacement, is shown; it decides what
     * the trade button does and whether onActivityLoggedIn reopens the panel.
     */
    private boolean isOpen;
    /**
     * Chooses between initialize and makeCounteroffer when sending; saved in onSaveInstanceState
     * together with makingCounterOfferToTradeId.
     */
    private boolean startingNewTrade;
    /**
     * Id of the trade being answered, set in makeCounterOfferOrConcludeTrade when that trade's
     * status is 1.
     */
    private int makingCounterOfferToTradeId;
    private int otherUserId;
    private String otherUserName;
    /**
     * Last answer about the ongoing trade; null until the first fetch in onActivityLoggedIn
     * answers, and its trade is null when no trade is open, since updateOngoingTrade drops closed
     * trades from it.
     */
    private TradingData ongoingTradeData;

    // Keep past answers in a cache here.
    private SparseArray<TradeUpdate> tradeUpdates;
    /**
     * Trades keyed by trade id, filled by getTrade and updateOngoingTrade; an entry is replaced
     * when its status changes and evicted by getTradeUpdate when an update reports a newer status.
     */
    private SparseArray<Trade> trades;

    protected PrivateChatCommonActivity activity;

    /**
     * Ids with a request in flight; while an id is here the matching getter returns null without
     * sending a second request.
     */
    private Set<Integer> loadingTradeUpdates;
    private Set<Integer> loadingTrades;

    public TradingCommonFragment() {
        // Retained across activity recreation, so the caches and ongoingTradeData stay while the
        // views are bound again by the next onActivityLoggedIn.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caches and loading sets start empty for each fragment instance; only the two
        // trade-mode fields below come back from saved state.
        tradeUpdates = new SparseArray<>();
        trades = new SparseArray<>();
        loadingTradeUpdates = new HashSet<>();
        loadingTrades = new HashSet<>();

        if (savedInstanceState != null) {
            startingNewTrade = savedInstanceState.getBoolean("startingNewTrade");
            makingCounterOfferToTradeId = savedInstanceState.getInt("makingCounterOfferToTradeId");
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys that onCreate reads back; renaming one side alone loses the trade mode after
        // the state is restored.
        outState.putBoolean("startingNewTrade", startingNewTrade);
        outState.putInt("makingCounterOfferToTradeId", makingCounterOfferToTradeId);
    }

    public void onActivityLoggedIn() {
        // Casts the host, so this fragment must sit in a PrivateChatCommonActivity; every view
        // below is looked up in that activity's layout, not in a fragment view.
        activity = (PrivateChatCommonActivity) getActivity();
        otherUserId = activity.getOtherUserId();
        otherUserName = activity.getOtherUsername();
        initSortAndFilterButtons();

        tradingButton = (ImageView) activity.findViewById(R.id.private_chat_trade_button);
        tradingButton.setOnClickListener(v -> onTradeButtonClicked());

        itemsPickedForTradingContainer = activity.findViewById(R.id.trade_items_picked_for_trading_container);
        itemsPickedForTradingLabel = (TextView) itemsPickedForTradingContainer.findViewById(R.id.trade_items_picked_for_trading_label);
        selectItemsToTradeLabel = itemsPickedForTradingContainer.findViewById(R.id.select_items_to_trade_label);
        itemsPickedForTradingSendButton = activity.findViewById(R.id.trade_items_picked_for_trading_send_btn);
        itemsPickedForTradingSendButton.setOnClickListener(v -> onSendButtonClicked());

        RecyclerView itemsPickedForTradingView = (RecyclerView) activity.findViewById(R.id.trade_items_picked_for_trading);
        itemsPickedForTradingView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // Clicking a picked item drops its whole picked amount at once, returning that amount to
        // the available grid on the next render.
        itemsPickedForTradingAdapter = new ItemsAdapter(R.layout.trade_picked_item) {
            @Override protected void onItemClicked(int itemId) {
                int index = itemsPickedForTradingCounts.indexOfKey(itemId);
                itemsPickedForTradingCounts.removeAt(index);
                updateCollectionViews();
            }
        };
        itemsPickedForTradingView.setAdapter(itemsPickedForTradingAdapter);

        RecyclerView itemsAvailableForTradeView = (RecyclerView) activity.findViewById(R.id.trade_items_available_for_trading);
        itemsAvailableForTradeView.setLayoutManager(new GridLayoutManager(activity, COLUMN_COUNT));
        itemsAvailableForTradingAdapter = new ItemsAdapter(R.layout.trade_grid_item) {
            @Override protected void onItemClicked(int itemId) {
                // A click is ignored when 12 distinct items are already picked and this one is not
                // among them; an already picked item still opens the chooser so its amount can
                // change. The chooser gets the owned count and the amount picked so far.
                int pickedCount = itemsPickedForTradingCounts.get(itemId, 0);
                if(MAX_TRADE_ITEMS == itemsPickedForTradingAdapter.getItemCount() && pickedCount == 0) { return; }
                Intent intent = ChooseItemAmountCommonActivity.createIntent(otherUserId, otherUserName, itemId, userItemsCount.get(itemId), pickedCount, true);
                startActivityForResult(intent, PICK_AMOUNT_REQUEST);
            }
        };
        itemsAvailableForTradeView.setAdapter(itemsAvailableForTradingAdapter);

        // Tells the activity which view is its keyboard replacement, then renders the lists and
        // restores the panel's open or closed state, which isOpen keeps across recreation through
        // the retained instance.
        activity.setKeyboardReplacementId(getKeyboardReplacementId());
        updateCollectionViews();
        if (isOpen) {
            activity.showKeyboardReplacement();
        } else {
            activity.hideKeyboardReplacement();
        }

        // The ongoing trade is fetched only once per fragment instance; on later calls the held
        // data just sets the button icon. The button stays disabled during the fetch and is
        // enabled again on the result and in onComplete.
        if (ongoingTradeData == null) {
            tradingButton.setEnabled(false);
            TradeManager.instance().getOngoingTrade(otherUserId, Objects.requireNonNull(activity).new ProgressCallback<TradingData>(
					"Retrieving trading info...") {
                @Override protected void onResult(TradingData result) throws RemoteClient.FriendlyException {
                    tradingButton.setEnabled(true);
                    updateOngoingTrade(result);
                }

                @Override protected void onComplete() {
                    super.onComplete();
                    tradingButton.setEnabled(true);
                }
            });
        } else {
            tradingButton.setImageResource(ongoingTradeData.trade == null ? R.drawable.button_trade_start : R.drawable.button_trade);
        }
    }

    /**
     * Shows the picked strip and renders the lists with the current picks.
     */
    public void onKeyboardReplacementOpened() {
        itemsPickedForTradingContainer.setVisibility(View.VISIBLE);
        isOpen = true;
        updateCollectionViews();
    }

    /**
     * Closing the panel discards the loaded inventory and all picks, so the panel needs
     * updateItems again before it lists anything.
     */
    public void onKeyboardReplacementClosed() {
        itemsPickedForTradingContainer.setVisibility(View.GONE);
        isOpen = false;
        items.clear();
        userItemsCount.clear();
        itemsPickedForTradingCounts.clear();
    }

    // Call this to get an answer from our cache.
    // If we fetch from the server be sure to call requireActivityUIUpdate when the fetch completes.
    // (since the caller will instantly get a null).
    public TradeUpdate getTradeUpdate(final int tradeUpdateId) {
        // An id already loading returns null at once, so repeated calls send a single request.
        if (loadingTradeUpdates.contains(tradeUpdateId)) {
            return null;
        } else {
            TradeUpdate tradeUpdateAtPos = tradeUpdates.get(tradeUpdateId);
            // On a cache miss this returns null now and the answer is cached when it arrives.
            if (tradeUpdateAtPos == null) {
                loadingTradeUpdates.add(tradeUpdateId);
                TradeManager.instance().getTradeUpdate(tradeUpdateId, new RemoteClient.Callback<TradeUpdate>() {
                    @Override
                    public void onSuccess(TradeUpdate result) throws RemoteClient.FriendlyException {
                        loadingTradeUpdates.remove(tradeUpdateId);
                        tradeUpdates.put(tradeUpdateId, result);
                        Log.d(TAG, "trade update loaded=" + result);

                        // Once an update arrives its trade is checked: if the cached trade's
                        // status is lower than the update's newStatus, the stale trade is evicted
                        // and fetched again, and that fetch refreshes the UI; if the cached trade
                        // is current, the UI is refreshed here. E.g. cached status 1 with
                        // newStatus 4 triggers a refetch, equal statuses only a refresh. If the
                        // trade is not cached, getTrade starts its fetch and returns null, and
                        // that fetch does the refresh.
                        int tradeId = result.tradeId;
                        Trade trade = getTrade(tradeId);
                        if (trade != null && trade.status < result.newStatus) {
                            trades.remove(tradeId);
                            getTrade(tradeId);
                        } else if (trade != null) {
                            requireActivityUIUpdate();
                        }
                    }

                    // On failure the ID leaves loadingTradeUpdates, so a later call fetches again.
                    @Override
                    public void onFailure(RemoteClient.Failure error) {
                        loadingTradeUpdates.remove(tradeUpdateId);
                    }
                });
            }
            return tradeUpdateAtPos;
        }
    }

    // Gets a trade given a trade ID.
    // If we fetch from the server be sure to call requireActivityUIUpdate when the fetch completes.
    public Trade getTrade(final int tradeId) {
        if (loadingTrades.contains(tradeId)) {
            return null;
        } else {
            Trade trade = trades.get(tradeId);

            if (trade == null) {
                loadingTrades.add(tradeId);
                TradeManager.instance().getTrade(tradeId, new RemoteClient.Callback<TradingData>() {
                    @Override
                    public void onSuccess(TradingData result) throws RemoteClient.FriendlyException {
                        Log.d(TAG, "trade loaded=" + result.trade);
                        loadingTrades.remove(tradeId);
                        // An answer without a trade is neither cached nor applied, and the id can
                        // be requested again.
                        if (result.trade == null) { return; }
                        // A closed trade that is not the ongoing one is only cached for the
                        // history; an open trade, or the ongoing trade itself, goes through
                        // updateOngoingTrade, which caches it and makes its answer the ongoing
                        // data.
                        if (!result.trade.isOpen() && (ongoingTradeData == null || ongoingTradeData.trade == null || ongoingTradeData.trade.id != result.trade.id)) {
                            trades.put(tradeId, result.trade);
                            requireActivityUIUpdate();
                        } else {
                            updateOngoingTrade(result);
                        }
                    }

                    // On failure the ID leaves loadingTrades, so a later getTrade requests it again.
                    @Override
                    public void onFailure(RemoteClient.Failure error) {
                        loadingTrades.remove(tradeId);
                    }
                });
            }
            return trade;
        }
    }

    public void cancelTrade() {
        // Does nothing without an ongoing trade; the server's answer replaces the ongoing data,
        // and a closed trade in it resets the button to the start icon.
        if (ongoingTradeData == null || ongoingTradeData.trade == null) { return; }
        TradeManager.instance().cancelTrade(ongoingTradeData.trade.id, Objects.requireNonNull(activity).new ProgressCallback<TradingData>(
                "Canceling the trade...") {
            @Override protected void onResult(TradingData result) throws RemoteClient.FriendlyException {
                Log.d(TAG, "cancelTrade > result=" + result);
                updateOngoingTrade(result);
            }
        });
    }

    public void rejectTrade() {
        // Same flow as cancelTrade, with the reject request.
        if (ongoingTradeData == null || ongoingTradeData.trade == null) { return; }
        TradeManager.instance().rejectTrade(ongoingTradeData.trade.id, Objects.requireNonNull(activity).new ProgressCallback<TradingData>(
                "Rejecting the trade...") {
            @Override protected void onResult(TradingData result) throws RemoteClient.FriendlyException {
                Log.d(TAG, "rejectTrade > result=" + result);
                updateOngoingTrade(result);
            }
        });
    }

    public void makeCounterOfferOrConcludeTrade() {
        if (ongoingTradeData == null || ongoingTradeData.trade == null) { return; }
        // Status 1 opens the panel with a freshly loaded inventory and no picks, and the next send
        // goes to makeCounteroffer for this trade id; status 4 asks the server to conclude the
        // trade; any other status does nothing.
        if (ongoingTradeData.trade.status == 1) { // make counteroffer mode
            makingCounterOfferToTradeId = ongoingTradeData.trade.id;
            startingNewTrade = false;
            updateItems();
            activity.showKeyboardReplacement();
        } else if (ongoingTradeData.trade.status == 4) {
            TradeManager.instance().concludeTrade(ongoingTradeData.trade.id, Objects.requireNonNull(activity).new ProgressCallback<TradingData>(
                    "Completing the trade...") {
                @Override protected void onResult(TradingData result) throws RemoteClient.FriendlyException {
                    Log.d(TAG, "concludeTrade > result=" + result);
                    updateOngoingTrade(result);
                }
            });
        }
    }

    /**
     * Hook for subclasses naming the view the activity uses as its keyboard replacement; here it
     * is the available-items grid.
     */
    protected int getKeyboardReplacementId() {
        return R.id.trade_items_available_for_trading;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case PICK_AMOUNT_REQUEST:
                // A cancelled chooser leaves the picks unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    int itemId = ChooseItemAmountCommonActivity.getItemId(resultData);
                    int amount = ChooseItemAmountCommonActivity.getPickedAmount(resultData);
                    // Adds to any earlier pick of the same item: with 2 already picked and 3
                    // chosen the count becomes 5, and the grid then shows the owned count minus 5.
                    int existingPickedCount = itemsPickedForTradingCounts.get(itemId, 0);
                    itemsPickedForTradingCounts.put(itemId, existingPickedCount + amount);
                    updateCollectionViews();
                }
                break;
        }
    }

    public void initSortAndFilterButtons() {
    }

    /**
     * Rebuilds the three static collections from the player's tradeable inventory, each id seeded
     * with a picked count of 0, which discards any earlier picks. Items are looked up in the tech
     * tree by id and sorted in the reverse of Item's natural order.
     */
    private void updateItems() {
        SquidApplication app = SquidApplication.sharedApplication;
        Collection<PlayerItem> inventoryItems = app.accountStore.getInventory().tradeableItems();
        if (items != null || itemsPickedForTradingCounts == null) {
            itemsPickedForTradingCounts = new SparseIntArray();
        }

        items = new ArrayList<>();
        userItemsCount = new SparseIntArray();
        itemsPickedForTradingCounts = new SparseIntArray();
        for (PlayerItem item : inventoryItems) {
            int id = item.id;
            items.add(app.techTree.getItem(id));
            userItemsCount.put(id, item.getInventoryCount());
            itemsPickedForTradingCounts.put(id, 0);
        }

        defaultSortOrderIncreasing = true;
        Collections.sort(items, java.util.Collections.reverseOrder());
    }

    protected void setFilterAndSortOptions(ArrayList<Pair<Integer, String>> filters, ArrayList<Pair<Integer, String>> sorts) {
        this.filters = filters;
        this.sorts = sorts;
    }

    /**
     * The button has three roles: close the open panel; with no ongoing trade, ask the server
     * whether trading is allowed and start a new trade; otherwise scroll the chat to the last
     * trading message.
     */
    private void onTradeButtonClicked() {
        if (isOpen) {
            tradingButton.setImageResource(R.drawable.button_trade_start);
            activity.hideKeyboardReplacement();
        } else if (ongoingTradeData == null || ongoingTradeData.trade == null) {
            // The keyboard icon and the disabled state last until the check answers. An empty
            // warning starts a new trade with a freshly loaded inventory, a non-empty one is shown
            // as a dialog, and a null result only enables the button again.
            tradingButton.setImageResource(R.drawable.bt_keyboard);
            tradingButton.setEnabled(false);
            TradeManager.instance().isTradingAllowed(otherUserId, Objects.requireNonNull(activity).new ProgressCallback<TradingWarning>(
                    "Checking tradeability...") {
                @Override protected void onResult(TradingWarning result) throws RemoteClient.FriendlyException {
                    Log.d(TAG, "isTradingAllowed > result=" + result);
                    tradingButton.setEnabled(true);

                    if (result != null) {
                        if (result.isEmpty()) {
                            startingNewTrade = true;
                            updateItems();
                            activity.showKeyboardReplacement();
                        } else {
                            CommonWarningDialog.instance(result.title, result.message).show(activity.getSupportFragmentManager(), "trading_warning");
                        }
                    }
                }
            });
        } else {
            tradingButton.setImageResource(R.drawable.button_trade);
            activity.scrollToTheLastTradingMessage();
        }
    }

    /**
     * Renders only the available grid, keeping items whose name contains the text ignoring case
     * and that have some amount left; e.g. "sw" keeps an item named "Sword" owned 5 with 2 picked,
     * shown as x3. The picked strip and labels stay as they are, and an empty string matches every
     * name.
     */
    public void filter(String filter) {
        List<Pair<Item, Integer>> displayedItems = new ArrayList<>();

        for (Item item : items) {
            int id = item.id;
            int inventoryCount = userItemsCount.get(id);
            int pickedCount = itemsPickedForTradingCounts.get(id, 0);
            boolean filterMatch = item.name.toLowerCase().contains(filter.toLowerCase());
            if (pickedCount < inventoryCount && filterMatch) {
                displayedItems.add(new Pair<>(item, inventoryCount - pickedCount));
            }
        }

        itemsAvailableForTradingAdapter.setItems(displayedItems);
    };

    /**
     * An item can appear in both lists: owned 5 with 2 picked shows x3 in the grid and x2 in the
     * strip, while 5 of 5 picked shows only in the strip. The views are touched only when an
     * activity is attached.
     */
    private void updateCollectionViews() {
        List<Pair<Item, Integer>> tradeableItems = new ArrayList<>();
        List<Pair<Item, Integer>> pickedItems = new ArrayList<>();

        for (Item item : items) {
            int id = item.id;
            int inventoryCount = userItemsCount.get(id);
            int pickedCount = itemsPickedForTradingCounts.get(id, 0);
            if (pickedCount < inventoryCount) {
                tradeableItems.add(new Pair<>(item, inventoryCount - pickedCount));
            }

            if (pickedCount > 0) {
                pickedItems.add(new Pair<>(item, pickedCount));
            }
        }

        // null activity means we have been removed after query
        activity = (PrivateChatCommonActivity) getActivity();
        if (activity == null) {
            return;
        }

        itemsAvailableForTradingAdapter.setItems(tradeableItems);
        itemsPickedForTradingAdapter.setItems(pickedItems);

        // The label counts distinct items, e.g. "My trade items (2/12)"; the hint shows and the
        // send button is disabled while nothing is picked.
        itemsPickedForTradingLabel.setText(String.format("My trade items (%d/%d)", pickedItems.size(), MAX_TRADE_ITEMS));
        selectItemsToTradeLabel.setVisibility(pickedItems.isEmpty() ? View.VISIBLE : View.GONE);
        itemsPickedForTradingSendButton.setEnabled(pickedItems.size() > 0);
    }

    /**
     * Lays out the chat history only while the activity is resumed; an update arriving at another
     * time is not queued, so the history shows it only at its next lay-out.
     */
    private void requireActivityUIUpdate() {
        if (activity == null || !activity.isActivityResumed()) {
            return;
        }

        activity.layOutChatHistory();
    }

    private void onSendButtonClicked() {
        // Disabled at once so a second tap cannot send the offer twice while the request runs.
        itemsPickedForTradingSendButton.setEnabled(false);
        BaseActivity.ProgressCallback<TradingData> callback =
				Objects.requireNonNull(activity).new ProgressCallback<TradingData>("Starting a trade...") {
            @Override
            protected void onResult(TradingData result) throws RemoteClient.FriendlyException {
                Log.d(TAG, "onSendButtonClicked > result=" + result);
                startingNewTrade = false;
                updateOngoingTrade(result);
            }

            @Override
            protected void onComplete() {
                // When the request completes the picks are cleared, the lists rendered again and
                // the panel closed.
                super.onComplete();
                itemsPickedForTradingCounts.clear();
                updateCollectionViews();
                activity.hideKeyboardReplacement();
            }
        };

        // startingNewTrade is cleared once a send succeeds or a counteroffer starts, so the next
        // send without a new start becomes a counteroffer.
        if (startingNewTrade) {
            // Sends the whole count array, which after updateItems also holds 0 entries for items
            // that were not picked.
            TradeManager.instance().initialize(otherUserId, itemsPickedForTradingCounts, callback);
        } else {
            TradeManager.instance().makeCounteroffer(makingCounterOfferToTradeId, itemsPickedForTradingCounts, callback);
        }
    }

    private void updateOngoingTrade(TradingData result) {
        // Records whether the chat history must be laid out again: a trade new to the cache or
        // with a changed status, or new messages.
        boolean changedMessages = false;
        Trade trade = result.trade;

        if (trade != null) {
            // A closed trade is no longer ongoing, but is still cached below.
            if (!trade.isOpen()) {
                // Refreshes post-trade player items for the closed trade; clearing result.trade
                // stores the answer as ongoing data with no trade, so the button shows the start
                // icon.
                TradeManager.instance().updatePostTradePlayerItems(trade.id);
                result.trade = null;
            }

            // The local trade still refers to the closed trade, so it is cached even after
            // result.trade was cleared.
            Trade history = trades.get(trade.id); // can be null
            if (history == null || history.status != trade.status) {
                trades.put(trade.id, trade);
                changedMessages = true;
            }
        } else if (ongoingTradeData != null && ongoingTradeData.trade != null) {
            TradeManager.instance().updatePostTradePlayerItems(ongoingTradeData.trade.id);
        }

        // null activity means we have been removed after query
        if (result.message != null && activity != null && activity.isActivityResumed()) {
            // Each message is appended to the activity's history; none are added while the
            // activity is not resumed.
            for (final PrivateMessage m : result.message) {
                activity.getHistory().addMessage(m, true);
            }
            changedMessages = true;
        }
        if (changedMessages) {
            requireActivityUIUpdate();
        }

        // Stored last, so the checks above still see the previous ongoing trade.
        ongoingTradeData = result;
        tradingButton.setImageResource(result.trade == null ? R.drawable.button_trade_start : R.drawable.button_trade);
    }

    /**
     * Shows pairs of an item and a count as an image with "xN"; the two instances differ only in
     * row layout and in their onItemClicked override. setItems replaces the list and redraws every
     * row.
     */
    public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> {
        MediaStore mediaStore;

        List<Pair<Item, Integer>> items;
        final int itemLayoutId;

        protected ItemsAdapter(int itemLayoutId) {
            this.mediaStore = SquidApplication.sharedApplication.mediaStore;
            this.itemLayoutId = itemLayoutId;
        }

        public void setItems(List<Pair<Item, Integer>> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override public ItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
            return new ItemsAdapter.ViewHolder(view);
        }

        @Override public void onBindViewHolder(final ItemsAdapter.ViewHolder vh, int position) {
            Pair<Item, Integer> pair = getItem(position);
            mediaStore.fetchItemImage(pair.first.getImageId(), true, vh.imageView);
            vh.labelText.setText("x" + pair.second);
            // The level line shows only for items with a baseId; INVISIBLE keeps its space in the
            // row layout.
            if (pair.first.baseId != null) {
                vh.levelText.setText("Level " + pair.first.level);
                vh.levelText.setVisibility(View.VISIBLE);
            } else {
                vh.levelText.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Zero until setItems is first called.
         */
        @Override public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        Pair<Item, Integer> getItem(int position) {
            return items.get(position);
        }

        /**
         * Empty by default; each instance made in onActivityLoggedIn overrides it with its own
         * pick logic.
         */
        protected void onItemClicked(int itemId) {
        }

        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnLongClickListener {

            final ImageView imageView;
            final TextView labelText;
            final TextView levelText;

            public ViewHolder(View itemView) {
                super(itemView);
                this.imageView = (ImageView) itemView.findViewById(R.id.icon);
                this.labelText = (TextView) itemView.findViewById(R.id.label);
                this.levelText = (TextView) itemView.findViewById(R.id.label2);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override public void onClick(View v) {
                // getAdapterPosition can be NO_POSITION during a data change, so such a click is
                // ignored.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) { return; }
                Item item = getItem(position).first;
                Log.d(TAG, "on item clicked: " + item);
                onItemClicked(item.id);
            }

            /**
             * A long press opens the item details and consumes the event, also at NO_POSITION, so
             * no click follows it.
             */
            @Override public boolean onLongClick(View v) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) { return true; }
                Item item = getItem(position).first;
                ItemDetailsCommonDialog.showItemDetails(item.id, false, false, activity.getSupportFragmentManager());
                return true;
            }
        }
    }
}
