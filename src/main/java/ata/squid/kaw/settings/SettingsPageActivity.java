/*
 * Shows the preferences screen with buttons leading to account management and blocked users, and
 * keeps PollingService bound while the screen is in use. A non-null pollingServiceConnection marks
 * a live binding. onResume binds, onPause unbinds only when the display is off, and onStop unbinds
 * if still bound, clearing the field each time. Nested callback classes turn remote call results
 * into UI: failures show an alert, and the progress variant closes its dialog when the call
 * finishes.
 */
package ata.squid.kaw.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.debug.RealmSwitcherActivity;
import ata.squid.common.settings.BlockedUsersCommonActivity;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.PollingService;
import ata.squid.kaw.R;

public class SettingsPageActivity extends PreferenceActivity{

    private ServiceConnection pollingServiceConnection = null;

    private void openRealmSwitcher(View vw) {
        Intent in = new Intent(this, RealmSwitcherActivity.class);
        startActivity(in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs);
        // Preference entries come from the prefs XML and sit inside the custom prefs layout set
        // just before.
        addPreferencesFromResource(R.xml.prefs);

        findViewById(R.id.prefs_account_management).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityUtils.appIntent(AccountManagementActivity.class));
            }
        });
        findViewById(R.id.prefs_blocked_users).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityUtils.appIntent(BlockedUsersCommonActivity.class));
            }
        });

        // Hide this button
        findViewById(R.id.prefs_realm_switch_btn).setVisibility(View.GONE);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // When the display turns off the activity pauses, so the binding is released now. While
        // the display is on, it is kept until onStop.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(!pm.isScreenOn() && pollingServiceConnection != null){
            this.unbindService(pollingServiceConnection);
            pollingServiceConnection = null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Intent pollingServiceIntent = new Intent(this,
                PollingService.class);
        // The connection callbacks do nothing, since the binding exists only to keep the service
        // running. BIND_AUTO_CREATE starts the service if needed and keeps it alive while bound.
        pollingServiceConnection = new ServiceConnection() {
          //Nothing to do with the connection itself.
            @Override
            public void onServiceConnected(ComponentName
              componentName, IBinder iBinder) {
          }
            @Override
            public void onServiceDisconnected(ComponentName
              componentName) {
            }
            
        };
        bindService(pollingServiceIntent, pollingServiceConnection,
        Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check stops a second unbindService after onPause has already released the
        // connection.
        if(pollingServiceConnection != null){
            unbindService(pollingServiceConnection);
            pollingServiceConnection = null;
        }
    }

    /**
     * Base for remote call callbacks tied to this activity, with onResult for handling data and
     * onComplete as a hook that runs after either outcome.
     */
    protected abstract class UICallback<E> implements RemoteClient.Callback<E> {

        @Override public void onFailure(final RemoteClient.Failure failure) {
            // The failure's friendly message is shown in an alert whose OK button only dismisses
            // it, and then onComplete runs.
            final CharSequence friendlyMessage = failure.friendlyMessage;
            final SkinnedAlertDialog dialog = new SkinnedAlertDialog(SettingsPageActivity.this);
            dialog.setMessage(friendlyMessage);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.addButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ActivityUtils.showDialog(SettingsPageActivity.this, dialog);
            onComplete();
        }

        @Override public void onSuccess(E res) {
            // If onResult throws a FriendlyException, it is wrapped in a Failure with the
            // invalid-response text and sent through onFailure. That path also calls onComplete,
            // so onComplete runs once on either path.
            try {
                onResult(res);
                onComplete();
            } catch (RemoteClient.FriendlyException e) {
                onFailure(new RemoteClient.Failure(ActivityUtils.trPlain(R.string.settings_invalid_response), e));
                return;
            }
        }

        protected abstract void onResult(E res) throws RemoteClient.FriendlyException;
        protected void onComplete() { }
    }

    protected abstract class ProgressCallback<E> extends UICallback<E> {
        private SkinnedProgressDialog dlg = null;

        private ProgressCallback() {
            super();
        }

        /**
         * The progress dialog appears as soon as the callback is constructed and is hidden in
         * onComplete. Through the private constructor, dlg stays null.
         */
        public ProgressCallback(CharSequence message) {
            dlg = ActivityUtils.showProgressDialog(SettingsPageActivity.this, message);
        }

        @Override protected void onComplete() {
            ActivityUtils.hideProgressDialog(dlg);
        }
    }
}
