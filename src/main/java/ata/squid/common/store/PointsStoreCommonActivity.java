package ata.squid.common.store;

import ata.squid.common.BaseIABActivity;

/**
 * The points store, where points and gold are bought; the app's subclass does the work.
 */
public abstract class PointsStoreCommonActivity extends BaseIABActivity {
}
