package ata.squid.common.fight;

import ata.squid.common.BaseIABActivity;

/**
 * The list of players to attack. Its content comes with the battles area.
 */
public abstract class BattleListCommonActivity extends BaseIABActivity {
}
