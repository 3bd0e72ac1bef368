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
    public final PointsStoreActivity.KaWPointsStoreAdapter f$0;
    public final Product.ProductItem f$1;

    public KaWPointsStoreAdapterOpenBoxKeyDetailsDuplicateClickListener(PointsStoreActivity.KaWPointsStoreAdapter kaWPointsStoreAdapter, Product.ProductItem productItem) {
        this.f$0 = kaWPointsStoreAdapter;
        this.f$1 = productItem;
    }

    @Override
    public final void onClick(View view) {
        PointsStoreActivity.KaWPointsStoreAdapter kaWPointsStoreAdapter = this.f$0;
        // Throws a NullPointerException right away if the adapter is null, before any intent is
        // built.
        Objects.requireNonNull(kaWPointsStoreAdapter);
        Intent appIntent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
        // The target screen looks up the item by this "item_id" extra.
        appIntent.putExtra("item_id", this.f$1.itemId);
        kaWPointsStoreAdapter.getOuterActivity().startActivity(appIntent);
    }
}
