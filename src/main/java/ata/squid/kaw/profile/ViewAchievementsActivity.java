/*
 * Subclass of the common achievements screen that declares no members, so all of its behavior is
 * inherited.
 */
package ata.squid.kaw.profile;

import ata.squid.common.profile.ViewAchievementsCommonActivity;

public class ViewAchievementsActivity extends ViewAchievementsCommonActivity {
}
