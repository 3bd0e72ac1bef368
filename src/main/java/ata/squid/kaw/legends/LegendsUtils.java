/*
 * Loads an avatar into an ImageView for a legend row, sending the special player avatar id to the
 * current player's own avatar and any other id to the quest NPC thumbnail with a placeholder.
 */
package ata.squid.kaw.legends;

import android.widget.ImageView;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Player;

public class LegendsUtils {

    private static int PLAYER_NPC_AVATAR_ID = 64;

    public static boolean isPlayerAvatar(int id) {
        return id == PLAYER_NPC_AVATAR_ID;
    }

    private static void fetchPlayerBannerImage(ImageView image) {

        Player sharedPlayer = SquidApplication.sharedApplication.accountStore.getPlayer();
        SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(
                1, sharedPlayer.avatarId, 0L, false, image);
    }

    public static void fetchAvatarImage(int avatarId, int placeholderResId, ImageView image, boolean large) {

        // Clears the view first so a reused row does not keep its earlier image.
        image.setImageDrawable(null);

        if (LegendsUtils.isPlayerAvatar(avatarId)) {
            fetchPlayerBannerImage(image);
        } else {
            SquidApplication.sharedApplication.mediaStore.fetchQuestNPCThumbnail(avatarId, placeholderResId, image, large);
        }
    }
}
