/*
 * Data model of one split test assignment; baseName is not read from JSON and is set by other
 * code.
 */
package ata.squid.core.models.user;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * The variation of an A/B test the player is in.
 */
public class UserSplitTest extends Model {
    public static final int VARIATION_CONTROL = 0;
    /** preference key under which the starter avatar variation is kept */
    public static final String FEATURE_STARTER_AVATAR_SELECTION = "starter_avatar_selection";
    /** name prefix of the tests that show other item images */
    public static final String UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME = "ui_alt_item_image";
    public static final int UI_ALT_ITEM_IMAGE_SHOW = 1;

    public String name;
    public int variation;
    /** the full test name, kept when tests are stored under a shared name */
    @JsonModel.NotJson
    public String baseName;

    public int effectiveVariation() {
        // Returns variation unchanged, so 0 here means the control group, VARIATION_CONTROL.
        return variation;
    }
}
