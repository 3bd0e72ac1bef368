package ata.squid.common.profile;

import ata.squid.common.BaseActivity;

/**
 * The player's own profile. Its content comes with the profiles area.
 */
public abstract class ViewOwnProfileCommonActivity extends BaseActivity {
}
