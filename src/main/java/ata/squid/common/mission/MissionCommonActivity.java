package ata.squid.common.mission;

import ata.squid.common.BaseActivity;

/**
 * The missions screen. Its content comes with the missions area.
 */
public abstract class MissionCommonActivity extends BaseActivity {
}
