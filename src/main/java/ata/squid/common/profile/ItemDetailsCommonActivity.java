package ata.squid.common.profile;

import ata.squid.common.BaseActivity;

/**
 * Full-screen item details. Its content comes with the profiles area.
 */
public abstract class ItemDetailsCommonActivity extends BaseActivity {
}
