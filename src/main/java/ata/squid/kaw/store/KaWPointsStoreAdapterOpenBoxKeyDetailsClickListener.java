/*
 * Click handler for one points-store product row: builds an app intent for
 * BoxKeyDetailsCommonActivity carrying the captured product item's id and starts it from the
 * adapter's outer activity. The item is fixed when the listener is built, so each row needs its
 * own listener.
 */
package ata.squid.kaw.store;

import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.models.Product;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;

import java.util.Objects;

/**
 * Click listener that opens the box key details screen for one points store product item.
 */
public final class KaWPointsStoreAdapterOpenBoxKeyDetailsClickListener implements View.OnClickListener {
    public final PointsStoreActivity.KaWPointsStoreAdapter adapter;
    public final Product.ProductItem productItem;

    public KaWPointsStoreAdapterOpenBoxKeyDetailsClickListener(PointsStoreActivity.KaWPointsStoreAdapter kaWPointsStoreAdapter, Product.ProductItem productItem) {
        this.adapter = kaWPointsStoreAdapter;
        this.productItem = productItem;
    }

    @Override
    public final void onClick(View view) {
        PointsStoreActivity.KaWPointsStoreAdapter kaWPointsStoreAdapter = this.adapter;
        // Fails fast with a NullPointerException if the adapter reference is null.
        Objects.requireNonNull(kaWPointsStoreAdapter);
        // The intent is started from an activity, so it needs no new-task flag.
        Intent appIntent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
        // The details screen reads the product item's id from the "item_id" extra.
        appIntent.putExtra("item_id", this.productItem.itemId);
        // The outer activity is fetched through the adapter at click time.
        kaWPointsStoreAdapter.getOuterActivity().startActivity(appIntent);
    }
}
