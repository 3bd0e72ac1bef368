/*
 * Walks the password sign-up path on a running server: the e-mail typed on the landing screen
 * arrives prefilled on the sign-up form, an empty password is refused with a dialog, and a filled
 * one starts the e-mail-sent screen carrying the address. Screens are opened one at a time from
 * the intent the previous one started, which nextStarted waits for and checks.
 */
package ata.squid.kaw.link;

import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ata.common.ActivityUtils;
import ata.squid.common.link.AtaCreateAccountCommonActivity;
import ata.squid.common.link.AtaCreateAccountLandingCommonActivity;
import ata.squid.common.link.EmailSentCommonActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

/** Signing up with a password, reached from the sign-up landing, as Brienne who has no account yet. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountFormScreenTest {
    @Rule
    public final TestRule session = StandInSession.serverRunning();

    /**
     * Waits until the screen has started another activity, asserts that the intent's action is the
     * target class's canonical name, and returns the intent so open can build that screen.
     */
    private static Intent nextStarted(Activity screen, Class<?> action) {
        // A one-element array lets the lambda store the intent it polled, because a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(action.getCanonicalName(), next[0].getAction());
        return next[0];
    }

    @Test
    public void passwordSignUpAsksForThePasswordThenSendsTheMail() throws Exception {
        // The rt-2 login belongs to the player who has no account yet.
        StandInSession.logInTo("rt-2");
        AtaCreateAccountLandingCommonActivity landing = open(AtaCreateAccountLandingCommonActivity.class,
                ActivityUtils.appIntent(AtaCreateAccountLandingCommonActivity.class));
        ((TextView) landing.findViewById(R.id.ata_create_account_landing_email)).setText("brienne@example.com");
        // The password button carries the landing's e-mail over to the full form.
        landing.findViewById(R.id.ata_create_account_landing_password_redirect).performClick();
        AtaCreateAccountCommonActivity form = open(AtaCreateAccountCommonActivity.class, nextStarted(landing, AtaCreateAccountCommonActivity.class));
        assertEquals("brienne@example.com", ((TextView) form.findViewById(R.id.ata_create_account_email)).getText().toString());

        form.findViewById(R.id.ata_create_account_sign_up).performClick();
        // With the password still empty, sign-up shows the nonempty-password restriction instead
        // of starting a screen.
        idleUntil(() -> dialogTexts().contains(form.getString(R.string.ata_create_account_nonempty_password_restriction)));

        ((TextView) form.findViewById(R.id.ata_create_account_password)).setText("pw1");
        form.findViewById(R.id.ata_create_account_sign_up).performClick();
        // The address reaches the e-mail-sent screen as its email extra.
        Intent sent = nextStarted(form, EmailSentCommonActivity.class);
        assertEquals("brienne@example.com", sent.getStringExtra("email"));
    }
}
