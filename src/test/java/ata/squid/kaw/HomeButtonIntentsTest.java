/*
 * Resolves each home-screen button's intent through the package manager against the app's manifest
 * and checks which activity answers. Each row gives the button, the action it sends (or null), and
 * the class expected to handle it. A common action is answered by its kaw subclass where one
 * exists, so a missing or misplaced intent filter fails with the button's name.
 */
package ata.squid.kaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each button of the home screen sends an intent that the manifest routes to the screen it names:
 * an action named after a common screen class (ActivityUtils.appIntent), or an explicit class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeButtonIntentsTest {
    /**
     * Package prefixes for the shared screens and the kaw-specific ones.
     */
    private static final String C = "ata.squid.common.";
    private static final String K = "ata.squid.kaw.";

    /** Button, action sent (null: explicit intent to the answering class), answering class. */
    private static final String[][] BUTTONS = {
            {"kingdom", C + "kingdom.KingdomCommonActivity", K + "kingdom.KingdomActivity"},
            {"battle", null, K + "battle.CombatActivity"},
            {"missions/competitions", null, K + "competition.CompetitionActivity"},
            {"legends", null, K + "legends.LegendsActivity"},
            {"guild", C + "guild.GuildProfileCommonActivity", K + "guild.GuildProfileActivity"},
            {"allies", C + "allies.MyAlliesCommonActivity", K + "allies.MyAlliesActivity"},
            {"leaders", C + "leaderboard.UserLeaderBoardCommonActivity", K + "leaderboard.UserLeaderBoardActivity"},
            {"marketplace", C + "store.MarketplaceGridCommonActivity", K + "store.MarketplaceGridActivity"},
            {"profile", C + "profile.ViewOwnProfileCommonActivity", K + "profile.ViewOwnProfileActivity"},
            {"forums", C + "social.ForumCommonActivity", C + "social.ForumCommonActivity"},
            {"help", C + "HelpCommonActivity", C + "HelpCommonActivity"},
            {"feedback", null, C + "FeedbackCommonActivity"},
            {"settings", K + "settings.SettingsPageActivity", K + "settings.SettingsPageActivity"},
            {"home", C + "HomeCommonActivity", K + "HomeActivity"},
    };

    @Test
    public void everyHomeButtonResolvesToItsDeclaredScreen() {
        Context context = RuntimeEnvironment.getApplication();
        for (String[] button : BUTTONS) {
            // With an action, the intent is limited to this package so no other app's filter can
            // answer. Without one, the explicit class must simply be declared.
            Intent intent = button[1] != null
                    ? new Intent(button[1]).setPackage(context.getPackageName())
                    : new Intent().setClassName(context, button[2]);
            // MATCH_DEFAULT_ONLY keeps only filters with the DEFAULT category, which startActivity
            // requires for implicit intents.
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            assertNotNull(button[0] + " resolves to no activity", info);
            // The button name is the assertion message, so a failing row names its button.
            assertEquals(button[0], button[2], info.activityInfo.name);
        }
    }
}
