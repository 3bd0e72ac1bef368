package ata.squid.common.mission;

import ata.squid.common.BaseActivity;

/**
 * The missions screen; it hears of the attempts made from its mission dialogs.
 */
public abstract class MissionCommonActivity extends BaseActivity implements MissionResultListener {
}
