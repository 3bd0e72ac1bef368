/*
 * Opens three store-related screens the way their callers open them, with the session rule logging
 * in before each test. The speedup popup must finish by itself. The signup screen gets a round
 * fetched through guildManager, and signing up must swap the signup button for the leave button.
 * The superpower screen's mithril button opens the amount picker as a DialogFragment, and buying
 * there must spend points and add the item.
 */
package ata.squid.kaw.store;

import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.store.SpeedupPopupCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildWarRoundDetail;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import ata.squid.kaw.profile.IndividualRoundSignupActivity;

/**
 * The speedup popup, the individual war round signup and the marketplace's amount picker, each opened
 * the way its caller opens it against the server stand-in, Aldric logged in (50 points, 5 mithril).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    @Test
    public void speedupPopupClosesRightAfterLogin() {
        // Right after login the popup finishes on its own, so the test only waits for isFinishing.
        SpeedupPopupActivity popup = open(SpeedupPopupActivity.class, ActivityUtils.appIntent(SpeedupPopupCommonActivity.class));
        idleUntil(popup::isFinishing);
    }

    @Test
    public void signingUpForTheRoundShowsTheLeaveButton() {
        // the profile's round row fetches the round fresh and hands it over
        AtomicReference<GuildWarRoundDetail> fetched = new AtomicReference<>();
        // The fetch is asynchronous; a failure throws inside the callback so the test fails with
        // the server's reason.
        SquidApplication.sharedApplication.guildManager.getIndividualRound(1, new RemoteClient.Callback<GuildWarRoundDetail>() {
            @Override
            public void onSuccess(GuildWarRoundDetail round) {
                fetched.set(round);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                throw new AssertionError(failure.toString());
            }
        });
        // The callback runs on the looper, so the fetched round is awaited before the screen is
        // opened with it.
        idleUntil(() -> fetched.get() != null);
        IndividualRoundSignupActivity signup = open(IndividualRoundSignupActivity.class,
                new Intent(SquidApplication.sharedApplication, IndividualRoundSignupActivity.class).putExtra("round", fetched.get()));
        // The round passed in the "round" extra fills the screen, so its title is checked first.
        assertTrue(texts(signup.getWindow().getDecorView()).contains("Round 1"));

        signup.signupButton.performClick();
        // The leave button appears once the server has accepted the signup, and the signup button
        // is hidden in the same update.
        idleUntil(() -> signup.findViewById(R.id.guild_round_leave).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, signup.signupButton.getVisibility());
    }

    @Test
    public void buyingMithrilInThePickerSpendsPoints() {
        SquidApplication app = SquidApplication.sharedApplication;
        SuperpowerActivity superpowers = open(SuperpowerActivity.class, ActivityUtils.appIntent(SuperpowerActivity.class));
        Button mithril = superpowers.findViewById(R.id.superpower_mithril_button);
        // The mithril button becomes visible only after the screen has loaded its data.
        idleUntil(() -> mithril.getVisibility() == View.VISIBLE);
        mithril.performClick();
        idleUntil(() -> superpowers.getSupportFragmentManager().findFragmentByTag(MarketplaceSelectFragment.class.getName()) != null);
        DialogFragment picker = (DialogFragment) superpowers.getSupportFragmentManager().findFragmentByTag(MarketplaceSelectFragment.class.getName());
        // The picker's view is built after its commit, and its item list fills later, so both are
        // awaited.
        idleUntil(() -> picker.getView() != null && texts(picker.getView()).contains("Item 104"));

        picker.getView().findViewById(R.id.marketplace_select_buy).performClick();
        // One of item 104 costs 10 points here: 50 − 10 = 40.
        idleUntil(() -> app.accountStore.getBankAccount().getPoints() == 40);
        // Five held plus one bought gives 6.
        assertEquals(6, app.accountStore.getInventory().getItem(104).getCount());
    }
}
