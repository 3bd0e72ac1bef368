package ata.squid.common;

/**
 * Base of the screens that may start an in-app purchase or the out-of-troops flow (home, combat,
 * guild, group mission and out-of-troops screens). Purchases go through
 * core.androidStoreManager, whose billing callbacks need nothing more from the activity.
 */
public abstract class BaseIABActivity extends BaseActivity {
}
