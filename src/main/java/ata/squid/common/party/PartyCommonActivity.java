package ata.squid.common.party;

import ata.squid.common.BaseActivity;

/**
 * The party mission screen. Its content comes with the group missions area.
 */
public abstract class PartyCommonActivity extends BaseActivity {
}
