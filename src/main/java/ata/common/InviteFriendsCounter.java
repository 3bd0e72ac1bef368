/*
 * Subclasses Counter with a fire that shows a confirmation dialog. Confirming calls success and
 * opens a system chooser for a plain-text share of the invite message, built with the player's
 * username; cancelling calls failure.
 */
package ata.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

/**
 * Counter whose fire asks the user to invite friends. Confirming reports success and opens a share
 * of the invite message; cancelling reports failure.
 */
public class InviteFriendsCounter extends Counter {

    /**
     * Count handed to the Counter constructor.
     */
    private static final int INVITE_COUNT = 10;

    public InviteFriendsCounter(SquidApplication core) {
        super(core, INVITE_COUNT);
    }

    @Override
    protected void fire(final Activity activity) {
        ActivityUtils.showConfirmationDialog(activity, ActivityUtils.tr(R.string.lt_x_invite), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reported before the chooser opens, so it counts even if no share follows.
                success();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        ActivityUtils.tr(R.string.invite_sms_message, core.accountStore.getPlayer().username).toString());
                sharingIntent.setType("text/plain");
                activity.startActivity(Intent.createChooser(sharingIntent, ActivityUtils.tr(R.string.lt_x_invite)));
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failure();
            }
        });
    }
}
