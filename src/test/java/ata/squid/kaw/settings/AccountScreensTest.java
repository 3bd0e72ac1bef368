/*
 * Robolectric tests that log a player in and drive the account screens: the settings page,
 * Facebook linking through the link selection screen, the device list, the incoming campaign's
 * promo code, and the observers kept on the inventory. Most tests open screens through
 * StandInSession and wait with idleUntil for the view or dialog text they expect. They check
 * navigation by reading the next intent a screen started and comparing its action with the target
 * class's canonical name. The promo code test starts GameServer itself and fills its state before
 * logging in, and after every test the screens are closed and the server is stopped.
 */
package ata.squid.kaw.settings;

import static ata.squid.kaw.StandInSession.open;
import ata.squid.kaw.StandInSession;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ata.common.ActivityUtils;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.link.DeviceLinkingCommonActivity;
import ata.squid.common.link.LinkSelectionCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.widget.PromoCodeDialog;


import com.facebook.login.LoginManager;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import server.GameServer;

/** Settings and account management: preferences, linked accounts, Facebook linking, devices, promo code. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @After
    public void stopServer() {
        // Screens are closed before the server stops, so the next test begins with neither left
        // over from this one.
        StandInSession.closeScreens();
        GameServer.stop();
    }


    /**
     * Returns the next intent the screen started, waiting until there is one, so tests can follow
     * navigation that happens after a click.
     */
    static Intent nextStarted(Activity screen) throws InterruptedException {
        // A one-element array is used because the lambda cannot assign a local variable, and it
        // keeps the intent the condition found.
        Intent[] next = new Intent[1];
        // Robolectric's getNextStartedActivity takes the intent off the shadow's queue, so the
        // condition stores it as it tests it rather than reading it a second time.
        idleUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void eachAccountPacketLeavesOnePlayerFollowingTheInventory() throws Exception {
        SquidApplication app = StandInSession.logIn();
        // The count taken here is the baseline; equal counts after three packets mean no packet
        // leaves an extra observer on the inventory.
        int observers = app.accountStore.getInventory().countObservers();
        for (int i = 0; i < 3; i++) {
            // The packet carries the current player serialised again, so only the replacement of
            // the player changes, not its data.
            app.accountStore.update(new JSONObject().put("game_user", app.accountStore.getPlayer().convertToJSON()));
        }
        assertEquals(observers, app.accountStore.getInventory().countObservers());
    }

    @Test
    public void settingsPageShowsThePreferences() throws Exception {
        StandInSession.logIn();
        SettingsPageActivity screen = open(SettingsPageActivity.class, ActivityUtils.appIntent(SettingsPageActivity.class));
        assertNotNull(screen.findPreference("enable_video_rewards"));
        assertNotNull(screen.findPreference("new_private_message_notification"));
        // Showing the page leaves at least one service connection bound on the application.
        assertFalse(shadowOf(screen.getApplication()).getBoundServiceConnections().isEmpty());
        screen.findViewById(R.id.prefs_account_management).performClick();
        assertEquals(AccountManagementActivity.class.getCanonicalName(), nextStarted(screen).getAction());
    }

    @Test
    public void linksFacebookAfterACancelledSignIn() throws Exception {
        StandInSession.logIn();
        AccountManagementActivity screen = open(AccountManagementActivity.class, ActivityUtils.appIntent(AccountManagementActivity.class));
        idleUntil(() -> texts(screen.getWindow().getDecorView()).contains("Signed in to your account"));
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Aldric"));

        // The flag makes the first sign-in get cancelled, so the click starts no screen; the
        // second click goes through.
        LoginManager.cancelNextLogin = true;
        screen.findViewById(R.id.account_management_facebook_connect).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.account_management_facebook_connect).performClick();
        Intent selection = nextStarted(screen);
        assertEquals(LinkSelectionCommonActivity.class.getCanonicalName(), selection.getAction());
        // one game account to keep: the selection screen links at once and goes home
        LinkSelectionCommonActivity link = open(LinkSelectionCommonActivity.class, selection);
        // With a single game account to keep, the selection screen goes straight on to home.
        assertEquals(HomeCommonActivity.class.getCanonicalName(), nextStarted(link).getAction());

        // A fresh account screen is opened so the linked state is read again rather than taken
        // from the earlier screen.
        AccountManagementActivity again = open(AccountManagementActivity.class, ActivityUtils.appIntent(AccountManagementActivity.class));
        idleUntil(() -> texts(again.getWindow().getDecorView()).contains("Connected to Facebook"));
    }

    @Test
    public void devicesSectionOpensTheListWhereAnotherDeviceIsRemoved() throws Exception {
        StandInSession.logIn();
        AccountManagementActivity account = open(AccountManagementActivity.class, ActivityUtils.appIntent(AccountManagementActivity.class));
        View section = account.findViewById(R.id.settings_page_account_devices_section);
        // The devices section is only waited on to become visible here; the list itself is driven
        // from its own screen below.
        idleUntil(() -> section.getVisibility() == View.VISIBLE);

        DeviceLinkingCommonActivity screen = open(DeviceLinkingCommonActivity.class, ActivityUtils.appIntent(DeviceLinkingCommonActivity.class));
        View devices = screen.findViewById(R.id.device_linking_devices);
        idleUntil(() -> texts(devices).contains("Web browser"));
        // Device rows get ids counted from DEVICE_ID_0, so this clicks the remove button of the
        // second row; the final wait expects the Web browser entry to vanish, so that row must be
        // it.
        devices.findViewById(DeviceLinkingCommonActivity.DEVICE_ID_0 + 1).findViewById(R.id.linked_device_remove).performClick();
        idleUntil(() -> dialogTexts().contains(screen.getString(R.string.device_linking_remove_confirm_message)));
        // The removal happens only after the confirmation dialog's continue button is pressed.
        StandInSession.clickDialogButton(ActivityUtils.tr(R.string._continue).toString());
        idleUntil(() -> !texts(devices).contains("Web browser"));
    }

    /** The incoming campaign's row opens the promo code dialog: an unknown code gets the server's answer, the partner's code is redeemed. */
    @Test
    public void incomingCampaignRowRedeemsTheCodeIssuedForIt() throws Exception {
        GameServer.start();
        // Server state is set before logging in so the account screen finds an unredeemed incoming
        // campaign.
        GameServer.state.incomingCampaign = JsonParser.parseString("{\"campaign_id\": 7, \"game_id\": 2, \"redeemed\": false}").getAsJsonObject();
        GameServer.state.campaignCodes.add("PARTNER-7");
        StandInSession.logInTo("rt-1");
        AccountManagementActivity account = open(AccountManagementActivity.class, ActivityUtils.appIntent(AccountManagementActivity.class));
        View row = account.findViewById(R.id.account_management_incoming_crosspromo_link);
        idleUntil(() -> row.getVisibility() == View.VISIBLE);

        // NOPE is not among the campaign codes, so the server refuses it; the error appears as a
        // dialog and the promo dialog itself is no longer added.
        PromoCodeDialog dialog = redeem(account, row, "NOPE");
        idleUntil(() -> dialogTexts().contains("This token is not valid."));
        assertFalse(dialog.isAdded());
        PromoCodeDialog redeemed = redeem(account, row, "PARTNER-7");
        // A valid code keeps the dialog added and writes the outcome into its own message view.
        idleUntil(() -> redeemed.isAdded() && redeemed.getView() != null);
        assertEquals("Code redeemed successfully!", texts(redeemed.getView().findViewById(R.id.message)).trim());
    }

    /**
     * Clicks the row, waits for a PromoCodeDialog with a view, types the code and presses OK, then
     * returns that dialog. findFirst takes the first PromoCodeDialog among the fragments, so a
     * second call relies on the earlier dialog having left, which the test asserts before it.
     */
    private static PromoCodeDialog redeem(AccountManagementActivity account, View row, String code) {
        row.performClick();
        PromoCodeDialog[] dialog = new PromoCodeDialog[1];
        idleUntil(() -> (dialog[0] = (PromoCodeDialog) account.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PromoCodeDialog).findFirst().orElse(null)) != null && dialog[0].getView() != null);
        ((EditText) dialog[0].getView().findViewById(R.id.token_input)).setText(code);
        dialog[0].getView().findViewById(R.id.ok).performClick();
        return dialog[0];
    }
}
