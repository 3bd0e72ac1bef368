package ata.squid.common.fight;

import ata.squid.common.BaseActivity;

/**
 * The result of an action against another player (extras fight_result, action_id). Its content comes with the battles area.
 */
public abstract class AttackCommonActivity extends BaseActivity {
}
