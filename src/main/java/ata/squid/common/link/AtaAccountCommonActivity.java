/*
 * Shows the linked account's username taken from the starting intent and opens the change-email or
 * change-password screen, passing that same username on under ATA_USERNAME. onCreate reads the
 * extra, and onLogin sets the layout, shows the name and wires both buttons to the change methods.
 */
package ata.squid.common.link;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

public class AtaAccountCommonActivity extends BaseActivity {

    /**
     * The change-email and change-password activities read their username from this same extra
     * key.
     */
    public static final String ATA_USERNAME = "ata.squid.common.link.ATA_USERNAME";
    @Injector.InjectView(R.id.ata_account_username) TextView ataUsername;
    @Injector.InjectView(R.id.ata_account_change_email_button) TextView changeEmailButton;
    @Injector.InjectView(R.id.ata_account_change_password_button) TextView changePasswordButton;
    protected String ataUsernameString;
    
    /**
     * The View parameter lets this method work as a click handler; the listeners in onLogin call
     * it directly.
     */
    public void changeEmail(View view) {
        Intent intent = ActivityUtils.appIntent(AtaChangeEmailCommonActivity.class);
        intent.putExtra(ATA_USERNAME, ataUsernameString);
        startActivity(intent);
    }
    
    public void changePassword(View view) {
        Intent intent = ActivityUtils.appIntent(AtaChangePasswordCommonActivity.class);
        intent.putExtra(ATA_USERNAME, ataUsernameString);
        startActivity(intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It is read in onCreate, so it is already set when onLogin and the click handlers run; it
        // stays null if the extra is missing.
        ataUsernameString = getIntent().getStringExtra(ATA_USERNAME);
    }
    
    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        // The content view must be set before the injected views below are used.
        setContentViewWithActionBarShell(R.layout.ata_account);
        setTitle(R.string.ata_account_title);
        ataUsername.setText(ataUsernameString);
        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEmail(v);
            }
        });
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword(v);
            }
        });
    }

}
