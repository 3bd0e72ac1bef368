/*
 * Shows a store promotion as a full-screen dialog and hands a purchase back to the hosting
 * activity. The product arrives through the fragment arguments and is read in onCreate.
 * onCreateView builds the price, the bonus item and two rows of item cells, the promo contents and
 * the struck-out original contents. onStart picks between a countdown layout and a starter layout.
 * A java.util.Timer, owned by onStart, onResume and onPause, ticks once a second; each tick
 * reposts updateTimer to the main thread, and updateTimer closes the dialog once the end time has
 * passed.
 */
package ata.squid.kaw.store;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.core.models.Product;
import ata.core.util.Utility;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class StorePromoDialog extends BaseDialogFragment {

    /**
     * Callback the host activity must implement; onAttach enforces this, and the buy button passes
     * it the product id.
     */
    public interface StorePromoPurchaseListener {
        void onPurchaseStorePromo(String productId);
    }

    /**
     * Set in onAttach, so it is non-null by the time any button in the view can be clicked.
     */
    protected StorePromoPurchaseListener mListener;

    /**
     * Root view from onCreateView; onStart and updateTimer look up children through it, so both
     * rely on onCreateView having run first.
     */
    protected View view;
    protected Product product;

    protected TextView timerLabel;
    /**
     * Non-null only while a countdown is running; the lifecycle methods and updateTimer cancel it
     * and set it back to null so that onResume can tell whether to build a new one.
     */
    protected Timer timer;

    /**
     * Timer tasks run on the Timer's own background thread, and views may only be touched on the
     * main thread, so each tick posts updateTimer to the main looper instead of calling it
     * directly.
     */
    class UpdateCountDownTask extends TimerTask {

        @Override
        public void run() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateTimer();
                }
            });
        }

    }

    /**
     * Stores the product in the arguments bundle rather than in a field, so the framework can
     * restore it when it recreates the fragment; onCreate reads it back under the same "product"
     * key.
     */
    public static StorePromoDialog newInstance(Product product) {
        StorePromoDialog f = new StorePromoDialog();
        Bundle args = new Bundle();
        args.putParcelable("product", product);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here on attach, not later on the
            // first purchase click; the rethrow only adds the activity's name to the message.
            mListener = (StorePromoPurchaseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement StorePromoPurchaseListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the title bar and uses a translucent theme, so the layout's own darkened
        // background covers the screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        this.product = getArguments().getParcelable("product");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.store_promo_dialog, container, false);

        this.timerLabel = (TextView)this.view.findViewById(R.id.store_promo_timer_label);

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };

        // The darkened backdrop and both close buttons share one listener; onStart shows only one
        // of the two buttons, so the same listener covers either layout.
        this.view.findViewById(R.id.store_promo_darkened_background).setOnClickListener(closeListener);
        this.view.findViewById(R.id.store_promo_close_btn_normal).setOnClickListener(closeListener);
        this.view.findViewById(R.id.store_promo_close_btn_starter).setOnClickListener(closeListener);

        ImageView bkgdImageView = (ImageView) this.view.findViewById(R.id.store_promo_bkgd_image_view);
        // Giving the image its own listener makes it consume the tap, so a tap on the image never
        // reaches the darkened background behind it.
        bkgdImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // disable the dismiss effect for any click on the promo itself
            }
        });
        core.mediaStore.fetchStorePromoBackgroundImage(this.product.promoImageName, bkgdImageView, 0);

        ImageView buyButton = (ImageView) this.view.findViewById(R.id.btn_promo_dialog_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told first and the dialog dismissed afterwards; the purchase
                // itself is left entirely to the host.
                mListener.onPurchaseStorePromo(product.productId);
                dismiss();
            }
        });
        TextView priceText = (TextView) this.view.findViewById(R.id.store_promo_buy_button_text);
        DecimalFormat format = new DecimalFormat("$0.00");
        // price is read as cents, so 499 becomes 4.99 and shows as "$4.99"; a non-null
        // localizedPrice replaces this text completely.
        String price = format.format(product.price / 100.0);
        if (product.localizedPrice != null) {
            price = product.localizedPrice;
        }
        priceText.setText(price);

        Product.ProductItem bonusItem = null;
        // A bonus is only looked for when the promo list exists and either no original list exists
        // or the promo list is longer, for example 2 promo items against 1 original; with equal
        // lengths the bonus area is hidden and bonusItem stays null.
        if (((this.product.originalItems == null && this.product.productItemList != null) ||
             (this.product.productItemList != null && this.product.originalItems != null &&
              this.product.productItemList.size() > this.product.originalItems.size()))) {
            this.view.findViewById(R.id.store_promo_bonus_item).setVisibility(View.VISIBLE);
            // look for the bonus item
            for (Product.ProductItem item1 : this.product.productItemList) {
                boolean isBonus = true;
                if (this.product.originalItems != null) {
                    for (Product.ProductItem item2 : this.product.originalItems) {
                        if (item1.itemId == item2.itemId &&
                            item1.itemCount == item2.itemCount) {
                            isBonus = false;
                            break;
                        }
                    }
                }
                if (isBonus) {
                    bonusItem = item1;
                    break;
                }
            }
        } else {
            this.view.findViewById(R.id.store_promo_bonus_item).setVisibility(View.INVISIBLE);
        }

        if (bonusItem != null) {
                // show bonus item image
                ImageView image = (ImageView) this.view.findViewById(R.id.store_bonus_item_image);
                core.mediaStore.fetchItemImage(bonusItem.itemId, false, image);
                // show bonus item stats
                if( core.techTree != null ) {
                    Item item = core.techTree.getItem(bonusItem.itemId);
                    TextView itemDesc = (TextView) this.view.findViewById(R.id.store_bonus_item_desc_value);
                    itemDesc.setText(Integer.toString((int) item.attack)+"\n"+Integer.toString((int) item.defense)+
                                    "\n"+Integer.toString((int) item.spyAttack)+"\n"+Integer.toString((int) item.spyDefense));
                }
        } else {
            this.view.findViewById(R.id.store_promo_bonus_item).setVisibility(View.INVISIBLE);
        }

        LinearLayout mainItemsLayout = (LinearLayout) this.view.findViewById(R.id.store_promo_product_items);
        // Cleared first so the row holds only the cells built below, in this order: points, gold,
        // then the listed items.
        mainItemsLayout.removeAllViews();

        // points and gold get cells of their own, each with an optional tag badge
        if (this.product.productPoints > 0) {
            View cell = LayoutInflater.from(getActivity()).inflate(R.layout.store_promo_item, mainItemsLayout, false);
            TextView count = (TextView) cell.findViewById(R.id.store_promo_item_count_label);
            count.setText(Long.toString(this.product.productPoints));
            ImageView image = (ImageView) cell.findViewById(R.id.store_promo_item_image_view);
            image.setImageResource(R.drawable.nobility_large);
            // A null tag hides the badge; any other value is shown as given, including an empty
            // string.
            if( this.product.pointsTag == null ) {
                cell.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.INVISIBLE);
            } else {
                cell.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.VISIBLE);
                TextView badge = (TextView) cell.findViewById(R.id.store_promo_item_badge_label);
                badge.setText(this.product.pointsTag);
            }
            mainItemsLayout.addView(cell);
        }
        if (this.product.productBalance > 0) {
            View cell = LayoutInflater.from(getActivity()).inflate(R.layout.store_promo_item, mainItemsLayout, false);
            TextView count = (TextView) cell.findViewById(R.id.store_promo_item_count_label);
            count.setText(Long.toString(this.product.productBalance));
            ImageView image = (ImageView) cell.findViewById(R.id.store_promo_item_image_view);
            image.setImageResource(R.drawable.gold_large);
            if( this.product.balanceTag == null ) {
                cell.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.INVISIBLE);
            } else {
                cell.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.VISIBLE);
                TextView badge = (TextView) cell.findViewById(R.id.store_promo_item_badge_label);
                badge.setText(this.product.balanceTag);
            }
            mainItemsLayout.addView(cell);
        }

        if( this.product.productItemList != null ) {
            for (Product.ProductItem item : this.product.productItemList) {
                // Compared by reference, so only the exact object picked as the bonus is skipped;
                // another item with the same id and count still gets a cell.
                if (item == bonusItem) {
                    continue;   // special case; we don't render the item twice if it's also the bonus item
                }
                View cell = LayoutInflater.from(getActivity()).inflate(R.layout.store_promo_item, mainItemsLayout, false);
                TextView count = (TextView) cell.findViewById(R.id.store_promo_item_count_label);
                count.setText(Integer.toString(item.itemCount));
                ImageView image = (ImageView) cell.findViewById(R.id.store_promo_item_image_view);
                core.mediaStore.fetchItemImage(item.itemId, true, image);
                if( item.tag == null ) {
                    cell.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.INVISIBLE);
                } else {
                    cell.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.VISIBLE);
                    TextView badge = (TextView) cell.findViewById(R.id.store_promo_item_badge_label);
                    badge.setText(item.tag);
                }
                mainItemsLayout.addView(cell);
            }
        }

        LinearLayout originalItemsLayout = (LinearLayout) this.view.findViewById(R.id.store_promo_original_product_items);
        // The original contents are drawn with a gray background and never show a badge, whatever
        // tags the items carry.
        originalItemsLayout.removeAllViews();
        if (this.product.originalPoints > 0) {
            View cell = LayoutInflater.from(getActivity()).inflate(R.layout.store_promo_item, originalItemsLayout, false);
            TextView count = (TextView) cell.findViewById(R.id.store_promo_item_count_label);
            count.setText(Long.toString(this.product.originalPoints));
            ImageView image = (ImageView) cell.findViewById(R.id.store_promo_item_image_view);
            image.setImageResource(R.drawable.nobility_large);
            ImageView background = (ImageView) cell.findViewById(R.id.store_promo_cell_background);
            background.setImageResource(R.drawable.bg_promo_item_gray);
            cell.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.INVISIBLE);
            originalItemsLayout.addView(cell);
        }
        if (this.product.originalBalance > 0) {
            View cell = LayoutInflater.from(getActivity()).inflate(R.layout.store_promo_item, originalItemsLayout, false);
            TextView count = (TextView) cell.findViewById(R.id.store_promo_item_count_label);
            count.setText(Long.toString(this.product.originalBalance));
            ImageView image = (ImageView) cell.findViewById(R.id.store_promo_item_image_view);
            image.setImageResource(R.drawable.gold_large);
            ImageView background = (ImageView) cell.findViewById(R.id.store_promo_cell_background);
            background.setImageResource(R.drawable.bg_promo_item_gray);
            cell.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.INVISIBLE);
            originalItemsLayout.addView(cell);
        }
        // Item images here are fetched with the same flag as the promo cells, so both rows use
        // matching image variants.
        if( this.product.originalItems != null ) {
            for (Product.ProductItem item : this.product.originalItems) {
                View cell = LayoutInflater.from(getActivity()).inflate(R.layout.store_promo_item, originalItemsLayout, false);
                TextView count = (TextView) cell.findViewById(R.id.store_promo_item_count_label);
                count.setText(Integer.toString(item.itemCount));
                ImageView image = (ImageView) cell.findViewById(R.id.store_promo_item_image_view);
                core.mediaStore.fetchItemImage(item.itemId, true, image);
                ImageView background = (ImageView) cell.findViewById(R.id.store_promo_cell_background);
                background.setImageResource(R.drawable.bg_promo_item_gray);
                cell.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.INVISIBLE);
                originalItemsLayout.addView(cell);
            }
        }

        // with three or more original elements, shrink them to fit
        if (originalItemsLayout.getChildCount() > 2) {
            // Each cell's fixed size is scaled by 0.8 and truncated, so a 100-pixel width becomes
            // 80; with two or fewer cells the sizes from the layout are kept.
            for (int i = 0; i < originalItemsLayout.getChildCount(); i++) {
                View child = originalItemsLayout.getChildAt(i);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                layoutParams.width = (int) (layoutParams.width * 0.8);
                layoutParams.height = (int) (layoutParams.height * 0.8);
                child.setLayoutParams(layoutParams);
            }
        }

        // More than one original cell gets the long strikeout image and exactly one gets the short
        // one; with no original cells the stroke keeps whatever the layout gives it.
        if (originalItemsLayout.getChildCount() > 1) {
            ImageView stroke = (ImageView) this.view.findViewById(R.id.store_promo_stroke);
            stroke.setImageResource(R.drawable.promo_strikeout_long);
        } else if (originalItemsLayout.getChildCount() > 0) {
            ImageView stroke = (ImageView) this.view.findViewById(R.id.store_promo_stroke);
            stroke.setImageResource(R.drawable.promo_strikeout_short);
        }

        return this.view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The timer is cancelled on pause and rebuilt in onResume or onStart, so no ticks run while
        // the dialog is in the background.
        if (this.timer != null) {
            this.timer.cancel();
            // Setting the field to null is what lets onResume see that a new timer is needed.
            this.timer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses the same conditions as the countdown branch in onStart. Because onStart runs just
        // before onResume, the null check stops a second timer when onStart has already built one;
        // after a pause alone, it is onResume that restarts the countdown.
        if (this.timer == null && this.product.isPromoActive() && this.product.promoEndTime != 0L) {
            this.timer = new Timer();
            // A zero first delay sets the label right away rather than one second later.
            this.timer.scheduleAtFixedRate(new UpdateCountDownTask(), 0, 1000L);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // An inactive promo keeps the layout as inflated and only disables the buy button; no
        // timer is started.
        if (this.product.isPromoActive()) {
            // without an end time, hide the timer and use the starter layout with its close button
            if ( this.product.promoEndTime != 0L ) {
                // The first tick is posted to the main thread, so the visibility changes below are
                // applied before the label is first updated.
                this.timer = new Timer();
                this.timer.scheduleAtFixedRate(new UpdateCountDownTask(), 0, 1000L);

                this.view.findViewById(R.id.store_promo_timer_group).setVisibility(View.VISIBLE);
                // In the countdown layout the bonus area is always removed, even if onCreateView
                // found a bonus item.
                this.view.findViewById(R.id.store_promo_bonus_item).setVisibility(View.GONE);
                this.view.findViewById(R.id.store_promo_close_btn_normal).setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.store_promo_close_btn_starter).setVisibility(View.GONE);
                this.view.findViewById(R.id.bonus_item_top_anchor_normal).setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.bonus_item_top_anchor_starter).setVisibility(View.GONE);
                this.view.findViewById(R.id.bonus_item_bottom_anchor_normal).setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.bonus_item_bottom_anchor_starter).setVisibility(View.GONE);
            } else {
                // The starter layout always shows the bonus area, overriding the visibility chosen
                // in onCreateView.
                this.view.findViewById(R.id.store_promo_bonus_item).setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.store_promo_timer_group).setVisibility(View.GONE);
                this.view.findViewById(R.id.store_promo_close_btn_normal).setVisibility(View.GONE);
                this.view.findViewById(R.id.store_promo_close_btn_starter).setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.bonus_item_top_anchor_normal).setVisibility(View.GONE);
                this.view.findViewById(R.id.bonus_item_top_anchor_starter).setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.bonus_item_bottom_anchor_normal).setVisibility(View.GONE);
                this.view.findViewById(R.id.bonus_item_bottom_anchor_starter).setVisibility(View.VISIBLE);
            }
        } else {
            this.view.findViewById(R.id.btn_promo_dialog_buy).setEnabled(false);
        }
    }

    protected void updateTimer() {
        // promoEndTime and the server clock are subtracted directly, so they must use the same
        // units; the result goes unchanged to formatHHMMSS.
        long timeLeft = this.product.promoEndTime - core.getCurrentServerTime();
        // Once the end time has passed, the buy button is disabled and the timer cancelled before
        // the dialog closes, so no more ticks run; the label is still set below, showing a
        // remaining time of zero.
        if (timeLeft < 0) {
            timeLeft = 0;
            this.view.findViewById(R.id.btn_promo_dialog_buy).setEnabled(false);
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }

            this.dismiss();
        }

        String timeLeftStr = Utility.formatHHMMSS(timeLeft);
        this.timerLabel.setText(timeLeftStr);
    }

}
