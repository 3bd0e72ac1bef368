/*
 * Shows a dialog where a player picks how many hours of happy period to buy for their guild and
 * sees the price first. Views are bound in onViewCreated and wired in onStart, which reads the
 * per-hour cost from the tech tree item whose id comes from a string resource. The spinner's
 * adapter lists the fixed hour choices, and its selection listener shows the total. The buy button
 * sends the selected item id, which is the hour count, to the purchase manager. After a purchase
 * result arrives, the optional listener is told and the extend notice is checked again.
 */
package ata.squid.kaw.guild;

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

import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.kaw.R;

import java.util.Objects;

public class HappyPeriodPurchaseFragment extends BaseDialogFragment {
    /**
     * Selectable durations in hours; a spinner position indexes this array, and the adapter also
     * uses the value itself as the item id, so the id doubles as the hour count passed to
     * buyHappyPeriod.
     */
    private static final int[] options = new int[]{1, 2, 3, 4, 6, 12, 24, 48};

    /**
     * Optional callback run after a purchase result; it stays null when the no-argument
     * constructor is used, which is why onResult checks it before calling it.
     */
    HappyPeriodPurchaseListener listener;

    Spinner spinner;
    TextView extendNotice;
    View totalContainer;
    TextView total;
    TextView description;
    TextView name;
    TextView costTextView;
    ImageView totalImage;
    ImageButton buyButton;
    ImageView avatar;

    /**
     * Points cost of a single hour, loaded in onStart before the selection listener and the cost
     * label read it.
     */
    long unitCost;

    public interface HappyPeriodPurchaseListener {
        void onHappyPeriodBought();
    }

    public static HappyPeriodPurchaseFragment newInstance(HappyPeriodPurchaseListener listener) {
        return new HappyPeriodPurchaseFragment(listener);
    }

    public HappyPeriodPurchaseFragment() {}

    protected HappyPeriodPurchaseFragment(HappyPeriodPurchaseListener listener) {
        this();
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spinner = view.findViewById(R.id.happy_period_purchase_spinner);
        extendNotice = view.findViewById(R.id.happy_period_extend_notice);

        totalContainer = view.findViewById(R.id.happy_period_purchase_total_container);
        total = view.findViewById(R.id.happy_period_purchase_total);
        description = view.findViewById(R.id.happy_period_purchase_description);
        name = view.findViewById(R.id.happy_period_purchase_name);
        costTextView = view.findViewById(R.id.happy_period_purchase_cost);
        totalImage = view.findViewById(R.id.happy_period_purchase_total_image);
        buyButton = view.findViewById(R.id.happy_period_purchase_buy);
        avatar = view.findViewById(R.id.happy_period_purchase_avatar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.happy_period_purchase,
                container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The tech tree item id is kept as a string resource and parsed with Integer.valueOf,
        // which throws NumberFormatException if the text is not a number.
        unitCost = core.techTree.getItem(Integer.valueOf(getString(R.string.happy_period_id))).pointsCost;

        spinner.setAdapter(new HappyPeriodPurchaseAdapter());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                totalContainer.setVisibility(View.VISIBLE);
                // Total is cost per hour times the hours at this position, e.g. a unitCost of 50
                // at position 5 (12 hours) shows 600.
                total.setText(TunaUtility.formatDecimal(unitCost * options[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                totalContainer.setVisibility(View.GONE);
            }
        });

        costTextView.setText(TunaUtility.formatDecimal(unitCost) + " / hour");

        // Compares the guild's happy period expiry with server time rather than the device clock,
        // so the notice shows only while the current period is still running.
        if (core.accountStore.getGuildInfo().getHappyPeriodExpiry() > core.getCurrentServerTime()) {
            extendNotice.setVisibility(View.VISIBLE);
        } else {
            extendNotice.setVisibility(View.GONE);
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getSelectedItemId returns getItemId for the selected position, i.e. the hour
                // count, e.g. position 6 sends 24; the cast to int keeps these small values
                // unchanged.
                core.purchaseManager.buyHappyPeriod((int) spinner.getSelectedItemId(),
                        Objects.requireNonNull(getBaseActivity()).new ProgressCallbackPointsStoreFailure<GuildInfo>(
                                getString(R.string.store_buying_item)) {
                    @Override
                    protected void onResult(GuildInfo happyPeriodResponse) {
                        if(listener != null)
                            listener.onHappyPeriodBought();

                        // Repeats the expiry check from onStart against the account store once the
                        // purchase result arrives.
                        if (core.accountStore.getGuildInfo().getHappyPeriodExpiry() > core.getCurrentServerTime()) {
                            extendNotice.setVisibility(View.VISIBLE);
                        } else {
                            extendNotice.setVisibility(View.GONE);
                        }
                    }
                });
            }

        });
    }

    /**
     * Spinner adapter over options that uses one row layout for both the closed spinner and its
     * dropdown, because BaseAdapter's getDropDownView falls back to getView.
     */
    private class HappyPeriodPurchaseAdapter extends BaseAdapter implements SpinnerAdapter {

        LayoutInflater mInflater;

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public String getItem(int position) {
            // Builds the row label with a plural suffix, e.g. 1 gives "1 hour" and 4 gives "4
            // hours".
            return options[position] + " hour" + (options[position] == 1 ? "" : "s");
        }

        @Override
        public long getItemId(int position) {
            return options[position];
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the hour values, which are all distinct, so each position keeps the same id.
            return true;
        }

        @Override
        public boolean isEmpty() {
            return options.length == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is created lazily from the fragment's activity on first use and reused
            // for later rows.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(getActivity());
            }
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.marketplace_select_dropdown_item, parent, false);
            }
            // Gives the row matching the spinner's current selection the selected indicator and
            // every other row the plain one, which also resets the icon on recycled views.
            if (spinner.getSelectedItemPosition() == position) {
                ((ImageView)convertView.findViewById(R.id.marketplace_select_item_icon))
                        .setImageResource(R.drawable.spinner_dropdown_indicator_selected);
            } else {
                ((ImageView)convertView.findViewById(R.id.marketplace_select_item_icon))
                        .setImageResource(R.drawable.spinner_dropdown_indicator);
            }
            ((TextView)convertView.findViewById(R.id.marketplace_select_item_count)).setText(getItem(position));

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // With a single view type, any recycled convertView already has the dropdown item
            // layout and can be rebound directly.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

    }
}
