/*
 * Ties polling to the service's lifetime: creation starts the app's polling and destruction pauses
 * it. Binding returns a plain Binder with no methods, so binding screens only keep the service
 * alive.
 */
package ata.squid.core.application;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by the screens of a logged in player. The polls and the websocket run from the first bind
 * until the last screen unbinds and the service is destroyed.
 */
public class PollingService extends Service {
    private final IBinder binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        SquidApplication.sharedApplication.startPolling();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        SquidApplication.sharedApplication.pausePolling();
        super.onDestroy();
    }
}
