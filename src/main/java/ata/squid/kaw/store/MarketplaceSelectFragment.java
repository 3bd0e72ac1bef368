/*
 * A dialog that shows one tech-tree item and lets the player pick a quantity to buy, convert or
 * sell. The newInstance factories store the item ID, plus an optional gold cost, source item and
 * flavour text, as fragment arguments. onViewCreated caches the views, then onStart reads the
 * arguments, chooses a purchase type and unit cost, fills the views and wires the spinner and
 * buttons. Buy, convert and sell requests go to the shared purchase manager. Each success callback
 * tells the listener if one is present, then refreshes the held count and the sell button's
 * enabled state.
 */
package ata.squid.kaw.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Conversion;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import java.util.Map;

import org.json.JSONObject;

public class MarketplaceSelectFragment extends BaseDialogFragment {

    /**
     * Argument keys shared by the newInstance factories (writers) and onStart (reader).
     */
    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_COST = "cost";
    public static final String ARG_CONVERT_FROM = "convert_from";
    public static final String ARG_FLAVOUR_TEXT = "flavour_text";
    public static final int RESULT_BOUGHT = 1;
    public static final int RESULT_SOLD = 2;

    /**
     * Quantities offered in the spinner; the total and every purchase request parse the chosen
     * entry as an integer.
     */
    private static final String[] options = new String[] {"1", "5", "10", "20", "30", "40", "50", "100", "250", "500"};

    /**
     * Null when the framework rebuilds the fragment through the public constructor, which is why
     * every callback checks it before use.
     */
    MarketplaceSelectListener listener;
    /**
     * Price of one unit, set in onStart: gold for GOLD, points for POINTS, or the count of the
     * input item consumed for CONVERT.
     */
    long unitCost;
    /**
     * Key of the chosen entry in the item's conversionMap, passed to the convert request; stays 0
     * unless a conversion is chosen.
     */
    int conversionID = 0;
    /**
     * Item ID consumed by the chosen conversion, used for the resource images, the held count and
     * the resource name.
     */
    int conversionInput = 0;

    Spinner spinner;
    TextView inventory;
    View flavourBar;
    TextView flavourTextView;
    View totalContainer;
    TextView total;
    View ownerLayout;
    View statsContainer;
    TextView description;
    TextView name;
    TextView attack;
    TextView defense;
    TextView spyAttack;
    TextView spyDefense;
    TextView costTextView;
    ImageView resourceImage;
    ImageView costImage;
    ImageView totalImage;
    TextView resourceCount;
    TextView resourceName;
    ImageButton sellButton;
    ImageButton buyButton;
    ImageView avatar;
    TextView timeLeft;

    /**
     * Stays null when onStart finds no gold, points or single-input conversion price, which makes
     * onStart show a toast and dismiss the dialog.
     */
    PurchaseType purchaseType = null;

    /**
     * The no-argument constructor is public, so the framework can recreate this fragment by
     * reflection. Such an instance has a null listener; newInstance supplies the listener.
     */
    public MarketplaceSelectFragment() {}

    /**
     * Looks up every view once; onStart runs after this and relies on these fields being set. The
     * time-left label is always hidden in this dialog.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spinner = (Spinner) view.findViewById(R.id.marketplace_select_spinner);
        inventory = (TextView) view.findViewById(R.id.marketplace_select_inventory);
        flavourBar = view.findViewById(R.id.marketplace_select_flavour_bar);
        flavourTextView = (TextView) view.findViewById(R.id.marketplace_select_flavour_text);
        totalContainer = view.findViewById(R.id.marketplace_select_total_container);
        total = (TextView) view.findViewById(R.id.marketplace_select_total);
        ownerLayout = view.findViewById(R.id.marketplace_select_owner_layout);
        statsContainer = view.findViewById(R.id.marketplace_select_stats_container);
        description = (TextView) view.findViewById(R.id.marketplace_select_description);
        name = (TextView) view.findViewById(R.id.marketplace_select_name);
        attack = (TextView) view.findViewById(R.id.marketplace_select_attack);
        defense = (TextView) view.findViewById(R.id.marketplace_select_defense);
        spyAttack = (TextView) view.findViewById(R.id.marketplace_select_spy_attack);
        spyDefense = (TextView) view.findViewById(R.id.marketplace_select_spy_defense);
        costTextView = (TextView) view.findViewById(R.id.marketplace_select_cost);
        resourceImage = (ImageView) view.findViewById(R.id.marketplace_select_resource_image);
        costImage = (ImageView) view.findViewById(R.id.marketplace_select_cost_image);
        totalImage = (ImageView) view.findViewById(R.id.marketplace_select_total_image);
        resourceCount = (TextView) view.findViewById(R.id.marketplace_select_resource_count);
        resourceName = (TextView) view.findViewById(R.id.marketplace_select_resource_name);
        sellButton = (ImageButton) view.findViewById(R.id.marketplace_select_sell);
        buyButton = (ImageButton) view.findViewById(R.id.marketplace_select_buy);
        avatar = (ImageView) view.findViewById(R.id.marketplace_select_avatar);
        timeLeft = (TextView) view.findViewById(R.id.marketplace_select_time_left);

        timeLeft.setVisibility(View.GONE);
    }

    /**
     * Callbacks to the host screen; onItemSold receives the Long returned by the sell request.
     */
    public static interface MarketplaceSelectListener {
        void onItemSold(long gold);
        void onItemBought();
        void onBundleBought(int itemID);
    }

    /**
     * Passes cost 0, so no cost argument is stored and onStart uses the item's own cost.
     */
    public static MarketplaceSelectFragment newInstance(MarketplaceSelectListener listener, int itemID) {
        return newInstance(listener, itemID, 0);
    }

    public static MarketplaceSelectFragment newInstance(MarketplaceSelectListener listener, int itemID, long cost) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemID);

        // A zero cost is left out of the arguments so that getLong's default, the item's cost,
        // applies; a caller therefore cannot set a price of zero this way.
        if (cost != 0) {
            args.putLong(ARG_COST, cost);
        }

        MarketplaceSelectFragment fragment = new MarketplaceSelectFragment(listener);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores no cost, so onStart falls back to the item's cost unless the item only has a points
     * price or a conversion.
     */
    public static MarketplaceSelectFragment newInstance(MarketplaceSelectListener listener, int itemID, String flavourText) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemID);
        args.putString(ARG_FLAVOUR_TEXT, flavourText);

        MarketplaceSelectFragment fragment = new MarketplaceSelectFragment(listener);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the source item ID; onStart then looks for a conversion whose only input is that
     * item, ahead of any gold or points price.
     */
    public static MarketplaceSelectFragment newInstance(MarketplaceSelectListener listener, int itemID, int convertFrom, String flavourText) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemID);
        args.putString(ARG_FLAVOUR_TEXT, flavourText);
        args.putInt(ARG_CONVERT_FROM, convertFrom);

        MarketplaceSelectFragment fragment = new MarketplaceSelectFragment(listener);
        fragment.setArguments(args);
        return fragment;
    }

    public enum PurchaseType {
        GOLD,
        POINTS,
        CONVERT,
    }

    /**
     * Used by the factories; the listener lives only in this field, not in the arguments, so it
     * does not survive recreation.
     */
    protected MarketplaceSelectFragment(MarketplaceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog without a title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.marketplace_select, container, false);
    }

    /**
     * Serves the fixed quantity list. Since getDropDownView is not overridden, BaseAdapter falls
     * back to getView for both the closed spinner and the dropdown rows.
     */
    private class MarketplaceSelectAdapter extends BaseAdapter implements SpinnerAdapter {
        LayoutInflater mInflater;

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public String getItem(int position) {
            return options[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is created on first use because the adapter is built without a context.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(getActivity());
            }
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.marketplace_select_dropdown_item, parent, false);
            }

            // The row at the spinner's current selection gets the selected indicator; every other
            // row gets the plain one.
            if (spinner.getSelectedItemPosition() == position) {
                ((ImageView) convertView.findViewById(R.id.marketplace_select_item_icon)).setImageResource(R.drawable.spinner_dropdown_indicator_selected);
            } else {
                ((ImageView) convertView.findViewById(R.id.marketplace_select_item_icon)).setImageResource(R.drawable.spinner_dropdown_indicator);
            }
            ((TextView) convertView.findViewById(R.id.marketplace_select_item_count)).setText(getItem(position));

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return options.length == 0;
        }
    }

    /**
     * Runs on every start, so the purchase type, texts and listeners are worked out again each
     * time the dialog becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        final Item i = core.techTree.getItem(getArguments().getInt(ARG_ITEM_ID));

        // The cost argument wins when present; otherwise the item's own cost is used, which may be
        // 0.
        long cost = getArguments().getLong(ARG_COST, i.cost);
        // -1 means no conversion source was requested.
        int convertFrom = getArguments().getInt(ARG_CONVERT_FROM, -1);
        String flavourText = getArguments().getString(ARG_FLAVOUR_TEXT);

        if (flavourText == null) {
            flavourBar.setVisibility(View.GONE);
        } else {
            flavourTextView.setText(flavourText);
            flavourBar.setVisibility(View.VISIBLE);
        }

        // Determine how it's being purchased. Favor gold over points.
        if (convertFrom != -1) {
            // Only conversions whose sole input is the requested item qualify. If several qualify,
            // the last one in map iteration order wins; if none do, purchaseType stays null.
            for (Map.Entry<Integer, Conversion> entry : i.conversionMap.entrySet()) {
                Conversion c = entry.getValue();
                if (c.getItems().size() == 1 && c.getItems().containsKey(convertFrom)) {
                    unitCost = c.getItems().get(convertFrom);
                    conversionID = entry.getKey();
                    conversionInput = convertFrom;
                    purchaseType = PurchaseType.CONVERT;
                }
            }
        } else if (cost > 0) {
            purchaseType = PurchaseType.GOLD;
            unitCost = cost;
        } else if (i.pointsCost > 0) {
            purchaseType = PurchaseType.POINTS;
            unitCost = i.pointsCost;
        } else {
            // With no gold or points price, any conversion that has exactly one input item is
            // used. For example, a conversion taking 3 of item 42 gives unitCost 3 and
            // conversionInput 42. The last match in iteration order wins.
            for (Map.Entry<Integer, Conversion> entry : i.conversionMap.entrySet()) {
                Conversion c = entry.getValue();
                if (c.getItems().size() == 1) {
                    unitCost = c.getItems().values().asList().get(0);
                    conversionInput = c.getItems().keySet().asList().get(0);
                    conversionID = entry.getKey();
                    purchaseType = PurchaseType.CONVERT;
                }
            }
        }

        // No usable price was found, so the player is told the item cannot be bought and the
        // dialog is closed.
        if (purchaseType == null) {
            ActivityUtils.makeToast(getActivity(), R.string.store_cannon_buy, Toast.LENGTH_SHORT)
                    .show();
            dismiss();
        }

        // Shows how many of this item the player holds, or "0" when the inventory has no entry for
        // it.
        if (core.accountStore.getInventory().hasItem(i.id)) {
            inventory.setText(TunaUtility.formatDecimal(core.accountStore.getInventory().getItem(i.id).getCount()));
        } else {
            inventory.setText("0");
        }

        spinner.setAdapter(new MarketplaceSelectAdapter());
        // The total is unitCost times the chosen quantity, computed as a long; for example,
        // unitCost 250 with "20" selected shows 5000.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                totalContainer.setVisibility(View.VISIBLE);
                total.setText(TunaUtility
                        .formatDecimal(unitCost * Integer.parseInt(options[position])));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                totalContainer.setVisibility(View.GONE);
            }

        });

        // The owner section is hidden in this dialog.
        ownerLayout.setVisibility(View.GONE);

        // The stats block is hidden only when all four stats are zero; the stat texts below are
        // filled in either way.
        if (i.attack == 0.0 && i.defense == 0.0 && i.spyAttack == 0.0 && i.spyDefense == 0.0) {
            statsContainer.setVisibility(View.GONE);
        }

        description.setText(i.description);
        name.setText(i.name);
        attack.setText(TunaUtility.formatFloatDecimal((i.attack)));
        defense.setText(TunaUtility.formatFloatDecimal((i.defense)));
        spyAttack.setText(TunaUtility.formatFloatDecimal((i.spyAttack)));
        spyDefense.setText(TunaUtility.formatFloatDecimal((i.spyDefense)));

        costTextView.setText(TunaUtility.formatDecimal(unitCost));

        // Icons, balance and label follow the purchase type: points use the nobility image and the
        // point balance, conversion uses the input item's image and held count, and gold uses the
        // bank balance.
        if (purchaseType == PurchaseType.POINTS) {
            resourceImage.setImageResource(ata.squid.common.R.drawable.nobility);
            costImage.setImageResource(ata.squid.common.R.drawable.nobility);
            totalImage.setImageResource(ata.squid.common.R.drawable.nobility);
            resourceCount.setText(TunaUtility.formatDecimal(core.accountStore.getBankAccount().getPoints()));
            resourceName.setText(R.string.marketplace_select_points);
        } else if (purchaseType == PurchaseType.CONVERT) {
            core.mediaStore.fetchItemImage(conversionInput, false, resourceImage);
            core.mediaStore.fetchItemImage(conversionInput, false, costImage);
            core.mediaStore.fetchItemImage(conversionInput, false, totalImage);

            PlayerItem item = core.accountStore.getInventory().getItem(conversionInput);
            // A missing inventory entry means none are held, shown as 0.
            int count = item == null ? 0 : item.getCount();
            resourceCount.setText(TunaUtility.formatDecimal(count));

            Item converstionDisplayItem = core.techTree.getItem(conversionInput);
            // The resource label is the input item's name taken from the tech tree, followed by a
            // colon.
            resourceName.setText(converstionDisplayItem.name + ": ");
        } else {
            resourceCount.setText(TunaUtility.formatDecimal(core.accountStore.getBankAccount().getBalance()));
            resourceName.setText(R.string.marketplace_select_gold);
        }

        core.mediaStore.fetchItemImage(i.id, false, avatar);

        // Selling is offered only for gold-priced items, and never for the item whose ID matches
        // the inferno_item_id string resource.
        if (purchaseType != PurchaseType.GOLD || i.id == Integer.valueOf(getString(R.string.inferno_item_id))) {
            sellButton.setVisibility(View.GONE);
        }

        // Sells the chosen quantity of this item. On success the listener gets the returned value,
        // then the held count and the sell button state are refreshed from the updated inventory.
        sellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //sell the item here
                core.purchaseManager.sellItem(i.id, Integer.valueOf(spinner.getSelectedItem().toString()), getBaseActivity().new ProgressCallback<Long>(getString(R.string.store_selling_item)) {
                    @Override
                    protected void onResult(Long points) throws RemoteClient.FriendlyException {
                        if(listener != null){
                            listener.onItemSold(points);
                        }
                        // update the inventory
                        if (core.accountStore.getInventory().hasItem(i.id)) {
                            inventory.setText(TunaUtility.formatDecimal(core.accountStore.getInventory().getItem(i.id).getCount()));
                        } else {
                            inventory.setText("0");
                        }
                        // update enabled state
                        PlayerItem item = core.accountStore.getInventory().getItem(i.id);
                        // Re-applies the same enable rule as the initial setup below, since the
                        // sale may have used up the last unit.
                        sellButton.setEnabled(item != null && i != null && item.getCount() > 0 && !i.hasMarketplaceConversion());
                    }
                });
            }
        });

        // Selling is enabled only while at least one unit is held and the item has no marketplace
        // conversion.
        PlayerItem item = core.accountStore.getInventory().getItem(i.id);
        sellButton.setEnabled(
                item != null &&
                        i != null &&
                        item.getCount() > 0 &&
                        !i.hasMarketplaceConversion()
        );

        // Sends the request that matches purchaseType. Gold and points both go through buyItem,
        // while conversion goes through convert with the stored conversion key. Each success path
        // notifies the listener and refreshes the count and sell state.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //buy the item here
                switch (purchaseType) {
                    case GOLD:
                    case POINTS:
                        // The quantity comes from the spinner's selected string, for example "50"
                        // becomes 50.
                        core.purchaseManager.buyItem(i.id, Integer.valueOf(spinner.getSelectedItem().toString()), getBaseActivity().new ProgressCallbackPointsStoreFailure<JSONObject>(getString(R.string.store_buying_item)) {
                            @Override
                            protected void onResult(JSONObject json) {
                                if (listener != null) {
                                    listener.onItemBought();
                                }
                                // update the inventory
                                if (core.accountStore.getInventory().hasItem(i.id)) {
                                    inventory.setText(TunaUtility.formatDecimal(core.accountStore.getInventory().getItem(i.id).getCount()));
                                } else {
                                    inventory.setText("0");
                                }
                                // update enabled state
                                PlayerItem item = core.accountStore.getInventory().getItem(i.id);
                                // Buying can make the sell button usable when the player held none
                                // before.
                                sellButton.setEnabled(item != null && i != null && item.getCount() > 0 && !i.hasMarketplaceConversion());
                            }
                        });
                        break;
                    case CONVERT:
                        // Passes the target item, the chosen conversion key and the quantity; the
                        // items consumed are worked out from the conversion, not from unitCost.
                        core.purchaseManager.convert(i.id, conversionID, Integer.valueOf(spinner.getSelectedItem().toString()), getBaseActivity().new ProgressCallbackPointsStoreFailure<Void>(getString(R.string.store_converting_item)) {
                            @Override
                            protected void onResult(Void nothing) {
                                if (listener != null) {
                                    listener.onItemBought();
                                }
                                // update the inventory
                                if (core.accountStore.getInventory().hasItem(i.id)) {
                                    inventory.setText(TunaUtility.formatDecimal(core.accountStore.getInventory().getItem(i.id).getCount()));
                                } else {
                                    inventory.setText("0");
                                }
                                // update enabled state
                                PlayerItem item = core.accountStore.getInventory().getItem(i.id);
                                sellButton.setEnabled(item != null && i != null && item.getCount() > 0 && !i.hasMarketplaceConversion());
                            }
                        });
                        break;
                }
            }
        });
    }
}
