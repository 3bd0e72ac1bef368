/*
 * A Counter subclass built with core and a count of 3. When it fires, it asks the user whether to
 * add a home-screen shortcut. If the user confirms, it reports success(), then broadcasts a
 * shortcut install intent whose target is the launch activity named in the application's manifest
 * meta-data. If the user declines, it reports failure().
 */
package ata.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.view.View;

import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

public class ShortcutCounter extends Counter {

    private static final int SHORTCUT_COUNT = 3;

    public ShortcutCounter(SquidApplication core) {
        super(core, SHORTCUT_COUNT);
    }

    @Override
    protected void fire(final Activity activity) {

        ActivityUtils.showConfirmationDialog(activity,
                activity.getString(R.string.message_add_shortcut), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Success is recorded before the shortcut is built, so it still counts if the
                // lookup below throws.
                success();

                ApplicationInfo app;
                try {
                    // GET_META_DATA is needed to fill app.metaData, which supplies the
                    // "ata.squid.launch_activity" class name used below.
                    app = core.getPackageManager().getApplicationInfo(core.getPackageName(),
                            PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new IllegalStateException("core.getPackageName() doesn't exist!?");
                }
                // makeMainActivity builds a MAIN/LAUNCHER intent for that component, so the
                // shortcut opens the app the way the launcher icon does.
                Intent launchIntent = Intent.makeMainActivity(new ComponentName(activity
                        .getPackageName(), app.metaData.getString("ata.squid.launch_activity")));

                // Then we create the intent to put out into the world
                Intent shortcut = new Intent();
                // The shortcut gets the app_name resource as its label and R.drawable.icon as its
                // icon.
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, ActivityUtils.tr(R.string.app_name)
                        .toString());
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
                Parcelable iconResource = Intent.ShortcutIconResource.fromContext(core,
                        R.drawable.icon);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

                // So we broadcast the system that there's a new shortcut in
                // town
                shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                // The broadcast goes out through core, the application context, and any launcher
                // that listens for this action creates the shortcut.
                core.sendBroadcast(shortcut);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining the dialog reports failure, and no broadcast is sent.
                failure();
            }
        });
    }

}
