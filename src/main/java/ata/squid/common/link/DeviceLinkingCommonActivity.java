/*
 * Shows the player's linked devices, most recently seen first, and lets each one be removed.
 * onLogin sets up the layout and calls reloadLinkedDevicesInfo, which clears the screen and then,
 * when the link manager returns, fills in a status message and one row per device, tagging each
 * remove button with its list index. A remove click stores that index in removeIndex. Index 0, the
 * row drawn with the this-device layout, gets an extra confirmation; removing it restarts the app,
 * while any other removal reloads the list. removeIndex is shared by the click handler, both
 * dialogs and the removal callback, and it goes back to -1 on cancel or when the request
 * completes.
 */
package ata.squid.common.link;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.core.models.link.LinkedDevice;
import ata.squid.core.models.link.LinkedDevicesInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceLinkingCommonActivity extends BaseActivity {

	/**
	 * Base for per-row view ids: row i gets DEVICE_ID_0 + i, so the third row (i = 2) gets 130.
	 */
	public static int DEVICE_ID_0 = 128;
	
	@Injector.InjectView(R.id.device_linking_message_normal)
	TextView messageNormalView;
	
	@Injector.InjectView(R.id.device_linking_message_warning)
	TextView messageWarningView;
	
	@Injector.InjectView(R.id.device_linking_devices)
	ViewGroup devicesView;
	
	/**
	 * Index into devices of the entry being removed, or -1 when no removal is in progress;
	 * confirmRemoveDevice and the removal result both read it.
	 */
	int removeIndex = -1;
	/**
	 * The sorted list from the latest load; row positions and remove-button tags are indices into
	 * it, so they are only valid until the next reload.
	 */
	List<LinkedDevice> devices;
	
	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		setContentViewWithActionBarShell(R.layout.device_linking);
		
		setTitle(R.string.device_linking_title);

		reloadLinkedDevicesInfo();
	}

	/**
	 * Hiding both messages and dropping old rows first means a reload after a removal replaces the
	 * list rather than stacking onto it.
	 */
	void reloadLinkedDevicesInfo() {
		messageNormalView.setVisibility(View.GONE);
		messageWarningView.setVisibility(View.GONE);
		
		devicesView.removeAllViews();
		
		// Cancelling the loading dialog closes the activity, because there is nothing to show
		// without the result.
		core.linkManager.getLinkedDevicesInfo(new ProgressCallback<LinkedDevicesInfo>(getString(R.string._loading), true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}) {
			@Override
			protected void onResult(LinkedDevicesInfo result) throws RemoteClient.FriendlyException {
				// A state of 0 uses the normal message view; any other value uses the warning
				// view.
				if(result.status_message_state == 0) {
					messageNormalView.setText(result.status_message);
					messageNormalView.setVisibility(View.VISIBLE);
				} else {
					messageWarningView.setText(result.status_message);
					messageWarningView.setVisibility(View.VISIBLE);
				}
				
				devices = result.devices;

				// Sorts newest lastSeen first, so index 0 gets the this-device layout. The long
				// difference is clamped to int range because a plain cast can flip its sign for
				// large gaps; for example, b = 5,000,000,000 and a = 0 clamp to Integer.MAX_VALUE,
				// which still places b first.
				Collections.sort(devices, new Comparator<LinkedDevice>() {
					@Override
					public int compare(LinkedDevice a, LinkedDevice b) {
						long diff = b.lastSeen - a.lastSeen;
						return (int)((diff >= Integer.MAX_VALUE) ? Integer.MAX_VALUE : ((diff <= Integer.MIN_VALUE) ? Integer.MIN_VALUE : diff));
					}
				});
				
				LayoutInflater inflater = getLayoutInflater();
				final View.OnClickListener removeListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						doRemoveDevice(view);
					}
				};
				for(int i = 0; i < devices.size(); ++i) {
					LinkedDevice device = devices.get(i);
					
					// Attaching returns devicesView, so findViewById searches the whole list;
					// renaming each found entry on the next line leaves the new row as the only
					// one still carrying R.id.linked_device.
					View entry = inflater.inflate((i == 0) ? R.layout.this_linked_device : R.layout.linked_device, devicesView, true).findViewById(R.id.linked_device);
					entry.setId(DEVICE_ID_0 + i); // give each entry its own id
					
					// The this-device row gets no channel text.
					if(i != 0) {
						// Generate the channel specific text for the device; channels other than 12 and 15 use entry 0
						int channel = device.channel;
						if(channel != 12 && channel != 15) channel = 0;
						((TextView)entry.findViewById(R.id.linked_device_channel)).setText(getResources().getStringArray(R.array.channel)[channel]);
					}
					
					// Generate the last seen text for the device
					((TextView)entry.findViewById(R.id.linked_device_last_seen)).setText(Utility.formatFuzzyTimeSince(device.lastSeen));
					
					// The tag is the row's index in the sorted list and is read back in
					// doRemoveDevice.
					View remove = entry.findViewById(R.id.linked_device_remove);
					remove.setTag(i);
					remove.setOnClickListener(removeListener);
				}
			}
		});
	}

	void doRemoveDevice(View view) {
		// Unboxes the Integer index set as the button tag when the row was built.
		removeIndex = (Integer)view.getTag();
		final LinkedDevice device = devices.get(removeIndex);

		// If they are removing the current device,
		if (removeIndex == 0) {
			// Make them confirm it
			final SkinnedAlertDialog dialog = new SkinnedAlertDialog(this);
			dialog.setTitle(R.string.device_linking_remove_current_confirm_title);
			dialog.setMessage(getString(R.string.device_linking_remove_current_confirm_message));
			dialog.addButton(ActivityUtils.tr(R.string._cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			// Continue calls dismiss rather than cancel, so the cancel listener does not reset
			// removeIndex before confirmRemoveDevice reads it.
			dialog.addButton(ActivityUtils.tr(R.string._continue), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRemoveDevice();
					dialog.dismiss();
				}
			});
			// Fires for both the Cancel button and the back key, ending the removal.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeIndex = -1;
				}
			});
			dialog.show();
		} else {
			// If not the current device, then just confirm
			confirmRemoveDevice();
		}
	}
	
	/**
	 * The second confirmation, shown for every removal; on Continue it sends removeDevice,
	 * identifying the device by its channel and lastSeen.
	 */
	void confirmRemoveDevice() {
		LinkedDevice device = devices.get(removeIndex);
		SkinnedAlertDialog dialog = new SkinnedAlertDialog(this);
		dialog.setTitle(R.string.device_linking_remove_confirm_title);
		dialog.setMessage(getString(R.string.device_linking_remove_confirm_message));
		dialog.addButton(ActivityUtils.tr(R.string._continue), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The device is captured when the dialog is built, so the request uses that entry
				// even if devices is reloaded meanwhile.
				core.linkManager.removeDevice(device.channel, device.lastSeen, new ProgressCallback<Void>(getString(R.string.device_linking_removing)) {
					@Override
					protected void onComplete() {
						super.onComplete();
						
						// Clears the pending index once the request finishes, after the base
						// class's own completion handling.
						removeIndex = -1;
					}
					
					@Override
					protected void onResult(Void result) throws RemoteClient.FriendlyException {
						// If they are removing the current device then restart the app from its launch activity
						if(removeIndex == 0) {
							Context context = getBaseContext();
							// CLEAR_TOP on the package's launch intent brings back its launch
							// activity.
							Intent intent = context.getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							// Store cache, billing service and help session are all torn down
							// before core.restart so nothing from the removed device outlives the
							// restart.
							core.androidStoreManager.clearProductCache();
							core.tunaAndroidStoreManager.stopBillingService();
							core.helpshiftManager.logout();
							
							core.restart();
							
							startActivity(intent);
						} else {
							// Reload the device list
							reloadLinkedDevicesInfo();
						}
					}
				});
				// Dismiss, not cancel, so removeIndex survives until the removal result is
				// handled.
				dialog.dismiss();
			}
		});
		dialog.addButton(ActivityUtils.tr(R.string._cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				removeIndex = -1;
			}
		});
		dialog.show();
	}
}
