/*
 * Base Application that keeps the network clients, managers and tech tree as process-wide state,
 * reachable through the static sharedApplication. onCreate reads MetaData and builds the plain
 * remote and media clients. setupApplication then loads the tech tree on a background thread while
 * LoginManager logs in; on success it waits for the tech tree and runs processLoginPacket. That
 * step stores the refresh token, decides whether the player has an account, builds the session
 * client and managers, records clock drift and registers for push. Subclasses supply the tech tree
 * and its database.
 */
package ata.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import ata.core.accounts.AccountAuthenticator;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.RemoteClient.Method;
import ata.core.clients.RemoteOAuthClient;
import ata.core.clients.ResponseHooks;
import ata.core.managers.AndroidStoreManager;
import ata.core.managers.LoginManager;
import ata.core.managers.PushNotificationManager;
import ata.core.notifications.PushNotificationRegister;
import ata.core.util.AbstractDbHelper;
import ata.core.util.AbstractTechTree;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ATAApplication extends Application {
    /**
     * Shared pool handed to push registration. After pausePolling calls shutdownNow, it rejects
     * any new task.
     */
    public static ScheduledExecutorService WORKERS
            = Executors.newScheduledThreadPool(3);

    /**
     * A single thread, so tech tree loads run one at a time in the order they were submitted.
     */
    private static ExecutorService techTreeWorker
            = Executors.newSingleThreadExecutor();

    public static String TAG
            = ATAApplication.class.getSimpleName();

    /** Contains the diff between the client clock and a known accurate server clock. */
    public long clockDrift;

    public Client remoteClient;
    public Client mediaRemoteClient;
    public Client sessionClient;
    public LoginManager loginManager;
    public AndroidStoreManager androidStoreManager;

    public MetaData metaData;

    /**
     * Assigned first thing in onCreate, so later startup steps can already reach the instance.
     */
    public static ATAApplication sharedApplication;
    
    /**
     * Set to true only at the very end of processLoginPacket, after every earlier step has
     * succeeded.
     */
    private boolean loggedIn;

    private boolean wasLoggedIn;
    
    /**
     * Set by processLoginPacket when the response carries no playable session (link code,
     * refresh-only or tutorial).
     */
    private boolean noAccount = false;

    public PushNotificationManager pushNotificationManager;

    // Creates the tech tree when no cached copy exists.
    protected abstract AbstractTechTree createTechTree(Resources resources) throws FriendlyException;

    protected abstract AbstractDbHelper createTechTreeDb() throws FriendlyException;

    public abstract void ensureTechTreeDbCreated() throws FriendlyException;

    public AbstractTechTree techTree;

    public Trace overallLoginTimeTrace;

    /**
     * Stays empty until the asynchronous AppSet lookup succeeds, and stays empty if it never does.
     */
    public String appSetId = "";

    @Override
    public void onCreate() {
        sharedApplication = this;
        overallLoginTimeTrace = FirebasePerformance.getInstance().newTrace("Overall Login time");
        overallLoginTimeTrace.start();
        metaData = new MetaData(this);

        remoteClient = new RemoteClient(metaData.serverUrl(), metaData.serverPort());
        // Media is fetched over plain http on port 80 using GET.
        mediaRemoteClient = new RemoteClient("http", metaData.mediaUrl(), 80, Method.GET);

        // Tag crash reports with the realm this build runs against
        FirebaseCrashlytics.getInstance().setCustomKey("realm", metaData.realm());

        AppSet.getClient(this.getApplicationContext()).getAppSetIdInfo().addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo appSetIdInfo) {
                appSetId = appSetIdInfo.getId();
            }
        });

        super.onCreate();
    }

    /**
     * clockDrift is local minus server time. If local reads 1000 and the server said 990, drift is
     * 10 and this returns 990. The cast truncates to int.
     */
    public int getCurrentServerTime() {
        return (int)(Utility.getLocalTime() - clockDrift);
    }

    public long getLocalTimeFromServerTime(long serverTime) {
        return serverTime + clockDrift;
    }

    public long getServerTimeFromLocalTime(long localTime) {
        return localTime - clockDrift;
    }

    /**
     * Resumes the login session using the loaded tech tree version, or the bundled one if none is loaded.
     */
    private void resumeConnection(final Callback<Void> callback) {
        // loginManager is only created in setupApplication, so resuming before any login fails
        // through the callback.
        if (loginManager == null) {
            callback.onFailure(new Failure("Setup failed. Restart info."));
        }
        else if (techTree != null) {
            // Prefer the version of the tech tree actually loaded over the one the manifest names.
            loginManager.resumeConnection(techTree.getVersion(), callback);
        }
        else {
            loginManager.resumeConnection(metaData.techtreeVersion(), callback);
        }

    }
    
    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }
    
    public synchronized boolean hasNoAccount() {
        return noAccount;
    }

    public void onRestart(final Callback<Void> callback) {
        resumeConnection(callback);
    }

    /**
     * Loads the tech tree and attempts to log in using the passed credentials Bundle.
     * @param params The credentials required to log in. Different implementations will have different
     * values that need to be passed.
     * @return True if already logged in. False if the login has been started.
     */
    public synchronized boolean setupApplication(final String grantType, Bundle params, final Callback<JSONObject> callback) {
        // An existing login is reused; no second login or tech tree load starts.
        if (loggedIn) {
            return true;
        }

        final Resources resources = getResources();

        // The cache file name includes the app version, so an app update never reads a cache
        // written by an older build.
        final File techTreeFile = new File(getCacheDir(), "techtree-" + Utility.getAppVersion());

        String techTreeVersion = null;
        // If the cache file is missing, or the database is required but absent, the database is
        // deleted and the manifest version is used, so file and database are rebuilt together.
        // Otherwise the version saved for this app version is used, with the manifest version as
        // fallback.
        if (!techTreeFile.exists() || (metaData.useTechTreeDatabase() && !AbstractDbHelper.internalDatabaseFileExists(getApplicationContext(), false))) {
            // tech tree file is gone, get rid of tech tree db
            AbstractDbHelper.deleteInternalDatabaseFile(getApplicationContext());
            techTreeVersion = metaData.techtreeVersion();
        }
        else {
            techTreeVersion = getSharedPreferences("tech_tree_prefs", Context.MODE_PRIVATE)
                    .getString("version-" + Utility.getAppVersion(), metaData.techtreeVersion());
        }

        final String finalTechTreeVersion = techTreeVersion;

        // On any failure the saved tech tree prefs are cleared, so the next attempt falls back to
        // the manifest version. Non-friendly errors are wrapped with the TECH_TREE_READ message.
        final FutureTask<AbstractTechTree> techTreeTask = new FutureTask<AbstractTechTree>(new Callable<AbstractTechTree>() {
            @Override
            public AbstractTechTree call() throws FriendlyException {
                try {
                    return setupTechTree(resources, techTreeFile, finalTechTreeVersion);
                }
                catch (Exception e) {
                    getSharedPreferences("tech_tree_prefs", Context.MODE_PRIVATE).edit().clear().apply();
                    if (e instanceof FriendlyException) {
                        throw (FriendlyException)e;
                    }
                    throw new FriendlyException(ErrorMessage.TECH_TREE_READ.getMessage(), e);
                }
            }
        });

        // Run in the background so loading the tech tree overlaps the network login.
        techTreeWorker.execute(techTreeTask);

        ResponseHooks.reset();

        loginManager = new LoginManager(remoteClient, techTreeTask);

        loginManager.login(grantType, params, techTreeVersion, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) throws FriendlyException {
                try {
                    // Blocks until the tech tree task finishes. A failure inside the task arrives
                    // as an ExecutionException and is reported as LOGIN_RETRY.
                    techTree = techTreeTask.get();
                } catch (InterruptedException e) {
                    throw new FriendlyException(ErrorMessage.LOGIN_RETRY.getMessage(), e);
                } catch (ExecutionException e) {
                    throw new FriendlyException(ErrorMessage.LOGIN_RETRY.getMessage(), e);
                }

                // The session state is built before the caller's callback runs, so the caller sees
                // a ready session.
                processLoginPacket(result);

                callback.onSuccess(result);
            }
            @Override
            public void onFailure(Failure failure) {
                Log.d(TAG, "login failed " + failure.friendlyMessage);
                callback.onFailure(failure);
            }
        });

        // False means a login has started and its result arrives only through the callback.
        return false;
    }

    /**
     * Overridable hook. The default client carries the access token and MAC key from the login
     * response.
     */
    protected Client setupSessionClient(String serverUrl, int serverPort,
                                                       String accessToken, String macKey) {
        return new RemoteOAuthClient(serverUrl, serverPort, accessToken, macKey);
    }

    /** The account the refresh token is kept under: the server logins go to. */
    protected String refreshTokenKey() {
        return metaData.serverUrl();
    }

    /**
     * The same client fills both session slots of the login manager.
     */
    protected void setupManagers(Client sessionClient) {
        loginManager.setSessionClients(sessionClient, sessionClient);

        pushNotificationManager = new PushNotificationManager(sessionClient);
    }

    /**
     * If the tech tree is cached, read it in. Otherwise create it.
     * @throws FriendlyException
     */
    public AbstractTechTree setupTechTree(Resources resources, File techTreeFile, String techTreeVersion) throws FriendlyException
    {
        // A null or non-numeric version throws NumberFormatException here. Inside the background
        // task this surfaces as TECH_TREE_READ.
        Integer preLoginUpdateTechtreeVersion = Integer.valueOf(techTreeVersion);
        AbstractTechTree techTree = null;
        ObjectInputStream objectIn = null;

        AbstractDbHelper dbHelper = null;
        // dbHelper is only created, and only used further down, when the database option is on.
        if (metaData.useTechTreeDatabase()) {
            dbHelper =  createTechTreeDb();
        }

        if (techTreeFile.exists()) {
            try {

                // Any read or cast failure deletes the cache file, so the next start builds the
                // tech tree afresh.
                objectIn = new ObjectInputStream(new BufferedInputStream(new FileInputStream(techTreeFile)));
                techTree = (AbstractTechTree) objectIn.readObject();
            }
            catch (Exception e) {
                techTreeFile.delete();
                throw new FriendlyException(ErrorMessage.CACHE.getMessage(), e);
            }
            finally
            {
                try
                {
                    // Close errors are ignored: by now the object has been read or the read error
                    // is already being thrown.
                    if (objectIn != null)
                        objectIn.close();
                }
                catch (IOException ioe)
                {
                    // do nothing for this one.
                }
            }
        }
        else {
            techTree = createTechTree(resources);
        }

        if (techTree == null) {
            // Something is terribly wrong!
            techTreeFile.delete();
            throw new FriendlyException(ErrorMessage.CACHE.getMessage());
        }

        if (metaData.useTechTreeDatabase() ) {
            // Ensure that user didn't get an older tech tree version if they received a migrated db, fail in case if so.
            FirebaseCrashlytics.getInstance().setCustomKey("cachedTechDbTreeVersion", String.valueOf(dbHelper.getVersion()));
                // Example: a saved version 12 against a database at version 11 removes the cached
                // files and fails this load.
                if (preLoginUpdateTechtreeVersion > dbHelper.getVersion()) {
                // Remove the cached files so that the next start loads a fresh tech tree.
                techTree.removeCachedTechtreeFiles();
                throw new FriendlyException("Tech tree db version lagged behind!");
            }
        }

        return techTree;
    }

    /**
     * Process the result of a successful login.
     * - Sets up the session client, managers and push notification registration
     * - Sets local cached values
     */
    public void processLoginPacket(JSONObject result) throws FriendlyException
    {
        final Resources r = getResources();

        // A link code response ends here, leaving tokens, session and login flags untouched.
        if (result.has("request_auth_token") && result.has("code_expiration_time")) {
            // Do not log in. The user has no account or needs to link his account.
            noAccount = true;
            return;
        }

        try
        {
            // refresh_token is required: getString throws if it is absent, giving the "Unable to
            // login" error. The stored token is only rewritten when it differs.
            String newRefreshToken = result.getString("refresh_token");
            String oldRefreshToken = AccountAuthenticator.refreshToken(this, refreshTokenKey());

            if (!newRefreshToken.equals(oldRefreshToken))
            {
                AccountAuthenticator.updateRefreshToken(this, refreshTokenKey(), newRefreshToken);
            }
        }
        catch (JSONException e) {
            throw new FriendlyException("Unable to login. Please try again.", e);
        }
        catch (SecurityException e) {
            // Raised when access to the account store is refused.
            throw new FriendlyException("Please re-install application.", e);
        }

        // Parsed as (refresh without access) OR tutorial. Either case stops here with noAccount
        // set, after the refresh token has already been saved.
        if (result.has("refresh_token") && !result.has("access_token") || result.optBoolean("tutorial"))
        {
            noAccount = true;
            return;
        }

        noAccount = false;

        String accessToken;
        String macKey;

        try {
            // Both access_token and mac_key are required to build the signed session client.
            accessToken = result.getString("access_token");
            macKey = result.getString("mac_key");
        } catch (JSONException e) {
            throw new FriendlyException(ErrorMessage.LOAD_GAME_SESSION.getMessage(), e);
        }

        String serverUrl = metaData.serverUrl();
        int serverPort = metaData.serverPort();
        sessionClient = setupSessionClient(serverUrl, serverPort, accessToken, macKey);
        setupManagers(sessionClient);

        try {
            if (result.has("server_time")) {
                // Drift is only updated when the server sends its time; otherwise the previous
                // value is kept.
                clockDrift = Utility.getLocalTime() - result.getLong("server_time");
            }
        } catch (JSONException e) {
            throw new FriendlyException("temporary error", e);
        }

        final PushNotificationRegister pushRegister;
        pushRegister = new PushNotificationRegister(this, pushNotificationManager, metaData, WORKERS);
        pushRegister.register();

        // Both flags are set last, so a failure anywhere above leaves the app logged out.
        loggedIn = true;
        wasLoggedIn = true;
    }

    public synchronized void pausePolling()
    {
        // shutdownNow interrupts running WORKERS tasks, and the pool cannot be restarted.
        // loginManager must already exist or this throws.
        WORKERS.shutdownNow();
        loginManager.logout();
        loggedIn = false;
    }

    public void restart()
    {
        // Clears both flags without contacting the login manager or touching WORKERS.
        loggedIn = false;
        wasLoggedIn = false;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.loggedIn = isLoggedIn;
    }
    
    public boolean wasLoggedIn() {
        return wasLoggedIn;
    }
}
