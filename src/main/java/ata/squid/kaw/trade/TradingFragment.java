/*
 * Drives the filter, sort and sort-direction controls of the private-chat trade panel, and
 * rebuilds its two item lists. initSortAndFilterButtons must run first, because it caches the
 * application and looks up the views that the click handlers and updateCollectionViews use. Each
 * tap advances a filter or sort index, or flips the direction, then calls updateCollectionViews.
 * That method filters and sorts tradeable inventory through ShowcaseUtil, then splits it into
 * still-available and already-picked quantities using count maps inherited from
 * TradingCommonFragment. Opening and closing the keyboard replacement swaps the chat and trade
 * panels and their send buttons.
 */
package ata.squid.kaw.trade;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.common.trade.TradingCommonFragment;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;
import ata.squid.kaw.profile.ShowcaseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TradingFragment extends TradingCommonFragment {

	/**
	 * Set in initSortAndFilterButtons; updateCollectionViews reads the inventory and tech tree
	 * through it, so it must not run before that method.
	 */
	private SquidApplication app;

	/**
	 * Direction passed to ShowcaseUtil.sortAndFilter; the sort-order button flips it and swaps the
	 * arrow icon to match.
	 */
	private boolean sortOrderIncreasing = true;
	/**
	 * Index into filters, not the filter code itself: at index 1 the code sent to sortAndFilter is
	 * 2. It wraps back to 0 after the last entry.
	 */
	private int currentFilterIndex = 0;
	/**
	 * Index into sorts; it cycles 0, 1, 2, 0 as the sort button is tapped.
	 */
	private int currentSortIndex = 0;

	private View chatPanel;
	private View tradePanel;
	private TextView privateChatFilterButton;
	private TextView privateChatSortButton;

	private TextView privateChatSortOrderButton;
	private ImageView sortOrderIcon;

	// Possible filter options -- order of filters in this array determines the order the filters will appear in on-screen
	@SuppressWarnings("unchecked")
	private ArrayList<Pair<Integer, String>> filters = new ArrayList<>(Arrays.asList(
		new Pair<>(0, "All"),
		new Pair<>(2, "Rewards"),
		new Pair<>(3, "Chests"),
		new Pair<>(4, "Charms"),
		new Pair<>(5, "Furnishings"),
		new Pair<>(6, "Starred")
	));

	// Possible sort options
	@SuppressWarnings("unchecked")
	private ArrayList<Pair<Integer, String>> sorts = new ArrayList<>(Arrays.asList(
		new Pair<>(0, "Recent"),
		new Pair<>(1, "Name"),
		new Pair<>(2, "Power")
	));

	/**
	 * Public no-argument constructor so Android can recreate the fragment from saved state.
	 */
	public TradingFragment() {}

	@Override
	public void initSortAndFilterButtons() {
		app = SquidApplication.sharedApplication;

		// Both panels are kept so the keyboard-replacement callbacks can swap which one is shown.
		chatPanel = activity.findViewById(R.id.private_chat_panel_ui);
		tradePanel = activity.findViewById(R.id.private_chat_trade_panel_ui);

		privateChatFilterButton = (TextView) activity.findViewById(R.id.private_chat_filter_button);
		privateChatFilterButton.setOnClickListener(v -> TradingFragment.this.filterTradeInventory());

		privateChatSortButton = (TextView) activity.findViewById(R.id.private_chat_sort_button);
		privateChatSortButton.setOnClickListener(v -> TradingFragment.this.sortTradeInventory());

		privateChatSortOrderButton = (TextView) activity.findViewById(R.id.private_chat_sort_order_button);
		privateChatSortOrderButton.setOnClickListener(v -> TradingFragment.this.sortTradeInventoryOrder());

		// Set Sort OrderIcon
		sortOrderIcon = activity.findImageViewById(R.id.sort_order_icon);
	}

	/**
	 * Cycles to the next filter, for example from index 5 (the last of six) back to 0, shows its
	 * label on the button and rebuilds the lists.
	 */
	private void filterTradeInventory() {
		currentFilterIndex = (currentFilterIndex + 1) % filters.size();
		String label = filters.get(currentFilterIndex).second;
		privateChatFilterButton.setText(label);
		updateCollectionViews();
	}

	/**
	 * Same cycling as filterTradeInventory, over the three sort entries.
	 */
	private void sortTradeInventory() {
		currentSortIndex = (currentSortIndex + 1) % sorts.size();
		String label = sorts.get(currentSortIndex).second;
		privateChatSortButton.setText(label);
		updateCollectionViews();
	}

	private void sortTradeInventoryOrder() {
		sortOrderIncreasing = !sortOrderIncreasing;
		// icon_sort marks increasing order, icon_sort_down decreasing.
		if (sortOrderIncreasing) {
			sortOrderIcon.setBackgroundResource(ata.squid.common.R.drawable.icon_sort);
		} else {
			sortOrderIcon.setBackgroundResource(ata.squid.common.R.drawable.icon_sort_down);
		}
		updateCollectionViews();
	}
	
	/**
	 * Rebuilds both adapters from the current inventory. The available list honours the filter and
	 * sort, while the picked list walks the unfiltered tradeable items, so picks stay visible
	 * whatever filter is active.
	 */
	private void updateCollectionViews() {
		// Copied into a new list before it is handed to sortAndFilter.
		ArrayList<PlayerItem> playerItems = new ArrayList<>(app.accountStore.getInventory().tradeableItems());
		List<Pair<Item, Integer>> collectionAdapterContent = new ArrayList<>();
		List<Pair<Item, Integer>> tradingAdapterContent = new ArrayList<>();


		// Translates the current indices into the codes ShowcaseUtil expects.
		int activeFilter = filters.get(currentFilterIndex).first;
		int activeSort = sorts.get(currentSortIndex).first;

		List<PlayerItem> filteredPlayerItems = ShowcaseUtil
				.sortAndFilter(app.techTree, playerItems, activeFilter, activeSort, sortOrderIncreasing, app.accountStore.getInventory().getPinnedItems());

		for (PlayerItem playerItem : filteredPlayerItems) {
			int itemId = playerItem.id;
			// Available quantity is total minus picked: with 5 owned and 2 picked the row shows 3,
			// and with all 5 picked the item is left out of the list.
			int totalQuantity = userItemsCount.get(itemId);
			int alreadyPicked = itemsPickedForTradingCounts.get(itemId, 0);
			if (alreadyPicked < totalQuantity) {
				collectionAdapterContent.add(new Pair<>(app.techTree.getItem(itemId), totalQuantity - alreadyPicked));
			}
		}

		for (PlayerItem playerItem : app.accountStore.getInventory().tradeableItems()) {
			int itemId = playerItem.id;
			int alreadyPicked = itemsPickedForTradingCounts.get(itemId, 0);
			if (alreadyPicked > 0) {
				tradingAdapterContent.add(new Pair<>(app.techTree.getItem(itemId), alreadyPicked));
			}
		}

		// If the activity looks like it's been destroyed while we were building the content, don't even bother.
		if (activity == null) {
			return;
		}

		itemsAvailableForTradingAdapter.setItems(collectionAdapterContent);
		itemsPickedForTradingAdapter.setItems(tradingAdapterContent);

		// The count is of distinct picked items, not of their summed quantities.
		itemsPickedForTradingLabel.setText(String.format("My trade items (%d/%d)", tradingAdapterContent.size(), 12));

		// The hint shows only while nothing is picked, and the send button is enabled only when
		// something is.
		selectItemsToTradeLabel.setVisibility(tradingAdapterContent.isEmpty() ? View.VISIBLE : View.GONE);
		itemsPickedForTradingSendButton.setEnabled(tradingAdapterContent.size() > 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setFilterAndSortOptions hands this fragment's filter and sort lists to the
		// base class.
		defaultSortOrderIncreasing = false;
		this.setFilterAndSortOptions(filters, sorts);
	}

	// When the virtual inventory is opened using the chat panel itself, the trade panel takes over the whole chat panel.
	@Override
	public void onKeyboardReplacementOpened() {
		super.onKeyboardReplacementOpened();
		// The trade panel replaces the chat panel and the trade send button replaces the chat send
		// button; onKeyboardReplacementClosed undoes both swaps.
		chatPanel.setVisibility(View.GONE);
		tradePanel.setVisibility(View.VISIBLE);
		this.activity.findViewById(R.id.private_chat_send_button).setVisibility(View.GONE);
		itemsPickedForTradingSendButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onKeyboardReplacementClosed() {
		super.onKeyboardReplacementClosed();
		chatPanel.setVisibility(View.VISIBLE);
		tradePanel.setVisibility(View.GONE);
		this.activity.findViewById(R.id.private_chat_send_button).setVisibility(View.VISIBLE);
		itemsPickedForTradingSendButton.setVisibility(View.GONE);
	}

	@Override
	protected int getKeyboardReplacementId() {
		// Container the base class treats as the keyboard replacement for this screen.
		return R.id.trade_items_available_for_trading_container;
	}
}
