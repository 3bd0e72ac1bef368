/*
 * A TextView that is its own click listener. onLogin shows it with the promo product's name only
 * when the application's store manager has a cached product whose promo is active, and hides it
 * otherwise; a click is forwarded to the listener set through setListener.
 */
package ata.squid.kaw.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ata.core.models.Product;
import ata.squid.core.application.SquidApplication;

/**
 * Panel that shows the cached promo product while its promo is active; a tap asks the listener to
 * show the promo dialog.
 */
public class MarketplacePromoPanel extends TextView implements View.OnClickListener {

    public interface MarketplacePromoPanelListener {
        void displayPromoDialog();
    }

    /**
     * Null until setListener and again after onPause; onClick checks it before calling.
     */
    private MarketplacePromoPanelListener listener;

    public MarketplacePromoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setListener(MarketplacePromoPanelListener listener) {
        this.listener = listener;
    }

    public void onLogin() {
        Product product = SquidApplication.sharedApplication.androidStoreManager.getCachedPromoProduct();
        // A missing product counts as inactive, so the panel goes GONE and keeps its old text.
        boolean active = product != null && product.isPromoActive();
        setVisibility(active ? View.VISIBLE : View.GONE);
        if (active) {
            setText(product.name);
        }
    }

    /**
     * Dropping the listener here means taps do nothing until setListener is called again.
     */
    public void onPause() {
        listener = null;
    }

    @Override
    public void onClick(View v) {
        if (isEnabled() && listener != null) {
            listener.displayPromoDialog();
        }
    }
}
