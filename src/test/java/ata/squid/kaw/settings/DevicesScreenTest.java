/*
 * Removes the current device from account management under a logged-in session and follows the
 * result through the restart. The test clicks the device section's link and its remove button,
 * answers two confirmation dialogs in order, and opens the home screen with the intent the removal
 * queued. It then opens the login screen that home requested for a result, where the refresh token
 * no longer logs in.
 */
package ata.squid.kaw.settings;

import static ata.squid.kaw.StandInSession.clickDialogButton;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ata.common.ActivityUtils;
import ata.squid.common.LoginCommonActivity;
import ata.squid.common.link.DeviceLinkingCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

/** The devices section of account management: this device, the list of all, removing this one. */
@RunWith(RobolectricTestRunner.class)
public class DevicesScreenTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    @Test
    public void removingThisDeviceAsksTwiceThenRestartsTheGameAtTheLoginScreen() throws Exception {
        AccountManagementActivity account = open(AccountManagementActivity.class, ActivityUtils.appIntent(AccountManagementActivity.class));
        View section = account.findViewById(R.id.settings_page_account_devices_section);
        idleUntil(() -> section.getVisibility() == View.VISIBLE);

        // The link to the full device list is checked only by the intent's action, without opening
        // the list.
        section.findViewById(R.id.account_management_device_linking).performClick();
        assertEquals(DeviceLinkingCommonActivity.class.getCanonicalName(), shadowOf(account).getNextStartedActivity().getAction());

        section.findViewById(R.id.linked_device_remove).performClick();
        idleUntil(() -> dialogTexts().contains(account.getString(R.string.device_linking_remove_current_confirm_message)));
        // Removing the current device asks for confirmation twice. The second dialog appears only
        // after Continue is clicked on the first, so the two waits must come in this order.
        clickDialogButton(ActivityUtils.tr(R.string._continue).toString());
        idleUntil(() -> dialogTexts().contains(account.getString(R.string.device_linking_remove_confirm_message)));
        clickDialogButton(ActivityUtils.tr(R.string._continue).toString());
        Intent[] next = new Intent[1];
        // After the second confirmation, the next start is the home activity, addressed by
        // component class rather than by action.
        idleUntil(() -> (next[0] = shadowOf(account).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());

        // the restart goes to the login screen, where this device's refresh token no longer logs in
        HomeActivity home = open(HomeActivity.class, next[0]);
        // Home starts the login screen for a result, so the intent is taken from the for-result
        // queue instead of the plain start queue.
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginCommonActivity.class.getCanonicalName(), login.intent.getAction());
        LoginCommonActivity screen = open(LoginCommonActivity.class, new Intent(login.intent));
        // The refused login leaves the login screen open and the application logged out.
        waitFor(() -> dialogTexts().contains("this account is not known"));
        assertFalse(screen.isFinishing());
        assertFalse(SquidApplication.sharedApplication.isLoggedIn());
    }
}
