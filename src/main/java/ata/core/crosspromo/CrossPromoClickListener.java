/*
 * Callback contract for clicks on promoted games.
 */
package ata.core.crosspromo;

/**
 * Told when a promoted game is clicked: viewId 1 for a list row, 2 for a banner.
 */
interface CrossPromoClickListener {
    void onGamePromoClick(CrossPromo promo, int viewId);
}
