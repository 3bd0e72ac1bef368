package ata.squid.common.profile;

import ata.squid.common.BaseActivity;

/**
 * One achievement and its level (extras achievement_id, level). Its content comes with the profiles area.
 */
public abstract class ViewAchievementDetailsCommonActivity extends BaseActivity {
}
