/*
 * One screen either creates a new account or logs in to link an existing one. Two tabs set
 * currentAction and redraw the form through setCurrentActionViews. The confirm button lands in
 * onConfirm, which dispatches on currentAction. Creation validates the form locally, fetches a
 * reCAPTCHA token, then calls the account manager, while linking sends the credentials straight to
 * getSelections. A progress dialog opens before each request and closes in both callbacks. On
 * success the flow moves to the verification or link-selection screen with the server's data in
 * intent extras.
 */
package ata.squid.common.link.connect;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.link.LinkSelectionCommonActivity;
import ata.squid.common.link.verification.CreateAccountVerificationCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.models.link.VerificationCodeInfo;
import ata.squid.core.models.player.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class ConnectAccountCommonActivity extends AccountBaseActivity {

    
    /**
     * Intent extra key holding an AtaAccountAction name that picks which tab is shown first.
     */
    public static final String ATA_CONNECT_ACCOUNT_INITIAL_ACTION = "ATA_CONNECT_ACCOUNT_INITIAL_ACTION";

    @Injector.InjectView(R.id.terms_of_service_checkbox)
    public ImageView termsCheckbox;

    @Injector.InjectView(R.id.terms_of_service_fill)
    public ImageView termsCheckboxFill;

    @Injector.InjectView(R.id.marketing_checkbox)
    public ImageView marketingCheckbox;

    @Injector.InjectView(R.id.marketing_fill)
    public ImageView marketingCheckboxFill;

    @Injector.InjectView(R.id.new_account_tab)
    public TextView newAccountTab;
    
    @Injector.InjectView(R.id.login_tab)
    public TextView loginTab;

    @Injector.InjectView(R.id.marketing_consent_layout)
    public LinearLayout marketingConsentLayout;

    @Injector.InjectView(R.id.terms_of_service_layout)
    public LinearLayout termsOfServiceLayout;

    @Injector.InjectView(R.id.terms_of_service_text)
    public TextView termsText;

    @Injector.InjectView(R.id.password_confirm_input)
    protected EditText confirmPasswordInput;
    
    /**
     * Mode read by the tab handlers, onConfirm and setCurrentActionViews. It stays CREATE_ACCOUNT
     * when the launching intent carries no extras.
     */
    protected AtaAccountAction currentAction = AtaAccountAction.CREATE_ACCOUNT;
    
    private void initiateAccountCreation(
            String username,
            String password,
            boolean marketingConsent,
            String captchaToken,
            SkinnedProgressDialog dialog) {
        
        // On failure this shows the server's friendly message and closes the dialog. On success it
        // closes the dialog and starts verification with the request token and code expiry that
        // screen reads.
        core.ataAccountManager.initiateAccountCreation(username, password, marketingConsent, captchaToken, new RemoteClient.Callback<VerificationCodeInfo>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                setErrorMessageText(failure.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }

            @Override
            public void onSuccess(VerificationCodeInfo data) {
                ActivityUtils.hideProgressDialog(dialog);
                final Intent intent = ActivityUtils.appIntent(CreateAccountVerificationCommonActivity.class);
                intent.putExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN", data.requestAuthToken);
                intent.putExtra("ATA_VERIFICATION_CODE_EXPIRATION", data.codeExpirationTime);
                startActivity(intent);
            }
        });
    }

    private void submitCreateAccount() {
        // Checkbox state lives only in the fill image's visibility, flipped by
        // toggleFillVisibility, so a ticked box is one whose fill is VISIBLE.
        final boolean agreedToTerms = termsCheckboxFill.getVisibility() == View.VISIBLE;
        final boolean marketingConsent = marketingCheckboxFill.getVisibility() == View.VISIBLE;
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        // Checks run in this order and stop at the first failure. With both password fields empty
        // they match, so a user who ticked the terms gets the empty-field message, while one who
        // did not gets the terms message.
        if(!password.equals(confirmPassword)) {
            setErrorMessageText("Passwords do not match.");
            return;
        }

        if(!agreedToTerms) {
            setErrorMessageText("Please agree to the terms of service and privacy policy.");
            return;
        }

        if(username.isEmpty() || password.isEmpty()) {
            setErrorMessageText("Please enter a username and password.");
            return;
        }

        SkinnedProgressDialog progressDialog = ActivityUtils.showProgressDialog(this, "Creating Account...");
        // Clears any earlier error before the request, so only the outcome of this attempt is
        // shown.
        errorMessageText.setVisibility(View.INVISIBLE);
        
        core.recaptchaManager.execute("initiate_ata_id_creation").addOnCompleteListener(
                (task) -> {
                    // A failed reCAPTCHA task leaves the token null, and creation is still
                    // attempted with it. The dialog opened above is passed on so the account
                    // callback can close it.
                    String captchaToken = null;
                    if(task.isSuccessful()) {
                        captchaToken = task.getResult();
                    }
                    initiateAccountCreation(username, password, marketingConsent, captchaToken, progressDialog);
                }
        );
    }

    /**
     * Unlike creation, linking does no local checks and sends whatever was typed.
     */
    private void submitLinkAccount() {
        final String username = usernameInput.getText().toString();
        final String password = passwordInput.getText().toString();

        SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, "Logging in...");
        errorMessageText.setVisibility(View.INVISIBLE);
        // The result maps integer keys to lists of players. It is forwarded whole to the
        // link-selection screen, together with linkType 1 and the typed credentials.
        core.ataAccountManager.getSelections(username, password, new RemoteClient.Callback<ImmutableMap<Integer, ImmutableList<Player>>>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                setErrorMessageText(failure.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }

            @Override
            public void onSuccess(ImmutableMap<Integer, ImmutableList<Player>> selections) throws RemoteClient.FriendlyException {
                ActivityUtils.hideProgressDialog(dialog);
                Intent intent = ActivityUtils.appIntent(LinkSelectionCommonActivity.class);
                intent.putExtra("selections", selections);
                intent.putExtra("linkType", 1);

                intent.putExtra("username", username);
                intent.putExtra("password", password);
                startActivity(intent);
            }
        });
    }
    /**
     * Flips a fill between VISIBLE and INVISIBLE; any other state, such as GONE, becomes VISIBLE.
     */
    private void toggleFillVisibility(ImageView fill){
        int visibility = fill.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        fill.setVisibility(visibility);
    }
    
    @Override
    protected void initializeOnClickListeners() {
        // Keeps the base class's confirm and forgot-password handlers, then adds the checkbox and
        // tab handlers.
        super.initializeOnClickListeners();
        termsCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFillVisibility(termsCheckboxFill);
            }
        });
        
        marketingCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFillVisibility(marketingCheckboxFill);
            }
        });

        newAccountTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the tab that is already active does nothing, so the form and any error
                // message stay as they are.
                if(currentAction == AtaAccountAction.LINK_ACCOUNT) {
                    currentAction = AtaAccountAction.CREATE_ACCOUNT;
                    setCurrentActionViews();
                }
            }
        });

        loginTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentAction == AtaAccountAction.CREATE_ACCOUNT) {
                    currentAction = AtaAccountAction.LINK_ACCOUNT;
                    setCurrentActionViews();
                }
            }
        });
    }

    @Override
    protected void onConfirm() {
        if(currentAction == AtaAccountAction.CREATE_ACCOUNT) {
            submitCreateAccount();
        } else if(currentAction == AtaAccountAction.LINK_ACCOUNT) {
            submitLinkAccount();
        }
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        // The layout must be set before super.onLogin, which attaches listeners to views from it
        // and fills the username.
        setContentViewWithActionBarShell(R.layout.ata_connect_account);
        super.onLogin();

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // A missing key falls back to CREATE_ACCOUNT's name, and fromString returns null for a
            // name it does not know.
            currentAction = AtaAccountAction.fromString(bundle.getString(ATA_CONNECT_ACCOUNT_INITIAL_ACTION, AtaAccountAction.CREATE_ACCOUNT.name()));
        }
        // Lets links inside the terms text respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        setupInputFields();
        // Runs last so the form matches the action just read from the intent.
        setCurrentActionViews();
    }

    protected void setCurrentActionViews() {
        // Hides the error on every switch. INVISIBLE rather than GONE keeps each hidden view's
        // space, so the layout does not shift between tabs.
        errorMessageText.setVisibility(View.INVISIBLE);

        // Create mode shows the terms, marketing consent and confirm-password views and hides
        // forgot-password. Link mode does the reverse and swaps the password hint and the button
        // label.
        if(currentAction == AtaAccountAction.CREATE_ACCOUNT) {
            termsOfServiceLayout.setVisibility(View.VISIBLE);
            marketingConsentLayout.setVisibility(View.VISIBLE);
            forgotPasswordButton.setVisibility(View.INVISIBLE);
            passwordInput.setHint(R.string.settings_page_account_password_hint);
            confirmationButton.setText(R.string.settings_page_account_sign_up);
            confirmPasswordInput.setVisibility(View.VISIBLE);
        } else if (currentAction == AtaAccountAction.LINK_ACCOUNT) {
            termsOfServiceLayout.setVisibility(View.INVISIBLE);
            marketingConsentLayout.setVisibility(View.INVISIBLE);
            forgotPasswordButton.setVisibility(View.VISIBLE);
            passwordInput.setHint(R.string.settings_page_account_login_password_hint);
            confirmationButton.setText(R.string.settings_page_account_log_in);
            confirmPasswordInput.setVisibility(View.INVISIBLE);
        }
    }

}
