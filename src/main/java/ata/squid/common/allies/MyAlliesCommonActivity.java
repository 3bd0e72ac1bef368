package ata.squid.common.allies;

import ata.squid.common.BaseActivity;

/**
 * The player's allies. Its content comes with the allies area.
 */
public abstract class MyAlliesCommonActivity extends BaseActivity {
}
