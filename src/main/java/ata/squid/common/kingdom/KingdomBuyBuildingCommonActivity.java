package ata.squid.common.kingdom;

import ata.squid.common.BaseActivity;

/**
 * Buying a building for a land of the kingdom; the app's subclass does the work.
 */
public abstract class KingdomBuyBuildingCommonActivity extends BaseActivity {
}
