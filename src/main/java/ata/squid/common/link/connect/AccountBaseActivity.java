/*
 * Shared base for the account screens. onLogin sets the title, routes the confirm button to the
 * subclass's onConfirm, and points the forgot-password button at the password-reset URL. It then
 * fills the username field. The username typed so far is kept in savedUsername on pause and
 * written back by setupInputFields. Subclasses must therefore set their layout before this onLogin
 * runs.
 */
package ata.squid.common.link.connect;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

import com.qwerjk.better_text.MagicTextView;

public abstract class AccountBaseActivity extends BaseActivity {
    
    @Injector.InjectView(R.id.error_message_text)
    protected TextView errorMessageText;

    @Injector.InjectView(R.id.confirmation_button)
    protected TextView confirmationButton;

    @Injector.InjectView(R.id.username_input)
    protected EditText usernameInput;

    @Injector.InjectView(R.id.password_input)
    protected EditText passwordInput;

    @Injector.InjectView(R.id.forgot_password_button)
    public MagicTextView forgotPasswordButton;
    
    /**
     * Holds the username between onPause and setupInputFields. It lives only in this instance and
     * is null until something sets it.
     */
    protected String savedUsername;
    
    protected abstract void onConfirm();

    protected void initializeOnClickListeners() {
        confirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirm();
            }
        });
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getResources().getString(R.string.password_reset_url);
                // Hands the URL to whichever app handles ACTION_VIEW instead of loading it inside
                // this screen.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setTitle(R.string.settings_page_account_activity_title);
        initializeOnClickListeners();
        setupInputFields();
    }

    @Override
    public void onPause() {
        if(usernameInput != null) {
            savedUsername = usernameInput.getText().toString();
        }
        super.onPause();
    }

    protected void setErrorMessageText(String errorMessageStringValue) {
        // Makes the message visible again, since subclasses hide it with INVISIBLE before each new
        // request.
        errorMessageText.setVisibility(View.VISIBLE);
        errorMessageText.setText(errorMessageStringValue);
    }

    protected void setupInputFields() {
        usernameInput.setText(savedUsername);
    }


}
