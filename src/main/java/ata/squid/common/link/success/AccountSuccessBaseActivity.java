/*
 * Shows a confirmation screen after an account action and returns the user to the home activity
 * when they press OK or back. onLogin lays out the screen, wires the OK button and only then asks
 * the subclass for its text, so subclasses can rely on message being ready when setMessageText
 * runs.
 */
package ata.squid.common.link.success;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.R;

public abstract class AccountSuccessBaseActivity extends BaseActivity {

    @Injector.InjectView(R.id.ata_account_success_text)
    protected TextView message;
    @Injector.InjectView(R.id.ok_button)
    protected TextView okButton;

    protected void goHome() {
        Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class);
        // NEW_TASK with CLEAR_TOP closes any activities stacked above an existing home instance,
        // so earlier verification and success screens cannot be reached again with back.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing also covers the case where home was not already in the stack to clear this
        // screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_account_success);
        setTitle(R.string.settings_page_account_activity_title);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHome();
            }
        });
        setMessageText();
    }
    
    /**
     * Called once from onLogin after the layout is set; implementations fill message.
     */
    protected abstract void setMessageText();
}
