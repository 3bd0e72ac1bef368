package ata.squid.common.store;

import ata.squid.common.BaseIABActivity;

/**
 * The marketplace. Its content comes with the marketplace area.
 */
public abstract class MarketplaceGridCommonActivity extends BaseIABActivity {
}
