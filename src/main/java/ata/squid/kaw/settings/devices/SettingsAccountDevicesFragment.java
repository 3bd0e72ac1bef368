/*
 * Shows the linked device's last-seen time on the account settings page and lets the user unlink
 * that device or open the device linking screen. Each updateView call reloads linked-device info
 * behind a progress dialog, sorts the list and takes the first entry as currentDevice. The click
 * handlers are wired only after that. Removal goes through two confirmation dialogs in turn,
 * doRemoveCurrentDevice and then confirmRemoveCurrentDevice. When the server accepts the removal,
 * store, billing and support state is cleared, the core restarts and the app's launch activity
 * starts again.
 */
package ata.squid.kaw.settings.devices;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.link.DeviceLinkingCommonActivity;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.core.models.link.LinkedDevice;
import ata.squid.core.models.link.LinkedDevicesInfo;
import ata.squid.kaw.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.Collections;

public class SettingsAccountDevicesFragment extends BaseFragment {

    @Injector.InjectView(R.id.linked_device_last_seen)
    MagicTextView currentDeviceTimeStamp;
    @Injector.InjectView(R.id.account_management_device_linking)
    MagicTextView deviceListButton;
    @Injector.InjectView(R.id.linked_device_remove)
    MagicTextView currentDeviceDisconnectButton;

    /**
     * Assigned only in reloadLinkedDevicesInfo and stays null until a non-empty device list
     * arrives; the removal request reads its channel and lastSeen.
     */
    private LinkedDevice currentDevice;
    /**
     * Dereferences currentDevice, so it must run only after a device has been loaded; each reload
     * calls it again and replaces the earlier listeners.
     */
    private void setDeviceViews(){
        currentDeviceTimeStamp.setText(Utility.formatFuzzyTimeSince(currentDevice.lastSeen));
        currentDeviceDisconnectButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                doRemoveCurrentDevice(v);

            }
        });
        currentDeviceDisconnectButton.setTag(0);

        deviceListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openDeviceLinking();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_page_account_devices, container, false);
    }

    public void openDeviceLinking() {
        Intent intent = ActivityUtils.appIntent(DeviceLinkingCommonActivity.class);
        startActivity(intent);
    }

    /**
     * parentCallback may be null, as updateView passes it. With a non-empty list, the devices are
     * sorted by LinkedDevice's natural ordering, element 0 becomes the current device, the views
     * are refreshed and success is reported with null. With a null or empty list, failure "No
     * devices" is reported and the views keep their previous state.
     */
    public void reloadLinkedDevicesInfo(final RemoteClient.Callback parentCallback) {
        // Cancelling the loading dialog finishes the hosting activity, so the page is never left
        // open without device data.
        DialogInterface.OnCancelListener onDismiss = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getBaseActivity().finish();
            }
        };

        core.linkManager.getLinkedDevicesInfo(new ProgressCallback<LinkedDevicesInfo>(getBaseActivity(),getString(R.string._loading),true,onDismiss) {
            @Override
            protected void onResult(LinkedDevicesInfo result) throws RemoteClient.FriendlyException {
                if (result.devices != null && result.devices.size() > 0) {
                    Collections.sort(result.devices);
                    currentDevice = result.devices.get(0);
                    setDeviceViews();
                    if (parentCallback != null) {
                        parentCallback.onSuccess(null);
                    }
                } else {
                    if (parentCallback != null) {
                        parentCallback.onFailure(new RemoteClient.Failure("No devices"));
                    }
                }
            }
        });
    }

    @Override
    public void updateView() {
        super.updateView();
        reloadLinkedDevicesInfo(null);
    }

    /**
     * Second confirmation step; it returns at once when the fragment has no context (for example,
     * after detaching), because the dialog needs one.
     */
    private void confirmRemoveCurrentDevice(){
        if(this.getContext() == null) {
            return;
        }

        final SkinnedAlertDialog dialog = new SkinnedAlertDialog(getContext());
        dialog.setTitle(R.string.device_linking_remove_confirm_title);
        dialog.setMessage(getString(R.string.device_linking_remove_confirm_message));

        dialog.addButton(ActivityUtils.tr(R.string._continue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server request identifies the device by both its channel and its lastSeen
                // value from the loaded list.
                core.linkManager.removeDevice(currentDevice.channel,
                        currentDevice.lastSeen, new BaseFragment.ProgressCallback<Void>(getBaseActivity(), getString(R.string.device_linking_removing)) {
                            @Override
                            protected void onResult(Void result) throws RemoteClient.FriendlyException {
                                // Runs only after the server confirms. The launch intent for this
                                // app's own package is built first. Cached product data, billing
                                // and the support session are then cleared, and the core restarts
                                // before the launch activity is started with
                                // FLAG_ACTIVITY_CLEAR_TOP.
                                Intent restartIntent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
                                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                core.androidStoreManager.clearProductCache();
                                core.tunaAndroidStoreManager.stopBillingService();
                                core.helpshiftManager.logout();
                                core.restart();
                                startActivity(restartIntent);
                            }
                        });
                // The dialog closes as soon as the request is sent; progress and the outcome are
                // handled by the ProgressCallback, not by this dialog.
                dialog.dismiss();
            }
        });
        dialog.addButton(ActivityUtils.tr(R.string._cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * First confirmation step; Continue opens the second dialog from confirmRemoveCurrentDevice,
     * and Cancel just cancels this one.
     */
    private void doRemoveCurrentDevice(View view){
        final SkinnedAlertDialog dialog = new SkinnedAlertDialog(getContext());
        dialog.setTitle(R.string.device_linking_remove_current_confirm_title);
        dialog.setMessage(getString(R.string.device_linking_remove_current_confirm_message));

        dialog.addButton(ActivityUtils.tr(R.string._cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.addButton(ActivityUtils.tr(R.string._continue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveCurrentDevice();
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
