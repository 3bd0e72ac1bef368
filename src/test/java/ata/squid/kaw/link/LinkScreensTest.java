/*
 * Runs the account screens end to end against GameServer: sign-up with a code, linking two
 * players, changing password and e-mail, e-mail-only sign-up with its link, and e-mail login. Each
 * step opens a screen from the intent the previous one started, which nextStarted checks by
 * action. Fields are filled with type, and enterCode fills the six code boxes, by default with the
 * code the server stored for the screen's request token. The static helpers are shared with
 * LoginAccountScreensTest, and the @After method leaves no screens open and the server stopped, so
 * every test starts it afresh through a login call.
 */
package ata.squid.kaw.link;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ata.common.ActivityUtils;
import ata.core.accounts.AccountAuthenticator;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.link.AtaAccountCommonActivity;
import ata.squid.common.link.AtaChangeEmailCommonActivity;
import ata.squid.common.link.AtaChangePasswordCommonActivity;
import ata.squid.common.link.AtaCreateAccountLandingCommonActivity;
import ata.squid.common.link.AtaLinkAccountCommonActivity;
import ata.squid.common.link.AtaLinkAccountLandingCommonActivity;
import ata.squid.common.link.AtaLoginAccountCommonActivity;
import ata.squid.common.link.AtaLoginAccountLandingCommonActivity;
import ata.squid.common.link.EmailSentCommonActivity;
import ata.squid.common.link.LinkSelectionCommonActivity;
import ata.squid.common.link.success.ChangeEmailSuccessCommonActivity;
import ata.squid.common.link.success.ChangePasswordSuccessCommonActivity;
import ata.squid.common.link.success.CreateAccountSuccessCommonActivity;
import ata.squid.common.link.verification.ChangeEmailVerificationCommonActivity;
import ata.squid.common.link.verification.CreateAccountVerificationCommonActivity;
import ata.squid.common.link.verification.LinkVerificationCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.link.connect.ConnectAccountActivity;
import ata.squid.kaw.link.verification.ChangeEmailVerificationActivity;
import ata.squid.kaw.link.verification.CreateAccountVerificationActivity;
import ata.squid.kaw.link.verification.LinkVerificationActivity;
import ata.squid.kaw.link.verification.LoginVerificationActivity;
import ata.squid.kaw.StandInSession;
import server.GameServer;

/** The account screens: create or link an account, change e-mail and password, codes, e-mail links. */
@RunWith(RobolectricTestRunner.class)
public class LinkScreensTest {

    /**
     * Runs after every test, even a failing one, so the next test never inherits open screens or a
     * running server.
     */
    @After
    public void stopServer() {
        StandInSession.closeScreens();
        GameServer.stop();
    }


    /**
     * Polls the screen's next started intent into the one-element array until one appears, then
     * asserts that its action is the target class's canonical name. It is package-private so
     * LoginAccountScreensTest and keep can reuse it.
     */
    static Intent nextStarted(Activity screen, Class<?> action) throws InterruptedException {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(action.getCanonicalName(), next[0].getAction());
        return next[0];
    }

    /**
     * The view with that id must be a TextView, or the cast throws.
     */
    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Types the code that the stand-in sent for the screen's request, as the player reads it from the mail. */
    static void enterCode(Activity screen) {
        // Looks the code up in GameServer.state.codes by the screen's
        // ATA_VERIFICATION_REQUEST_AUTH_TOKEN extra, so it only works on a code screen opened from
        // the intent the server's answer produced. A token without an entry gives null, and the
        // substring call in the overload then throws.
        enterCode(screen, GameServer.state.codes.get(screen.getIntent().getStringExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN")));
    }

    /**
     * Puts character i of the code into box i, in order. The code needs at least six characters or
     * substring throws, and any characters beyond the sixth are ignored.
     */
    static void enterCode(Activity screen, String code) {
        int[] boxes = {R.id.verification_code_1, R.id.verification_code_2, R.id.verification_code_3,
                R.id.verification_code_4, R.id.verification_code_5, R.id.verification_code_6};
        for (int i = 0; i < boxes.length; i++) type(screen, boxes[i], code.substring(i, i + 1));
    }

    /** Brienne signs up (a wrong code is refused), then her e-mail and password log her in from a new device's first run. */
    @Test
    public void createsAnAccountThatLogsInOnANewDevice() throws Exception {
        // rt-2 signs in the player without an account, who creates one here.
        StandInSession.logIn("rt-2");
        ConnectAccountActivity screen = open(ConnectAccountActivity.class, ActivityUtils.appIntent(ConnectAccountActivity.class));
        type(screen, R.id.username_input, "brienne@example.com");
        type(screen, R.id.password_input, "pw1");
        // The confirmation is made to differ first, so the screen shows the mismatch message and
        // starts nothing.
        type(screen, R.id.password_confirm_input, "pw2");
        screen.findViewById(R.id.terms_of_service_checkbox).performClick();
        screen.findViewById(R.id.confirmation_button).performClick();
        idleUntil(() -> shown(screen).contains("Passwords do not match."));

        type(screen, R.id.password_confirm_input, "pw1");
        screen.findViewById(R.id.confirmation_button).performClick();
        CreateAccountVerificationActivity code = open(CreateAccountVerificationActivity.class,
                nextStarted(screen, CreateAccountVerificationCommonActivity.class));
        enterCode(code, "000000");
        // A code other than the one sent is refused on the same screen; the stored code is entered
        // next.
        idleUntil(() -> shown(code).contains("That code is not right."));
        enterCode(code);
        open(CreateAccountSuccessCommonActivity.class, nextStarted(code, CreateAccountSuccessCommonActivity.class));

        // a new device: no refresh token stored, no session, none of the screens started so far
        while (shadowOf(code).getNextStartedActivityForResult() != null) ;
        SquidApplication.sharedApplication.restart();
        // Clearing the stored refresh token for the server host makes the first run find no saved
        // sign-in.
        AccountAuthenticator.updateRefreshToken(SquidApplication.sharedApplication, "127.0.0.1", null);
        // The shared first-run helper submits the new account's e-mail and password, and the login
        // screen then starts a code screen for result.
        ShadowActivity login = LoginAccountScreensTest.logInFromTheFirstRun("brienne@example.com", "pw1");
        waitFor(() -> login.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = login.getNextStartedActivityForResult();
        LoginVerificationActivity verification = open(LoginVerificationActivity.class, new Intent(asked.intent));
        enterCode(verification);
        // receiveResult hands the code screen's result code and intent back to the login screen,
        // which is what lets the login complete.
        login.receiveResult(asked.intent, shadowOf(verification).getResultCode(), shadowOf(verification).getResultIntent());
        // LoginAccountScreensTest.login is the login screen that the helper opened.
        waitFor(() -> LoginAccountScreensTest.login.isFinishing());
        // The player loaded after this login must be the account created at the start of the test.
        assertEquals("Brienne", SquidApplication.sharedApplication.accountStore.getPlayer().username);
    }

    @Test
    public void linksAnotherAccountWithItsPasswordAndACode() throws Exception {
        // Signed in as the player without an account, the test logs in to the other player in
        // order to link the two.
        StandInSession.logIn("rt-2");
        Intent intent = ActivityUtils.appIntent(ConnectAccountActivity.class);
        ConnectAccountActivity screen = open(ConnectAccountActivity.class, intent);
        screen.findViewById(R.id.login_tab).performClick();
        type(screen, R.id.username_input, "Aldric");
        type(screen, R.id.password_input, "wrong");
        screen.findViewById(R.id.confirmation_button).performClick();
        // A wrong password keeps the screen open and shows the server's message.
        idleUntil(() -> shown(screen).contains("Wrong username or password."));

        type(screen, R.id.password_input, "secret");
        screen.findViewById(R.id.confirmation_button).performClick();
        LinkSelectionCommonActivity selection = open(LinkSelectionCommonActivity.class, nextStarted(screen, LinkSelectionCommonActivity.class));
        // texts ends each view's text with a newline; the first row shows the current player and
        // the second shows the player just logged in.
        assertEquals("Brienne\nAldric\n", texts(selection.findViewById(R.id.link_username_1)) + texts(selection.findViewById(R.id.link_username_2)));
        // Keeping the second player, which is the one logged in, leads to the link's code screen.
        LinkVerificationActivity code = open(LinkVerificationActivity.class, keep(selection, R.id.link_keep_user_2));
        enterCode(code);
        // A correct code ends the link by starting the home screen.
        nextStarted(code, HomeCommonActivity.class);

        // this device's sign-in now reaches the player kept
        SquidApplication.sharedApplication.restart();
        // Logging in again with the same rt-2 token now loads the kept player, which shows that
        // the link took effect on the server.
        assertEquals("Aldric", StandInSession.logInTo("rt-2").accountStore.getPlayer().username);
    }

    /** Keeps the player of the button, confirms, and gives the code screen the link opens. */
    static Intent keep(LinkSelectionCommonActivity selection, int button) throws InterruptedException {
        // The keep button opens a confirmation dialog, and its link button is what starts the code
        // screen.
        selection.findViewById(button).performClick();
        StandInSession.clickDialogButton(selection.getString(R.string._link));
        return nextStarted(selection, LinkVerificationCommonActivity.class);
    }

    @Test
    public void changesPasswordAndEmailFromTheAccountScreen() throws Exception {
        // logIn without a token signs in the player whose current password the form below expects.
        StandInSession.logIn();
        Intent intent = ActivityUtils.appIntent(AtaAccountCommonActivity.class);
        // The ATA_USERNAME extra tells the account screen which username to show.
        intent.putExtra(AtaAccountCommonActivity.ATA_USERNAME, "Aldric");
        AtaAccountCommonActivity account = open(AtaAccountCommonActivity.class, intent);
        idleUntil(() -> shown(account).contains("Aldric"));

        account.findViewById(R.id.ata_account_change_password_button).performClick();
        AtaChangePasswordActivity password = open(AtaChangePasswordActivity.class, nextStarted(account, AtaChangePasswordCommonActivity.class));
        // Submitting the form empty shows the nonempty restriction. A wrong current password then
        // shows the server's message, and only the right one starts the success screen.
        password.findViewById(R.id.ata_change_password_submit).performClick();
        idleUntil(() -> shown(password).contains(password.getString(R.string.ata_change_password_nonempty_restriction)));
        type(password, R.id.ata_change_password_current_password, "wrong");
        type(password, R.id.ata_change_password_new_password, "better");
        type(password, R.id.ata_change_password_confirm_password, "better");
        password.findViewById(R.id.ata_change_password_submit).performClick();
        idleUntil(() -> shown(password).contains("Wrong password."));
        type(password, R.id.ata_change_password_current_password, "secret");
        type(password, R.id.ata_change_password_new_password, "better");
        type(password, R.id.ata_change_password_confirm_password, "better");
        password.findViewById(R.id.ata_change_password_submit).performClick();
        open(ChangePasswordSuccessCommonActivity.class, nextStarted(password, ChangePasswordSuccessCommonActivity.class));

        // The account screen stays open under the password screens, so its e-mail button can be
        // used next.
        account.findViewById(R.id.ata_account_change_email_button).performClick();
        AtaChangeEmailActivity email = open(AtaChangeEmailActivity.class, nextStarted(account, AtaChangeEmailCommonActivity.class));
        type(email, R.id.ata_change_email_new_email, "aldric@example.com");
        // The e-mail change is confirmed with the new password, so it depends on the password
        // change above having succeeded.
        type(email, R.id.ata_change_email_password, "better");
        email.findViewById(R.id.ata_change_email_submit).performClick();
        ChangeEmailVerificationActivity code = open(ChangeEmailVerificationActivity.class, nextStarted(email, ChangeEmailVerificationCommonActivity.class));
        enterCode(code);
        open(ChangeEmailSuccessCommonActivity.class, nextStarted(code, ChangeEmailSuccessCommonActivity.class));
    }

    @Test
    public void emailSignUpSendsALinkThatHomeVerifiesOnce() throws Exception {
        StandInSession.logIn();
        AtaCreateAccountLandingCommonActivity landing = open(AtaCreateAccountLandingCommonActivity.class,
                ActivityUtils.appIntent(AtaCreateAccountLandingCommonActivity.class));
        // An empty address is refused with a dialog before anything is sent.
        landing.findViewById(R.id.ata_create_account_landing_sign_up_only_email).performClick();
        idleUntil(() -> dialogTexts().contains(landing.getString(R.string.ata_create_account_nonempty_email_restriction)));

        type(landing, R.id.ata_create_account_landing_email, "new@example.com");
        landing.findViewById(R.id.ata_create_account_landing_sign_up_only_email).performClick();
        EmailSentCommonActivity sent = open(EmailSentCommonActivity.class, nextStarted(landing, EmailSentCommonActivity.class));
        // The e-mail-sent screen shows the address the mail went to.
        assertEquals(true, shown(sent).contains("new@example.com"));

        // the address is now known: signing up again offers the login screen
        landing.findViewById(R.id.ata_create_account_landing_sign_up_only_email).performClick();
        idleUntil(() -> dialogTexts().contains("Try login instead?"));
        StandInSession.clickDialogButton(landing.getString(R.string.yes));
        nextStarted(landing, AtaLinkAccountLandingCommonActivity.class);

        // The link's token stands for the sign-up made above. It is delivered first as the home
        // screen's launch intent and then again through onNewIntent, to show that one link
        // verifies only once.
        Uri link = Uri.parse("https://127.0.0.1/link?token=ml-new@example.com");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        idleUntil(() -> linkResult(home.get()).contains("Your email is verified."));
        home.get().onNewIntent(new Intent(Intent.ACTION_VIEW, link));
        idleUntil(() -> linkResult(home.get()).contains("The email link has been used, please request a new one."));
        // Moving the home activity through pause, stop and destroy ends it before the @After step
        // runs.
        home.pause().stop().destroy();
    }

    /**
     * Reads the dialog fragment tagged "Email Link Result". It returns an empty string while the
     * fragment or its dialog does not exist yet, so idleUntil keeps waiting instead of failing on
     * null.
     */
    static String linkResult(HomeActivity home) {
        DialogFragment shown = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Email Link Result");
        return shown == null || shown.getDialog() == null ? "" : texts(shown.getDialog().getWindow().getDecorView());
    }

    @Test
    public void emailLoginAsksForThePasswordOfAnAccountThatHasOne() throws Exception {
        StandInSession.logIn();
        AtaLoginAccountLandingCommonActivity landing = open(AtaLoginAccountLandingCommonActivity.class,
                ActivityUtils.appIntent(AtaLoginAccountLandingCommonActivity.class));
        // A username typed in the e-mail field works too; because this account has a password, the
        // landing opens the password form.
        type(landing, R.id.ata_link_account_landing_email, "Aldric");
        landing.findViewById(R.id.ata_link_account_landing_login).performClick();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(landing).getNextStartedActivity()) != null);
        assertEquals(AtaLoginAccountCommonActivity.class.getCanonicalName(), next[0].getAction());

        AtaLoginAccountCommonActivity form = open(AtaLoginAccountCommonActivity.class, next[0]);
        type(form, R.id.ata_link_account_password, "secret");
        form.findViewById(R.id.ata_link_account_login).performClick();
        // The form is checked right after the click: it has already set RESULT_OK, and its result
        // carries the username.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Aldric", shadowOf(form).getResultIntent().getStringExtra("username"));
    }

    @Test
    public void linkByEmailAndPasswordLeadsToTheCode() throws Exception {
        // Linking through the landing and the form reaches the same selection screen, and keep's
        // own wait checks that the code screen then opens.
        StandInSession.logIn("rt-2");
        Intent intent = ActivityUtils.appIntent(AtaLinkAccountLandingCommonActivity.class);
        AtaLinkAccountLandingCommonActivity landing = open(AtaLinkAccountLandingCommonActivity.class, intent);
        type(landing, R.id.ata_link_account_landing_email, "Aldric");
        landing.findViewById(R.id.ata_link_account_landing_login).performClick();
        AtaLinkAccountCommonActivity form = open(AtaLinkAccountCommonActivity.class, nextStarted(landing, AtaLinkAccountCommonActivity.class));
        type(form, R.id.ata_link_account_email, "Aldric");
        type(form, R.id.ata_link_account_password, "secret");
        form.findViewById(R.id.ata_link_account_login).performClick();
        LinkSelectionCommonActivity selection = open(LinkSelectionCommonActivity.class, nextStarted(form, LinkSelectionCommonActivity.class));
        keep(selection, R.id.link_keep_user_1);
    }
}
