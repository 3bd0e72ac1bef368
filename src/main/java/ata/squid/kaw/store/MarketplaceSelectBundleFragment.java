/*
 * Shows a dialog for one store bundle, with its name, description, point cost, image and a grid of
 * its contents. It also shows either a buy button or a button that opens the points store,
 * depending on the player's balance. newInstance stores the bundle in the fragment arguments as a
 * string, and onStart parses it back into a Bundle model. onStart then fills the views that
 * onViewCreated looked up, orders the contents and picks a button. The inner adapter draws each
 * grid cell and treats a null entry as the pro avatar slot.
 */
package ata.squid.kaw.store;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.store.Bundle;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MarketplaceSelectBundleFragment extends BaseDialogFragment {
    public static final int RESULT_BOUGHT = 1;
    public static final int RESULT_SOLD = 2;
    public static final String ARG_BUNDLE = "bundle";

    protected TextView description;
    protected TextView name;
    protected TextView pointCost;
    protected ViewGroup insufficientPointsNotice;
    protected ImageButton buyButton;
    protected ImageButton oracleButton;
    protected View nobilityContainer;
    protected ImageView avatar;
    protected GridView bundleContentsView;
    
    protected Bundle bundle;
    /**
     * Set only through the protected constructor. A fragment rebuilt by the framework through the
     * no-argument constructor has no listener, so the purchase callback checks it for null.
     */
    protected MarketplaceSelectFragment.MarketplaceSelectListener listener;
    
    /**
     * onStart parses the stored string with new JSONObject, so the bundle must be recoverable from
     * its toString text. If it is not, the dialog dismisses itself.
     */
    public static MarketplaceSelectBundleFragment newInstance(MarketplaceSelectFragment.MarketplaceSelectListener listener, Bundle fragmentBundle) {
        android.os.Bundle arguments = new android.os.Bundle();
        arguments.putString(ARG_BUNDLE, fragmentBundle.toString());

        MarketplaceSelectBundleFragment f = new MarketplaceSelectBundleFragment(listener);
        f.setArguments(arguments);

        return f;
    }
    
    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public MarketplaceSelectBundleFragment() {}
    
    protected MarketplaceSelectBundleFragment(MarketplaceSelectFragment.MarketplaceSelectListener listener) {
        this();
        this.listener = listener;
    }
    
    @Override
    public void onViewCreated(View v, android.os.Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // These lookups run before onStart in the fragment lifecycle, so onStart can use the
        // fields directly.
        description = (TextView) v.findViewById(R.id.marketplace_select_description);
        name = (TextView) v.findViewById(R.id.marketplace_select_name);
        pointCost = (TextView) v.findViewById(R.id.marketplace_select_nobility_cost);
        insufficientPointsNotice = (ViewGroup) v.findViewById(R.id.marketplace_select_insufficient_points_notice);
        buyButton = (ImageButton) v.findViewById(R.id.marketplace_select_buy);
        oracleButton = (ImageButton) v.findViewById(R.id.marketplace_select_oracle);
        nobilityContainer = v.findViewById(R.id.marketplace_select_nobility_container);
        avatar = (ImageView) v.findViewById(R.id.marketplace_select_avatar);
        bundleContentsView = (GridView) v.findViewById(R.id.marketplace_select_bundle_content);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.marketplace_select_bundle, container, false);
    }
    
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and only removes the title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // The bundle is parsed again on every onStart, so each time the dialog becomes visible it
        // rebuilds its views from the arguments.
        android.os.Bundle args = getArguments();
        String bundleString = args.getString(ARG_BUNDLE);
        if(bundleString != null) {
            try {
                bundle = Model.create(Bundle.class, new JSONObject(bundleString));
            } catch (Exception e) {
                DebugLog.e("Can't create MarketplaceSelectBundleFragment.", e);
                // Returning right after dismiss keeps the code below from using a bundle that was
                // never parsed.
                dismiss();
                return;
            }
        } else {
            DebugLog.e("Can't create MarketplaceSelectBundleFragment.");
            dismiss();
            return;
        }


        description.setText(bundle.description);
        name.setText(bundle.name);

        nobilityContainer.setVisibility(View.VISIBLE);
        pointCost.setText(TunaUtility.formatDecimal(bundle.pointsCost.intValue()));
        core.mediaStore.fetchBundleImage(bundle.id, avatar);

        // Ordering example: contents [potion x3 (non-permanent), sword (permanent)] with
        // containsProAvatar true become [sword, null, potion].
        List<Bundle.BundleItem> permanentItems = new ArrayList<Bundle.BundleItem>();
        List<Bundle.BundleItem> nonPermanentItems = new ArrayList<Bundle.BundleItem>();

        for (Bundle.BundleItem item : bundle.content) {
            //Permanent items are listed first, then the pro avatar, then the other items
            Item contentItem = core.techTree.getItem(item.itemId);
            if(contentItem.getType() == Item.Type.PERMANENT) permanentItems.add(item);
            else {
                nonPermanentItems.add(item);
            }
        }

        // The null entry marks the pro avatar cell, which BundleContentAdapter.getView draws
        // instead of an item.
        if(bundle.containsProAvatar) permanentItems.add(null);
        permanentItems.addAll(nonPermanentItems);

        bundleContentsView.setAdapter(new BundleContentAdapter(permanentItems));

        // Points equal to the cost count as affordable. With 500 points and a cost of 500, the buy
        // button is shown and the notice is hidden.
        if (core.accountStore.getBankAccount().getPoints() < bundle.pointsCost) {
            buyButton.setVisibility(View.GONE);
            oracleButton.setVisibility(View.VISIBLE);

            insufficientPointsNotice.setVisibility(View.VISIBLE);
        } else {
            oracleButton.setVisibility(View.GONE);
            buyButton.setVisibility(View.VISIBLE);

            insufficientPointsNotice.setVisibility(View.GONE);
        }

        // Both click listeners are attached whichever button is visible, and the hidden one simply
        // cannot be tapped.
        oracleButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startActivity(ActivityUtils.appIntent(PointsStoreCommonActivity.class));
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The bundle id and listener are captured here, and onBundleBought fires only from
                // onResult. By then the dialog has already been dismissed, so the callback must
                // not touch this fragment's views.
                core.pointsManager.buyBundle(bundle.id, ((BaseActivity)getBaseActivity()).new ProgressCallback<Void>(getString(R.string.store_buying_propack)) {
                    @Override
                    protected void onResult(Void result) {
                        if (listener != null) {
                            listener.onBundleBought(bundle.id);
                        }
                    }
                });
                // The dialog closes as soon as the request is started, without waiting for the
                // purchase result.
                dismiss();
            }
        });
    }

    /**
     * Draws the ordered content list in the grid. Each position maps straight to an entry, and
     * null stands for the pro avatar.
     */
    private class BundleContentAdapter extends BaseAdapter {
        private final List<Bundle.BundleItem> bundleItems;

        public BundleContentAdapter(List<Bundle.BundleItem> bundleItems) {
            this.bundleItems = bundleItems;
        }

        @Override
        public int getCount() {
            return bundleItems.size();
        }

        @Override
        public long getItemId(int i) {
            // Every position reports id 0, so cells are located only by position.
            return 0;
        }

        @Override
        public Bundle.BundleItem getItem(int i) {
            return bundleItems.get(i);
        }

        /**
         * Created lazily on the first getView call, from the hosting activity.
         */
        LayoutInflater mInflater;

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (mInflater == null)
                mInflater = LayoutInflater.from(getActivity());

            // Recycled views are reused. This is why each branch below resets the count
            // visibility, image and name instead of relying on the layout defaults.
            if (view == null) {
                view = mInflater.inflate(R.layout.marketplace_grid_bundle_item, viewGroup, false);
            }
            TextView countView = (TextView) view.findViewById(R.id.marketplace_grid_item_count);
            view.setEnabled(true);
            final Bundle.BundleItem bundleItem = getItem(i);
            if(bundleItem == null) { //Display pro avatar here
                //Hide item count for all pro avatars
                countView.setVisibility(View.GONE);
                // Shows the current player's own avatar, using the account's avatar id and
                // superpower expiry date.
                core.mediaStore.fetchAvatarImage(2, core.accountStore.getPlayer().avatarId, core.accountStore.getPlayer().superpowerExpireDate, true, (ImageView) view.findViewById(R.id.marketplace_grid_item_img));

                TextView name = (TextView) view.findViewById(R.id.marketplace_grid_item_name);
                name.setText("Pro avatar");

                return view;
            } else {
                final Item contentItem = core.techTree.getItem(bundleItem.itemId);
                view.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View clickedView) {
                        // Tapping a cell opens the shared item details dialog for that item id.
                        ItemDetailsCommonDialog.showItemDetails(bundleItem.itemId.intValue(), false, false, getFragmentManager());
                    }
                });

                //Hide item count for permanent items
                if(contentItem.getType() == Item.Type.PERMANENT) {
                    countView.setVisibility(View.GONE);
                } else {
                    // Only non-permanent items show a quantity. For example, a bundle entry with
                    // count 3 displays "3".
                    countView.setText(String.valueOf(bundleItem.count));
                    countView.setVisibility(View.VISIBLE);
                }

                core.mediaStore.fetchItemImage(bundleItem.itemId.intValue(), false, (ImageView) view.findViewById(R.id.marketplace_grid_item_img));

                TextView name = (TextView) view.findViewById(R.id.marketplace_grid_item_name);
                name.setText(contentItem.name);
                return view;
            }
        }
    }
}
