package ata.squid.common.quest;

import ata.squid.common.BaseActivity;

/**
 * The list of questlines (legends); the app's subclass does the work.
 */
public abstract class QuestlineCommonActivity extends BaseActivity {
}
