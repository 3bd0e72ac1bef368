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
    public final PointsStoreActivity.KaWPointsStoreAdapter f$0;
    public final Product.ProductItem f$1;

    public KaWPointsStoreAdapterOpenBoxKeyDetailsClickListener(PointsStoreActivity.KaWPointsStoreAdapter kaWPointsStoreAdapter, Product.ProductItem productItem) {
        this.f$0 = kaWPointsStoreAdapter;
        this.f$1 = productItem;
    }

    @Override
    public final void onClick(View view) {
        PointsStoreActivity.KaWPointsStoreAdapter kaWPointsStoreAdapter = this.f$0;
        // Fails fast with a NullPointerException if the adapter reference is null.
        Objects.requireNonNull(kaWPointsStoreAdapter);
        Intent appIntent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
        // The details screen reads the product item's id from the "item_id" extra.
        appIntent.putExtra("item_id", this.f$1.itemId);
        kaWPointsStoreAdapter.getOuterActivity().startActivity(appIntent);
    }
}
