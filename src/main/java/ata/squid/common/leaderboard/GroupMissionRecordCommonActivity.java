package ata.squid.common.leaderboard;

import ata.squid.common.BaseActivity;

/**
 * The group mission records of the leaderboards; the app's subclass does the work.
 */
public abstract class GroupMissionRecordCommonActivity extends BaseActivity {
}
