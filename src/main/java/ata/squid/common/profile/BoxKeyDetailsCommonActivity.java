package ata.squid.common.profile;

import ata.squid.common.BaseActivity;

/**
 * A box or key item and its possible rewards (extra item_id). Its content comes with the profiles area.
 */
public abstract class BoxKeyDetailsCommonActivity extends BaseActivity {
}
