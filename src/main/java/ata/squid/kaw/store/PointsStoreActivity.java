/*
 * Runs a points store screen whose single two-section list shows a fixed set of deal rows built
 * from a fetched PointsStore, then purchasable products from the Android store manager. onLogin
 * lays out the screen, creates the adapter, wires the earn buttons and starts both fetches; each
 * callback replaces its own section in the adapter and refreshes the whole list. Section headers
 * stay hidden until the points store arrives. When the layout holds a promo panel, this activity
 * is its listener, and buying the promo locks the panel until the purchase fails or returns a
 * response.
 */
package ata.squid.kaw.store;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.SectionedRecyclerView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.common.BaseActivity;
import ata.squid.common.store.PointsConversionCommonFragment;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.store.PointsStore;
import ata.squid.kaw.R;

import com.qwerjk.better_text.MagicTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PointsStoreActivity extends PointsStoreCommonActivity implements StorePromoDialog.StorePromoPurchaseListener, MarketplacePromoPanel.MarketplacePromoPanelListener {
    /**
     * Checked for null before use in onLogin and onPause, so the screen still works with a layout
     * that lacks the panel.
     */
    @Injector.InjectView(R.id.store_promo_panel)
    private MarketplacePromoPanel promoPanel;
    /**
     * Created in onLogin before either fetch starts, because both fetch callbacks write straight
     * into it.
     */
    private KaWPointsStoreAdapter pointsStoreAdapter;

    /**
     * Request code passed to startActivityForResult when the name change deal opens the username
     * screen.
     */
    protected static final int CHANGE_USERNAME = 0;

    // For offerwall
    static final String OFFERWALL = "2";
    static final int OFFERWALL_REQUEST_CODE = 0x1234;

    /**
     * Looks up the current player's user id and passes it, with this activity, to the offer reward
     * manager, which opens the offerwall.
     */
    private void openRevUOfferwall(){
        int userId = core.accountStore.getPlayer().userId;
        core.offerRewardManager.openRevUOfferwall(this, userId);
    }

    /**
     * Shows the promo dialog only when a cached promo product exists and is still active;
     * otherwise the call does nothing. The dialog is tagged with its class name.
     */
    @Override
    public void displayPromoDialog() {
        Product product = core.androidStoreManager.getCachedPromoProduct();
        if (product != null && product.isPromoActive()) {
            StorePromoDialog.newInstance(product).show(getSupportFragmentManager(), StorePromoDialog.class.getName());
        }
    }

    /**
     * Builds the whole screen after login; the adapter is attached to the list before the product
     * and points fetches begin, so their results always have somewhere to go.
     */
    @Override
    public void onLogin() {
        setContentViewWithStoreShell(R.layout.points_store, R.drawable.oracle_stats_background);

        setTitle(getString(R.string.store_points_title));

        // Nested scrolling is turned off below so the list does not take part in nested scroll
        // handling with an enclosing scroll parent.
        SectionedRecyclerView itemList = (SectionedRecyclerView) findViewById(R.id.points_store_list);
        itemList.setLayoutLinear();
        pointsStoreAdapter = new KaWPointsStoreAdapter(getApplicationContext());
        itemList.setAdapter(pointsStoreAdapter);
        ViewCompat.setNestedScrollingEnabled(itemList, false);

        ImageButton earnTapjoy = (ImageButton) findViewById(R.id.earn_nobility_tapjoy);
        ImageButton earnRevU= (ImageButton) findViewById(R.id.earn_nobility_rev_u);

        // Offers are loaded when the screen opens; the first earn button only shows them later.
        core.offerRewardData.loadOffers(this);
        earnTapjoy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // When the consent prompt is required, agreeing sends the acceptance and then
                // shows the offers; declining closes the dialog and shows nothing.
                if(core.gdprManager.shouldShowGDPRDialog()) {
                    ActivityUtils.showConfirmationDialog(
                            PointsStoreActivity.this,
                            core.gdprManager.getGDPRMessage(1),
                            R.string._gdpr_agree,
                            R.string._gdpr_disagree,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    core.gdprManager.sendGDPRAcceptance();
                                    core.offerRewardData.showOffers(PointsStoreActivity.this);
                                }
                            },
                            new View.OnClickListener() {
                                // Intentionally empty: declining consent leaves the store as it
                                // is.
                                @Override
                                public void onClick(View v) {
                                }
                            },
                            "Warning!"
                    );
                } else {
                    core.offerRewardData.showOffers(PointsStoreActivity.this);
                }
            }
        });

        // The second earn button is shown and wired only when that offerwall is enabled; GONE
        // otherwise, so it takes no layout space.
        if (core.offerRewardManager.revUOfferwallEnabled()) {
            earnRevU.setVisibility(View.VISIBLE);
            earnRevU.setOnClickListener(v -> openRevUOfferwall());
        } else {
            earnRevU.setVisibility(View.GONE);
        }

        // Product fetch shows a "Loading..." progress indicator; its result replaces the product
        // section in one step.
        core.androidStoreManager.getProducts(null, new BaseActivity.ProgressCallback<List<Product>>("Loading...", true) {
            @Override
            protected void onResult(final List<Product> products) throws RemoteClient.FriendlyException {
                pointsStoreAdapter.addProducts(products);
            }
        });

        // Points store fetch fills the deal section, which also turns section headers on.
        core.pointsManager.getPointsStore(new BaseActivity.UICallback<PointsStore>() {

            @Override
            protected void onResult(final PointsStore pointsStore) throws RemoteClient.FriendlyException {
                pointsStoreAdapter.setPointsStore(pointsStore);
            }
        });

        // Registers this activity as the panel's listener before the panel runs its own login
        // step.
        if (promoPanel != null) {
            promoPanel.setListener(this);
            promoPanel.onLogin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (promoPanel != null) {
            promoPanel.onPause();
        }
    }

    /**
     * Disables the panel first so it cannot start a second purchase while this one is pending; it
     * is re-enabled on failure or on a null response.
     */
    @Override
    public void onPurchaseStorePromo(String productId) {
        promoPanel.setEnabled(false);
        core.androidStoreManager.purchaseProduct(productId, this, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                promoPanel.setEnabled(true);
            }

            @Override
            public void onSuccess(JSONObject arg) throws RemoteClient.FriendlyException {
                // Any non-null response counts as a completed purchase; the cached promo is
                // cleared by passing null and the panel is hidden.
                boolean transactionSuccessful = arg != null;
                if (transactionSuccessful) {
                    core.androidStoreManager.updateCachedPromoProduct(null);
                    promoPanel.setVisibility(View.GONE);
                } else {
                    promoPanel.setEnabled(true);
                }
            }
        });
    }

    /**
     * One row of the deal section: price text, product text, two drawable ids where 0 means hide
     * that icon, and the buy button's click handler.
     */
    class DealItem {
        String price;
        String productName;
        int priceResourceId;
        int productResourceId;
        View.OnClickListener purchaseListener;

        DealItem(String price, String productName, int priceResourceId, int productResourceId, View.OnClickListener purchaseListener) {
            this.price = price;
            this.productName = productName;
            this.priceResourceId = priceResourceId;
            this.productResourceId = productResourceId;
            this.purchaseListener = purchaseListener;
        }
    }

    /**
     * Section 0 holds deal items, section 1 holds products; each section maps to one row view
     * type, and both share a single image header type.
     */
    class KaWPointsStoreAdapter extends SectionedRecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<DealItem> dealItems;
        private List<Product> products;
        /**
         * False until setPointsStore runs; after that both sections report a header.
         */
        boolean showHeaders;

        private static final int SECTION_DEAL_ITEMS = 0;
        private static final int SECTION_PRODUCTS = 1;

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_DEAL_ITEM = 1;
        private static final int VIEW_TYPE_PRODUCT = 2;

        final PointsStoreActivity getOuterActivity() {
            return PointsStoreActivity.this;
        }

        KaWPointsStoreAdapter(Context context) {
            this.context = context;
            dealItems = new ArrayList<>();
            products = new ArrayList<>();
            showHeaders = false;
        }

        @Override
        public int getNumberOfSections() {
            return 2;
        }

        /**
         * Any section other than the two known ones has no rows.
         */
        @Override
        public int getNumberOfRowsInSection(int section) {
            if (section == SECTION_DEAL_ITEMS) {
                return dealItems.size();
            } else if (section == SECTION_PRODUCTS) {
                return products.size();
            }
            return 0;
        }

        /**
         * Returns -1 for unknown sections; since they have no rows, that value is not reached from
         * row binding.
         */
        @Override
        public int getViewTypeForSectionAndRow(int section, int row) {
            if (section == SECTION_DEAL_ITEMS) {
                return VIEW_TYPE_DEAL_ITEM;
            } else if (section == SECTION_PRODUCTS) {
                return VIEW_TYPE_PRODUCT;
            }
            return -1;
        }

        @Override
        public boolean hasHeaderForSection(int section) {
            if (!showHeaders) {
                return false;
            }

            return (section == SECTION_DEAL_ITEMS || section == SECTION_PRODUCTS);
        }

        @Override
        public int getHeaderViewTypeForSection(int section) {
            return VIEW_TYPE_HEADER;
        }

        /**
         * The casts depend on onCreateViewHolder building a DealItemViewHolder for deal rows and a
         * ProductViewHolder for product rows, matching getViewTypeForSectionAndRow.
         */
        @Override
        public void onBindViewHolderForSectionAndRow(RecyclerView.ViewHolder holder, int section, int row) {
            if (section == SECTION_DEAL_ITEMS) {
                DealItem dealItem = dealItems.get(row);
                bindDealItemView((DealItemViewHolder) holder, dealItem);
            } else if (section == SECTION_PRODUCTS) {
                Product product = products.get(row);
                bindProductView((ProductViewHolder) holder, product);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Headers are a plain ImageView padded 10 px on each side with the image pinned to the
            // start; any unrecognised view type falls through to the product layout.
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    ImageView headerImageView = new ImageView(context);
                    headerImageView.setScaleType(ImageView.ScaleType.FIT_START);
                    headerImageView.setPadding(10, 10, 10, 10);
                    return new HeaderViewHolder(headerImageView);
                case VIEW_TYPE_DEAL_ITEM:
                    View pointsStoreView = LayoutInflater.from(context).inflate(R.layout.points_store_item, parent, false);
                    return new DealItemViewHolder(pointsStoreView);
                case VIEW_TYPE_PRODUCT:
                default:
                    View productView = LayoutInflater.from(context).inflate(R.layout.in_app_store_item, parent, false);
                    return new ProductViewHolder(productView);
            }
        }

        /**
         * Each section gets its own label image as its header.
         */
        @Override
        public void onBindHeaderViewHolderForSection(RecyclerView.ViewHolder holder, int section) {
            if (section == SECTION_DEAL_ITEMS) {
                ((HeaderViewHolder) holder).setImageResource(R.drawable.oracle_the_oracle_offers_label);
            } else if (section == SECTION_PRODUCTS) {
                ((HeaderViewHolder) holder).setImageResource(R.drawable.oracle_purchase_exclusive_upgrades_label);
            }
        }

        /**
         * Replaces, not appends: calling it with 3 products and then with 2 leaves 2 product rows.
         * The whole list is refreshed afterwards.
         */
        void addProducts(List<Product> newProducts) {
            synchronized (this) {
                products.clear();
                products.addAll(newProducts);
                notifyDataSetChanged();
            }
        }

        /**
         * Rebuilds the deal section as exactly four rows in a fixed order: gold, points regen,
         * crystal regen, name change. Prices come from the store, so a regenCost of 50 shows as
         * "50 points".
         */
        void setPointsStore(final PointsStore pointsStore) {
            synchronized (this) {
                dealItems.clear();

                { // gold for Nobility purchase
                    dealItems.add(new DealItem(
                            pointsStore.moneyCost + " points",
                            TunaUtility.formatDecimal(pointsStore.moneyExchanged),
                            R.drawable.nobility,
                            R.drawable.gold,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens the conversion dialog with the points cost and the
                                    // gold amount it buys.
                                    new PointsConversionCommonFragment(pointsStore.moneyCost, pointsStore.moneyExchanged).show(getSupportFragmentManager(), PointsConversionCommonFragment.class.getName());
                                }
                            }
                    ));
                }

                { // army/spy regen for Nobility purchase
                    dealItems.add(new DealItem(
                            pointsStore.regenCost + " points",
                            "a full army/spy regen",
                            R.drawable.nobility,
                            0,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Buys a regen with points; the progress alert shows the
                                    // buying message while the request runs.
                                    core.pointsManager.buyRegen(new AlertProgressCallback(getString(R.string.store_buying_regen)));
                                }
                            }
                    ));
                }

                { // army/spy regen for crystal purchase
                    dealItems.add(new DealItem(
                            "1 crystal",
                            "a full army/spy regen",
                            R.drawable.regen,
                            0,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Redeems a regen for a crystal rather than points, with its
                                    // own progress message.
                                    core.pointsManager.redeemRegen(new AlertProgressCallback(getString(R.string.store_using_regen)));
                                }
                            }
                    ));
                }

                { // name change for Nobility purchase
                    dealItems.add(new DealItem(
                            pointsStore.nameCost + " points",
                            "a name change",
                            R.drawable.nobility,
                            0,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The result returns under the CHANGE_USERNAME request code.
                                    Intent intent = new Intent(PointsStoreActivity.this, ChangeUsernameActivity.class);
                                    startActivityForResult(intent, CHANGE_USERNAME);
                                }
                            }
                    ));
                }

                // Headers are switched on only now that the deal section has rows, then the list
                // is refreshed once for both changes.
                showHeaders = true;
                notifyDataSetChanged();
            }
        }

        /**
         * A resource id of 0 hides that icon; the VISIBLE branch is set explicitly because a
         * recycled holder may still be GONE from an earlier row.
         */
        private void bindDealItemView(DealItemViewHolder viewHolder, DealItem dealItem) {
            viewHolder.productName.setText(dealItem.productName);
            viewHolder.productPrice.setText(dealItem.price);

            if (dealItem.priceResourceId != 0) {
                viewHolder.priceIcon.setVisibility(View.VISIBLE);
                viewHolder.priceIcon.setImageResource(dealItem.priceResourceId);
            } else {
                viewHolder.priceIcon.setVisibility(View.GONE);
            }

            if (dealItem.productResourceId != 0) {
                viewHolder.productIcon.setVisibility(View.VISIBLE);
                viewHolder.productIcon.setImageResource(dealItem.productResourceId);
            } else {
                viewHolder.productIcon.setVisibility(View.GONE);
            }

            // Replaces any listener left on a recycled holder, so the button always buys this
            // row's deal.
            viewHolder.purchaseButton.setOnClickListener(dealItem.purchaseListener);
        }

        /**
         * Binds one product row: text, image, purchase button, icon, price and optional bonus
         * items.
         */
        private void bindProductView(ProductViewHolder convertView, final Product productItem) {
            convertView.name.setText(productItem.name);
            convertView.description.setText(productItem.description);
            convertView.avatar.setImageDrawable(null);  // avoid stale image from old view groups
            // Image is fetched by product id into the cleared avatar view.
            core.mediaStore.fetchProductImage(productItem.productId, convertView.avatar);
            // Tapping starts a purchase of this product through the store manager; both result
            // callbacks are empty, so the row does not change afterwards.
            convertView.itemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // purchase
                    core.tunaAndroidStoreManager.purchaseProduct(productItem.productId, PointsStoreActivity.this, new RemoteClient.Callback<JSONObject>() {
                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                        }

                        @Override
                        public void onSuccess(JSONObject arg) throws RemoteClient.FriendlyException {
                        }
                    });
                }
            });

            // icons
            ImageView iconView = (ImageView) convertView.itemView.findViewById(R.id.in_app_store_item_icon);
            // Substring match: any product id containing "regen" gets the regen icon, all others
            // the nobility icon.
            if (productItem.productId.contains("regen")) {
                iconView.setImageResource(R.drawable.regen);
            } else {
                iconView.setImageResource(R.drawable.nobility);
            }

            TextView priceView = (TextView) convertView.itemView.findViewById(R.id.in_app_store_item_price);
            DecimalFormat formatter = new DecimalFormat("$0.00");
            // Price is stored in cents: 499 becomes 4.99 and formats as "$4.99". This text is used
            // only when localizedPrice is null.
            String priceStr = formatter.format(productItem.price / 100.0);
            priceView.setText(productItem.localizedPrice != null ? productItem.localizedPrice : priceStr);

            // Each bonus layout's visibility is set in both branches so a recycled row never keeps
            // bonus views from an earlier product. An exception thrown here is caught and ignored,
            // and the rest of the row stays bound.
            try {

                if (productItem.hasUserOrGroupBonusItems()) {

                    convertView.bonusItemsLayout.setVisibility(View.VISIBLE);

                    if (productItem.bonusUserItems != null && !productItem.bonusUserItems.isEmpty()) {
                        convertView.bonusUserItemsLayout.setVisibility(View.VISIBLE);
                        // Only the first user bonus item is shown; an itemCount of 3 reads "For
                        // You x3".
                        final Product.ProductItem userBoostItem = productItem.bonusUserItems.get(0);

                        core.mediaStore.fetchItemImage(userBoostItem.itemId, true, convertView.bonusUserItemImage);
                        convertView.bonusUserItemText.setText("For You x" + userBoostItem.itemCount);

                        // Tapping the bonus image shows an alert for that item under the user
                        // boost title.
                        convertView.bonusUserItemImage.setOnClickListener(view -> core.itemAlerter.alertWithMetaId(getString(R.string.user_boost), userBoostItem.itemId));
                    } else {
                        convertView.bonusUserItemsLayout.setVisibility(View.GONE);
                    }

                    if (productItem.bonusGroupItems != null && !productItem.bonusGroupItems.isEmpty()) {
                        convertView.bonusGroupItemsLayout.setVisibility(View.VISIBLE);
                        // Only the first clan bonus item is shown, with its count in the same
                        // form, for example "For Clan x2".
                        final Product.ProductItem groupBoostItem = productItem.bonusGroupItems.get(0);

                        core.mediaStore.fetchItemImage(groupBoostItem.itemId, true, convertView.bonusGroupItemImage);
                        convertView.bonusGroupItemText.setText("For Clan x" + groupBoostItem.itemCount);

                        convertView.bonusGroupItemImage.setOnClickListener(view -> core.itemAlerter.alertWithMetaId(getString(R.string.group_boost), groupBoostItem.itemId));
                    } else {
                        convertView.bonusGroupItemsLayout.setVisibility(View.GONE);
                    }
                } else {
                    convertView.bonusItemsLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // don't do anything here.
            }

        }
    }

    /**
     * Wraps the ImageView built in onCreateViewHolder; the cast in setImageResource holds because
     * the constructor takes only an ImageView.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(ImageView itemView) {
            super(itemView);
        }

        void setImageResource(int resId) {
            ((ImageView) itemView).setImageResource(resId);
        }
    }

    /**
     * Looks up the deal row's views once per holder from the points_store_item layout so binding
     * does no view searches.
     */
    class DealItemViewHolder extends RecyclerView.ViewHolder {
        TextView productName;
        TextView productPrice;
        ImageView productIcon;
        ImageView priceIcon;
        ImageButton purchaseButton;

        DealItemViewHolder(View itemView) {
            super(itemView);
            productName = (TextView) itemView.findViewById(R.id.oracle_item_product);
            productPrice = (TextView) itemView.findViewById(R.id.oracle_item_price);
            productIcon = (ImageView) itemView.findViewById(R.id.oracle_item_product_icon);
            priceIcon = (ImageView) itemView.findViewById(R.id.oracle_item_price_icon);
            purchaseButton = (ImageButton) itemView.findViewById(R.id.oracle_item_purchase);
        }
    }

    /**
     * Looks up the product row's views once from the in_app_store_item layout, including the bonus
     * containers and their image and text views.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView description;
        View itemButton;

        LinearLayout bonusItemsLayout;

        ImageView bonusUserItemImage;
        LinearLayout bonusUserItemsLayout;

        ImageView bonusGroupItemImage;
        LinearLayout bonusGroupItemsLayout;

        MagicTextView bonusUserItemText;
        MagicTextView bonusGroupItemText;

        ProductViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.in_app_store_item_avatar);
            name = (TextView) itemView.findViewById(R.id.in_app_store_item_name);
            description = (TextView) itemView.findViewById(R.id.in_app_store_item_description);
            itemButton = itemView.findViewById(R.id.in_app_store_item_accept);
            bonusItemsLayout = itemView.findViewById(R.id.in_app_store_item_bonus_items_layout);
            bonusUserItemImage = itemView.findViewById(R.id.in_app_store_item_user_bonus_item_image);
            bonusUserItemsLayout = itemView.findViewById(R.id.in_app_store_item_bonus_user_item_layout);
            bonusGroupItemImage = itemView.findViewById(R.id.in_app_store_item_group_bonus_item_image);
            bonusGroupItemsLayout = itemView.findViewById(R.id.in_app_store_item_bonus_group_item_layout);
            bonusUserItemText = itemView.findViewById(R.id.in_app_store_user_bonus_item_text);
            bonusGroupItemText = itemView.findViewById(R.id.in_app_store_group_bonus_item_text);
        }
    }
}
