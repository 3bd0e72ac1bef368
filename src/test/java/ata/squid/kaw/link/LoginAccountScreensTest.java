/*
 * Drives the login screen from a new player's first run. existingAccountFromTheFirstRun starts
 * GameServer, opens LoginCommonActivity, answers the name screen with an existing-account choice
 * and hands its result back; logInFromTheFirstRun goes on to fill in and submit the account form.
 * These screens are started for result, so each step takes the intent from the login screen's
 * shadow, opens it with open, and returns its result through receiveResult. The login screen is
 * kept in the static login field, so the tests and LinkScreensTest can wait for it to finish;
 * @After closes screens and stops the server.
 */
package ata.squid.kaw.link;

import static ata.squid.kaw.StandInSession.closeScreens;
import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.clickDialogButton;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.logInTo;
import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import ata.common.ActivityUtils;
import ata.squid.common.LoginCommonActivity;
import ata.squid.common.link.connect.LoginAccountCommonActivity;
import ata.squid.common.link.verification.LoginVerificationCommonActivity;
import ata.squid.common.tutorial.ChooseUsernameCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.link.connect.LoginAccountActivity;
import ata.squid.kaw.link.verification.LoginVerificationActivity;
import ata.squid.kaw.settings.AccountManagementActivity;
import server.GameServer;

/**
 * Logging in to an existing account from a new player's first run (username and password, then the code with its
 * resend button), the cross-promotion link code of account management, and the e-mail link's way into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAccountScreensTest {
    /**
     * Reassigned on every call of existingAccountFromTheFirstRun; it is static so lambdas here and
     * LinkScreensTest read the latest login screen.
     */
    static LoginCommonActivity login;

    @After
    public void stopServer() {
        closeScreens();
        GameServer.stop();
    }

    /**
     * A new player's guest login opens the name screen, where "Login with ATA" hands back to the login screen;
     * it opens LoginAccountActivity, whose entries the login screen then sends. Returns the login screen.
     */
    static ShadowActivity logInFromTheFirstRun(String username, String password) throws Exception {
        // Choice 1 is the ATA option, after which the login screen starts the account form for
        // result.
        ShadowActivity shadowLogin = existingAccountFromTheFirstRun(1);
        ShadowActivity.IntentForResult form = shadowLogin.getNextStartedActivityForResult();
        assertEquals(LoginAccountCommonActivity.class.getCanonicalName(), form.intent.getAction());
        LoginAccountActivity account = open(LoginAccountActivity.class, new Intent(form.intent));
        ((TextView) account.findViewById(R.id.username_input)).setText(username);
        ((TextView) account.findViewById(R.id.password_input)).setText(password);
        account.findViewById(R.id.confirmation_button).performClick();
        // The form finishes on confirm even with an empty password; any check of the entries comes
        // later, once the login screen sends them.
        assertTrue(account.isFinishing());
        // Handing back the form's result is what makes the login screen send the username and
        // password.
        shadowLogin.receiveResult(form.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        return shadowLogin;
    }

    /** The guest login's name screen, whose existing-account choice (0 Facebook, 1 ATA) hands back to the login screen. */
    private static ShadowActivity existingAccountFromTheFirstRun(int choice) throws Exception {
        // Starting the server here lets tests that only call these helpers run without starting it
        // themselves.
        GameServer.start();
        login = open(LoginCommonActivity.class, new Intent(LoginCommonActivity.class.getCanonicalName()));
        ShadowActivity shadowLogin = shadowOf(login);
        // The guest login comes before the name screen is started, so the test waits for the
        // intent instead of taking it at once.
        waitFor(() -> shadowLogin.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult name = shadowLogin.getNextStartedActivityForResult();
        Activity nameScreen = open(ChooseUsernameCommonActivity.class, new Intent(name.intent));
        nameScreen.findViewById(R.id.tutorial_choose_username_existing).performClick();
        // The latest alert dialog is the existing-account list, and clickOnItem picks its row by
        // the choice index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        assertTrue(nameScreen.isFinishing());
        // The name screen's result goes back with its result code and no intent.
        shadowLogin.receiveResult(name.intent, shadowOf(nameScreen).getResultCode(), null);
        return shadowLogin;
    }

    /** A wrong code shows the server's message; its OK opens the code screen again, where the code sent logs in. */
    @Test
    public void existingAccountFromTheFirstRunAsksForTheCodeThenLogsIn() throws Exception {
        ShadowActivity shadowLogin = logInFromTheFirstRun("Aldric", "secret");
        // The first pass enters a wrong code; null on the second pass means entering the code the
        // server stored for this request.
        for (String code : new String[]{"000000", null}) {
            // the password login comes right after the guest login: its answer may wait for the tech tree on a delayed post
            waitFor(() -> shadowLogin.peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult asked = shadowLogin.getNextStartedActivityForResult();
            assertEquals(LoginVerificationCommonActivity.class.getCanonicalName(), asked.intent.getAction());
            LoginVerificationActivity verification = open(LoginVerificationActivity.class, new Intent(asked.intent));
            if (code == null) LinkScreensTest.enterCode(verification);
            else LinkScreensTest.enterCode(verification, code);
            assertTrue(verification.isFinishing());
            shadowLogin.receiveResult(asked.intent, shadowOf(verification).getResultCode(), shadowOf(verification).getResultIntent());
            if (code != null) {
                waitFor(() -> dialogTexts().contains("That code is not right."));
                // OK on the error dialog makes the login screen start the code screen again, which
                // the next pass of the loop picks up.
                clickDialogButton(ActivityUtils.tr(R.string._ok).toString());
            }
        }
        waitFor(() -> login.isFinishing());
        // The login screen finishes with LOGGED_IN_SUCCESSFULLY once the code is accepted.
        assertEquals(LoginCommonActivity.LOGGED_IN_SUCCESSFULLY, shadowLogin.getResultCode());
        assertEquals("Aldric", SquidApplication.sharedApplication.accountStore.getPlayer().username);
    }

    @Test
    public void facebookLoginFromTheFirstRunReachesItsPlayer() throws Exception {
        // LoginManager.nextUser chooses the user the Facebook login returns; fb-cedric belongs to
        // an existing player, so no name screen follows.
        LoginManager.nextUser = "fb-cedric";
        existingAccountFromTheFirstRun(0);
        waitFor(() -> login.isFinishing());
        assertEquals(LoginCommonActivity.LOGGED_IN_SUCCESSFULLY, shadowOf(login).getResultCode());
        assertEquals("Cedric", SquidApplication.sharedApplication.accountStore.getPlayer().username);
    }

    /** A Facebook user whom no player has yet takes the new player's path: the name screen again. */
    @Test
    public void facebookLoginOfANewUserStartsANewPlayer() throws Exception {
        // Choice 0 is the Facebook option. With a user who has no player, the login screen starts
        // the name screen again and stays open.
        ShadowActivity shadowLogin = existingAccountFromTheFirstRun(0);
        waitFor(() -> shadowLogin.peekNextStartedActivityForResult() != null);
        assertEquals(ChooseUsernameCommonActivity.class.getCanonicalName(), shadowLogin.getNextStartedActivityForResult().intent.getAction());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyPasswordShowsTheServersMessageOnTheLoginScreen() throws Exception {
        // The empty password gets past the form, and the server's refusal appears on the login
        // screen, which stays open.
        logInFromTheFirstRun("Aldric", "");
        waitFor(() -> dialogTexts().contains("Wrong username or password."));
        assertFalse(login.isFinishing());
    }

    /** Once the code's countdown ends the resend button shows; it asks for a new code, whose countdown hides it again. */
    @Test
    public void resendButtonAsksForANewCodeAndRestartsTheCountdown() throws Exception {
        ShadowActivity shadowLogin = logInFromTheFirstRun("Aldric", "secret");
        waitFor(() -> shadowLogin.peekNextStartedActivityForResult() != null);
        LoginVerificationActivity verification = open(LoginVerificationActivity.class, shadowLogin.getNextStartedActivityForResult().intent);
        View resend = verification.findViewById(R.id.resend_code_button), waiting = verification.findViewById(R.id.resend_code_disabled_button);
        // Right after the code screen opens, the resend button is hidden and the disabled button
        // is shown.
        assertEquals(View.GONE, resend.getVisibility());
        assertEquals(View.VISIBLE, waiting.getVisibility());

        // Advancing the main looper by 601 seconds of clock time lets the countdown run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // After the request the disabled button and the timer show again and resend is hidden,
        // which means a new countdown has started.
        idleUntil(() -> waiting.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, resend.getVisibility());
        assertEquals(View.VISIBLE, verification.findViewById(R.id.resend_code_timer).getVisibility());
    }

    @Test
    public void crossPromoRowGivesTheLinkCodeAndCopiesIt() throws Exception {
        GameServer.start();
        // The server hands out this campaign object; its description and name appear in the two
        // dialogs below.
        GameServer.state.crossPromoCampaign = JsonParser.parseString(
                "{\"id\": 7, \"name\": \"Partner Quest\", \"description\": \"Link your account to get a reward there.\"}").getAsJsonObject();
        logInTo("rt-1");
        AccountManagementActivity account = open(AccountManagementActivity.class, ActivityUtils.appIntent(AccountManagementActivity.class));
        // The account screen's signed-in text shows that it has loaded before the cross-promotion
        // row is checked.
        idleUntil(() -> texts(account.getWindow().getDecorView()).contains("Signed in to your account"));
        View row = account.findViewById(R.id.account_management_crosspromo_link);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        // The first dialog explains the campaign, and its OK asks the server for the link code.
        String confirm = dialogTexts();
        assertTrue(confirm, confirm.contains("Link your account to get a reward there."));
        clickDialogButton(ActivityUtils.tr(R.string._ok).toString());
        idleUntil(() -> dialogTexts().contains("LINK-1"));
        assertTrue(dialogTexts().contains("Partner Quest"));
        // OK on the code dialog copies the code to the clipboard, and the copy is checked there
        // after the confirmation dialog appears.
        clickDialogButton(ActivityUtils.tr(R.string._ok).toString());
        idleUntil(() -> dialogTexts().contains("Link code copied!"));
        ClipboardManager clipboard = (ClipboardManager) account.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("LINK-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The e-mail link (https://127.0.0.1/...?token=...) reaches the home screen through the manifest's VIEW filter. */
    @Test
    public void emailLinkOpensTheHomeScreen() {
        // resolveActivity matches the intent against the manifest's intent filters, and
        // MATCH_DEFAULT_ONLY keeps only activities that declare the DEFAULT category.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/link?token=ml-new@example.com"));
        String screen = SquidApplication.sharedApplication.getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        assertEquals(HomeActivity.class.getName(), screen);
    }
}
