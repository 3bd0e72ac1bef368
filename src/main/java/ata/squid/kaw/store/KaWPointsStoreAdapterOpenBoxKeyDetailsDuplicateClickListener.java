/*
 * Row listener for the points store that builds the box key details intent with the captured
 * item's id and starts it from the adapter's outer activity. It shares no code with its sibling
 * listener, so a change to the extra key or the target screen has to be made in both classes to
 * keep them in step.
 */
package ata.squid.kaw.store;

import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.models.Product;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;

import java.util.Objects;

/**
 * Same behavior as the sibling listener: opens the box key details screen for the captured product
 * item.
 */
public final class KaWPointsStoreAdapterOpenBoxKeyDetailsDuplicateClickListener implements View.OnClickListener {
    /**
     * Adapter whose outer activity starts the details screen; set once.
     */
    public final PointsStoreActivity.KaWPointsStoreAdapter adapter;
    /**
     * Product item whose itemId is sent; fixed when the row binds the listener.
     */
    public final Product.ProductItem productItem;

    public KaWPointsStoreAdapterOpenBoxKeyDetailsDuplicateClickListener(PointsStoreActivity.KaWPointsStoreAdapter kaWPointsStoreAdapter, Product.ProductItem productItem) {
        this.adapter = kaWPointsStoreAdapter;
        this.productItem = productItem;
    }

    @Override
    public final void onClick(View view) {
        PointsStoreActivity.KaWPointsStoreAdapter kaWPointsStoreAdapter = this.adapter;
        // Throws a NullPointerException right away if the adapter is null, before any intent is
        // built.
        Objects.requireNonNull(kaWPointsStoreAdapter);
        Intent appIntent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
        // The target screen looks up the item by this "item_id" extra.
        appIntent.putExtra("item_id", this.productItem.itemId);
        // Started from an activity context, so no new-task flag is needed.
        kaWPointsStoreAdapter.getOuterActivity().startActivity(appIntent);
    }
}
