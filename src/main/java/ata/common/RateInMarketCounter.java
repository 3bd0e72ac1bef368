/*
 * Asks the player to rate the game when the inherited Counter logic calls fire, with 5 passed to
 * the base constructor. Accepting reports success and opens the market link from resources.
 * Declining reports failure.
 */
package ata.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

public class RateInMarketCounter extends Counter {
    /**
     * This value is handed to the Counter constructor, and Counter decides how it is used.
     */
    private static int RATE_IN_MARKET_COUNT = 5;

    public RateInMarketCounter(SquidApplication application) {
        super(application, RATE_IN_MARKET_COUNT);
    }

    @Override
    protected void fire(final Activity activity) {
        ActivityUtils.showConfirmationDialog(activity, activity.getString(R.string.message_rate_game),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // success() is called before the view intent starts, so the outcome is already
                    // reported even if startActivity throws.
                    success();
                    // Go to Google Play
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(core.getString(R.string.market_link)));
                    activity.startActivity(intent);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    failure();
                }
            }
        );
    }

}
