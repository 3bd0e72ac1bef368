/*
 * Builds the account settings screen once login completes. It attaches a linked-devices fragment,
 * asks the link manager which accounts are linked, and sets up the ATA account and Facebook rows
 * from the reply. It then sets up the outgoing and incoming cross-promo rows from the cross-promo
 * manager. Facebook linking uses the Facebook SDK login flow: its result comes back through
 * onActivityResult to callbackManager, and the access token is then exchanged for link selections
 * shown in LinkSelectionCommonActivity. The devices section stays hidden until an account is
 * linked and the fragment reload succeeds.
 */
package ata.squid.kaw.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.link.AtaAccountCommonActivity;
import ata.squid.common.link.LinkSelectionCommonActivity;
import ata.squid.core.models.cross_promo.UserCrossPromoLinkCode;
import ata.squid.core.models.player.Player;
import ata.squid.kaw.R;
import ata.squid.kaw.link.connect.ConnectAccountActivity;
import ata.squid.kaw.settings.devices.SettingsAccountDevicesFragment;
import ata.squid.kaw.widget.PromoCodeDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

public class AccountManagementActivity extends BaseActivity {

    @Injector.InjectView(R.id.account_management_ata_title)
    TextView ataTitle;
    @Injector.InjectView(R.id.account_management_ata_details)
    TextView ataDetails;
    @Injector.InjectView(R.id.account_management_ata_sign_up)
    View ataSignUp;

    @Injector.InjectView(R.id.account_management_facebook_title)
    TextView facebookTitle;
    @Injector.InjectView(R.id.account_management_facebook_details)
    TextView facebookDetails;
    @Injector.InjectView(R.id.account_management_facebook_arrow)
    View facebookArrow;
    @Injector.InjectView(R.id.account_management_facebook_connect)
    View facebookConnect;

    @Injector.InjectView(R.id.account_management_crosspromo_link)
    View crossPromoLink;
    @Injector.InjectView(R.id.account_management_crosspromo_link_title)
    TextView crossPromoLinkTitle;
    @Injector.InjectView(R.id.account_management_crosspromo_link_details)
    TextView crossPromoLinkDetails;
    @Injector.InjectView(R.id.account_management_crosspromo_link_arrow)
    View crossPromoLinkArrow;

    @Injector.InjectView(R.id.account_management_incoming_crosspromo_link)
    View incomingCrossPromoLink;

    /**
     * Created in onLogin and shared by two places: the callback registration in facebookConnect,
     * and onActivityResult, which forwards SDK login results to it.
     */
    CallbackManager callbackManager;

    @Injector.InjectView(R.id.settings_page_account_devices_section)
    View devicesSection;
    /**
     * Stays null when the fragment transaction threw, and onLogin's result handler checks this
     * before asking it to reload.
     */
    SettingsAccountDevicesFragment settingsAccountDevicesFragment;
    /**
     * Hides the section first, so it only becomes visible after a later successful device reload.
     * commitAllowingStateLoss lets the commit proceed even after state has been saved, and an
     * IllegalStateException leaves the fragment field null instead of crashing the screen.
     */
    private void displayDevicesSection(){
        devicesSection.setVisibility(View.GONE);
        try{
            settingsAccountDevicesFragment = new SettingsAccountDevicesFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.settings_page_account_devices_section,settingsAccountDevicesFragment);
            transaction.commitAllowingStateLoss();
        }catch(IllegalStateException e){
            settingsAccountDevicesFragment = null;
            //fail silently if the fragment cannot be added
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook login screen returns here, and this forwarding is what fires the
        // LoginManager callback registered in facebookConnect.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers the result callback before starting login so the outcome has somewhere to go. On
     * success the token goes to facebookGetSelections, on error the SDK message is shown in an
     * alert, and cancelling does nothing.
     */
    private void facebookConnect() {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        facebookGetSelections(loginResult);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        ActivityUtils.showAlertDialog(AccountManagementActivity.this,
                                e.getLocalizedMessage());
                    }

                    @Override
                    public void onCancel() {

                    }
                });

        // The requested read permissions come from the fb_read_permissions string array resource.
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList(getResources().getStringArray(R.array.fb_read_permissions)));
    }

    private void facebookGetSelections(LoginResult loginResult) {
        // Sends the Facebook access token string to the link manager, which answers with a map
        // from integer keys to player lists. The map is passed whole as the "selections" extra,
        // with linkType 0, to LinkSelectionCommonActivity.
        core.linkManager.facebookGetSelections(
                loginResult.getAccessToken().getToken(),
                new ProgressCallback<ImmutableMap<Integer, ImmutableList<Player>>>(
                        "Attempting...") {
                    @Override
                    protected void onResult(ImmutableMap<Integer, ImmutableList<Player>> res) throws
                            RemoteClient.FriendlyException {
                        Intent i = ActivityUtils.appIntent(LinkSelectionCommonActivity.class);
                        i.putExtra("selections", res);
                        i.putExtra("linkType", 0);
                        startActivity(i);
                    }
                });
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        // The layout must be set before displayDevicesSection, because the fragment is placed into
        // a container inside this layout.
        setContentViewWithActionBarShell(R.layout.account_management);
        setTitle(R.string.settings_page_account_title);
        displayDevicesSection();
        callbackManager = CallbackManager.Factory.create();

        core.linkManager.getLinkDisplayInfo(
                new ProgressCallback<ImmutableMap<Integer, String>>(
                        "Loading...", false, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }) {
                    @Override
                    protected void onResult(final ImmutableMap<Integer, String> res)
                            throws RemoteClient.FriendlyException {

                        // Both row buttons are always shown, and only their text and click
                        // behaviour depend on which link types the reply contains.
                        ataSignUp.setVisibility(View.VISIBLE);
                        facebookConnect.setVisibility(View.VISIBLE);
                        // keys are link types: 20 = ATA account, 14 = Facebook
                        boolean hasAta = res.containsKey(20);
                        boolean hasFacebook = res.containsKey(14);

                        // If linked, the row shows the logged-in title and the value stored under
                        // 20, and tapping it opens AtaAccountCommonActivity with that value as the
                        // username extra. If not linked, the details are hidden and tapping opens
                        // ConnectAccountActivity.
                        if (res.containsKey(20)) {

                            ataTitle.setText(R.string.
                                    settings_page_account_ata_title_logged_in);
                            ataDetails.setText(res.get(20));

                            ataSignUp.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = ActivityUtils.appIntent(AtaAccountCommonActivity.
                                            class);
                                    i.putExtra("ata.squid.common.link.ATA_USERNAME",
                                            res.get(20));

                                    startActivity(i);
                                }
                            });
                        } else {
                            ataDetails.setVisibility(View.GONE);

                            ataSignUp.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = ActivityUtils.appIntent(ConnectAccountActivity.
                                            class);
                                    startActivity(i);
                                }
                            });
                        }

                        // A linked Facebook account shows its value and hides the arrow, and no
                        // click listener is attached in this branch. Otherwise, tapping starts
                        // facebookConnect.
                        if (res.containsKey(14)) {
                            facebookTitle.setText(R.string.
                                    settings_page_account_facebook_title_logged_in);
                            facebookDetails.setText(res.get(14));
                            facebookArrow.setVisibility(View.GONE);
                        } else {
                            facebookDetails.setVisibility(View.GONE);

                            facebookConnect.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    facebookConnect();
                                }
                            });
                        }
                        // Devices are reloaded only if at least one link exists and the fragment
                        // is attached. For example, res = {14: name} gives hasFacebook true, so a
                        // reload runs that shows the section on success and hides it on failure.
                        // An IllegalStateException from the reload leaves the section hidden.
                        if(hasAta || hasFacebook){
                            if(settingsAccountDevicesFragment != null && settingsAccountDevicesFragment.isAdded()) {
                                try{
                                    settingsAccountDevicesFragment.reloadLinkedDevicesInfo(new RemoteClient.Callback<Object>() {
                                        @Override
                                        public void onFailure(RemoteClient.Failure failure) {
                                            devicesSection.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onSuccess(Object result) throws RemoteClient.FriendlyException {
                                            devicesSection.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }catch(IllegalStateException e){
                                    //ignored
                                }
                            }
                        }
                    }
                });

        // Cross-promo rows are set up right away from local manager state, without waiting for the
        // link info request.
        setupCrossPromoUI();
        setupIncomingCrossPromoUI();
    }

    private void setupCrossPromoUI() {
        if (core.crossPromoManager.hasActiveCrossPromo()) {
            crossPromoLink.setVisibility(View.VISIBLE);

            // Title and description are read once here and captured by both the confirmation
            // dialog and the link-code dialog.
            String title = core.crossPromoManager.getCrossPromoCampaignName();
            String details = core.crossPromoManager.getCrossPromoCampaignDescription();

            //Fetch and show the user's link code
            View.OnClickListener getUserCode = v ->
                    core.crossPromoManager.getUserCrossPromoLinkCode(
                            new BaseActivity.ProgressCallback<UserCrossPromoLinkCode>
                                    (getString(R.string.guild_manage_name_cost_progress)) {

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    // The base progress callback's failure handling runs first, then a toast
                    // explains the refusal and the screen closes.
                    super.onFailure(failure);
                    ActivityUtils.makeToast(
                            AccountManagementActivity.this,
                            "Unfortunately you are unable to participate in the cross-promo at" +
                                    " this time.",
                            Toast.LENGTH_LONG
                    ).show();

                    finish();
                }

                @Override
                protected void onResult(UserCrossPromoLinkCode userCrossPromoLinkCode) throws
                        RemoteClient.FriendlyException {
                    // Shows the code with the campaign title. The dialog's button copies the code
                    // to the clipboard as plain text and then opens a second dialog explaining
                    // where to paste it.
                    ActivityUtils.showAlertDialog(
                        AccountManagementActivity.this,
                        String.format("Your link code is:\n\n %s", userCrossPromoLinkCode.linkCode),
                        v1 -> {
                            final ClipboardManager clipboard =
                                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            final ClipData clip =
                                    ClipData.newPlainText("crossPromoCode",
                                            userCrossPromoLinkCode.linkCode);

                            clipboard.setPrimaryClip(clip);
                            ActivityUtils.showAlertDialog(
                                    AccountManagementActivity.this,
                                    "Your link code has been copied to your clipboard! \n\n " +
                                            "Open the partner app, " +
                                            "tap enter a link code and paste it.",
                                    Gravity.CENTER_HORIZONTAL,
                                    "Link code copied!"
                            );
                        },
                        title
                    );
                }
            });

            //Set ClickListener
            crossPromoLink.setOnClickListener(
                    v -> ActivityUtils.showConfirmationDialog(
                            AccountManagementActivity.this,
                            details, getUserCode, title
                    )
            );
        } else {
            // With no active campaign the row is hidden and gets no click listener.
            crossPromoLink.setVisibility(View.GONE);
        }
    }

    private void setupIncomingCrossPromoUI() {
        // The row appears only while the manager reports a non-null incoming campaign.
        if (core.crossPromoManager.getActiveIncomingCampaign() != null) {
            incomingCrossPromoLink.setVisibility(View.VISIBLE);

            incomingCrossPromoLink.setOnClickListener(
                    v -> showPromoCodeDialog()
            );
        } else {
            incomingCrossPromoLink.setVisibility(View.GONE);
        }
    }

    private PromoCodeDialog showPromoCodeDialog() {
        // The campaign is looked up again at tap time, so the dialog gets whatever campaign is
        // active then.
        PromoCodeDialog dialog = PromoCodeDialog.instance(
                core.crossPromoManager.getActiveIncomingCampaign());
        dialog.show(getSupportFragmentManager(), null);
        return dialog;
    }
}
