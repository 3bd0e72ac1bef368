/*
 * Handles a broadcast that points the running app at a different server. It rebuilds the shared
 * worker pool, overwrites the realm, host, port and remote client on the SquidApplication, and may
 * override the device UUID. It then restarts the app and brings up the home screen. Intents whose
 * "secret" extra does not match the expected value are ignored before any state changes.
 */
package ata.squid.core.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.HomeCommonActivity;
import ata.squid.kaw.R;

import java.util.concurrent.Executors;

/** The receiver for broadcasts that change the app endpoints */
public class SquidReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
        SquidApplication app = (SquidApplication) context.getApplicationContext();
        Resources r = app.getResources();

        if(!"SECRET_PLACEHOLDER".equals(intent.getStringExtra("secret"))) {
            return;
        }

        // A new three-thread scheduled pool replaces the static WORKERS before the restart below.
        ATAApplication.WORKERS = Executors.newScheduledThreadPool(3);

        app.realm = Utility.or(intent.getStringExtra("realm"), r.getString(R.string.realm));

        String serverUrl = intent.getStringExtra("serverUrl");
        if(serverUrl != null) {
            app.serverUrl = serverUrl.split(":")[0];
        } else {
            app.serverUrl = r.getString(R.string.server_url);
        }

        // Without the extra, or without a colon in it, the port comes from resources. A
        // non-numeric part after the colon throws NumberFormatException.
        if(serverUrl != null && serverUrl.contains(":")) {
            app.serverPort = Integer.parseInt(serverUrl.split(":")[1]);
        } else {
            app.serverPort = r.getInteger(R.integer.server_port);
        }
        // Logins go to the new endpoint; setupSessionClient gives the session the same one
        app.remoteClient = new RemoteClient(app.serverUrl, app.serverPort);

        Utility.UUID_OVERRIDE = Utility.or(intent.getStringExtra("uuid"), Utility.UUID_OVERRIDE);

        // restart app
        app.restart();
        // and open home
        Intent homeIntent = ActivityUtils.appIntent(HomeCommonActivity.class);
        homeIntent.setPackage(SquidApplication.sharedApplication.getPackageName());
        // NEW_TASK is required to start an activity from a receiver's non-activity context.
        // CLEAR_TOP removes any activities above an existing home instance.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(homeIntent);
	}

}
