/*
 * Application class that, on startup, installs a Guice injector and fragment factory that swap in
 * this game's fight and item-details fragments, then initializes the Singular SDK. After each
 * login packet it sets Singular's custom user id, and it routes hunt events to QuestActivity.
 */
package ata.squid.kaw;

import android.content.Intent;
import android.util.Log;

import ata.core.clients.RemoteClient;
import ata.squid.common.fight.ActionSelectCommonFragment;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.fight.ActionSelectFragment;
import ata.squid.kaw.legends.QuestActivity;

import com.google.inject.Binder;
import com.google.inject.Guice;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import org.json.JSONObject;

public class KawApplication extends SquidApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned after super.onCreate returns, so code run by the base onCreate does not see
        // this injector.
        SquidApplication.injector = Guice.createInjector(new KawModule());
        KawFragmentFactory.makeKawFragmentFactory();

        SingularConfig config = new SingularConfig(getResources().getString(R.string.singular_sdk_key),
                                                   getResources().getString(R.string.singular_sdk_secret));

        // Set the SDK log level
        config.withLogLevel(0);

        // Enable SDK logging
        config.withLoggingEnabled();

        // The result is only logged; startup continues whether or not initialization succeeded.
        boolean ret = Singular.init(getApplicationContext(), config);
        Log.i("Singular", "Initialization result: " + ret);
    }

    @Override
    public Intent openHuntEvent(int eventId) {
        return QuestActivity.huntEventIntent(this, eventId);
    }

    @Override
    public void processLoginPacket(JSONObject result) throws RemoteClient.FriendlyException {
        // Base processing runs first, so accountStore reflects this login before the player's id
        // is read below.
        super.processLoginPacket(result);

        // Only report the user id once an account exists
        if (!hasNoAccount()) {
            Singular.setCustomUserId(String.valueOf(accountStore.getPlayer().userId));
        }
    }

    @Override
    public boolean showQuestCompletedPopUp() {
        return true;
    }

    static class KawModule implements com.google.inject.Module {

        @Override
        public void configure(Binder binder) {
            // Any injection of ActionSelectCommonFragment yields this game's ActionSelectFragment.
            binder.bind(ActionSelectCommonFragment.class).to(ActionSelectFragment.class);
        }
    }
}
