package ata.squid.common.store;

import ata.squid.common.BaseActivity;

/**
 * Speedup popup; the app's subclass closes it right after login.
 */
public abstract class SpeedupPopupCommonActivity extends BaseActivity {
}
