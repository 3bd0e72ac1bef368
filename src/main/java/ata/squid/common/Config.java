/*
 * Holds item and achievement ids that are parsed from string resources when the class first loads.
 * getId uses Integer.valueOf, so a non-numeric resource throws, and
 * SquidApplication.sharedApplication must already be set.
 */
package ata.squid.common;

import ata.squid.core.application.SquidApplication;

/*
 * Configuration constants
 */
public final class Config {

    public static final int ALLY_SLOT_UPGRADE_ITEM_ID = getId(R.string.ally_slot_upgrade_item_id);
    public static final int HIGHLANDS_ACHIEVEMENT_ID = getId(R.string.highlands_achievement_id);
    public static final int ALCHEMIST_ACHIEVEMENT_ID = getId(R.string.alchemist_achievement_id);

    public static final int MODERATOR_ACHIEVEMENT_ID = getId(R.string.moderator_achievement_id);

    private static int getId(int stringId) {
        return Integer.valueOf(SquidApplication.sharedApplication.getResources().getString(stringId));
    }
}
