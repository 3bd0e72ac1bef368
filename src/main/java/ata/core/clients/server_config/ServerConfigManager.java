/*
 * Persists one server-config override in a private SharedPreferences file and reads it back, with
 * one preference key per ServerConfig field. saveRemoteServerConfigOverride writes every field and
 * commits. getSavedRemoteServerConfig treats a missing server name as meaning no override and
 * returns null. Otherwise it rebuilds a ServerConfig from the stored values. The two methods share
 * only the file name and key constants, so each key must stay identical in both.
 */
package ata.core.clients.server_config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Simplifies storage/retrieval of SharedPrefs related to server config
 */
public class ServerConfigManager {
    /**
     * Both methods open this preference file, so renaming it leaves earlier saved overrides
     * unreadable.
     */
    private static final String SERVER_CONFIG_PREF_KEY = "SERVER_CONFIG_PREF";
    private static final String SERVER_OVERRIDE_REALM_KEY = "REALM";
    private static final String SERVER_OVERRIDE_SERVER_NAME_KEY = "SERVER_NAME";
    private static final String SERVER_OVERRIDE_SERVER_URL_KEY = "SERVER_URL";
    private static final String SERVER_OVERRIDE_SERVER_PORT_KEY = "SERVER_PORT";
    private static final String SERVER_OVERRIDE_MEDIA_URL_KEY = "MEDIA_URL";
    private static final String SERVER_OVERRIDE_WEBSOCKET_SERVER_URL_KEY = "WEBSOCKET_SERVER_URL";
    private static final String SERVER_OVERRIDE_USE_SECURE = "USE_SECURE";

    /**
     * Obtains a user saved ServerConfig override (i.e. overriding browse environment) from shared prefs, if it exists
     */
    public static ServerConfig getSavedRemoteServerConfig(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(SERVER_CONFIG_PREF_KEY, Context.MODE_PRIVATE);
        final String overrideServerName = preferences.getString(SERVER_OVERRIDE_SERVER_NAME_KEY, null);
        // Only the server name is checked, so the other fields fall back to their defaults when
        // absent: null strings, port 0 and useSecure false.
        if (overrideServerName == null) {
            return null;
        }

        final String realm = preferences.getString(SERVER_OVERRIDE_REALM_KEY, null);
        final String overrideServerUrl = preferences.getString(SERVER_OVERRIDE_SERVER_URL_KEY, null);
        final int port = preferences.getInt(SERVER_OVERRIDE_SERVER_PORT_KEY, 0);
        final String overrideMediaUrl = preferences.getString(SERVER_OVERRIDE_MEDIA_URL_KEY, null);
        final String overrideWebsocketUrl = preferences.getString(SERVER_OVERRIDE_WEBSOCKET_SERVER_URL_KEY, null);
        final boolean useSecure = preferences.getBoolean(SERVER_OVERRIDE_USE_SECURE, false);

        return new ServerConfig(realm, overrideServerName, overrideServerUrl, port, overrideMediaUrl, overrideWebsocketUrl, useSecure);
    }

    /**
     * Saves a config override to the given shared prefs object to be used by RemoteClient across app restarts
     */
    public static void saveRemoteServerConfigOverride(final Context context, final ServerConfig override) {
        final SharedPreferences.Editor preferences = context.getSharedPreferences(SERVER_CONFIG_PREF_KEY, Context.MODE_PRIVATE).edit();
        preferences.putString(SERVER_OVERRIDE_REALM_KEY, override.realm);
        // Putting a null string removes the key on Android, so saving an override whose serverName
        // is null makes the getter return null afterwards.
        preferences.putString(SERVER_OVERRIDE_SERVER_NAME_KEY, override.serverName);
        preferences.putString(SERVER_OVERRIDE_SERVER_URL_KEY, override.serverUrl);
        preferences.putInt(SERVER_OVERRIDE_SERVER_PORT_KEY, override.serverPort);
        preferences.putString(SERVER_OVERRIDE_MEDIA_URL_KEY, override.mediaUrl);
        preferences.putString(SERVER_OVERRIDE_WEBSOCKET_SERVER_URL_KEY, override.websocketServerUrl);
        preferences.putBoolean(SERVER_OVERRIDE_USE_SECURE, override.useSecureWebsocket);
        // commit() writes synchronously before returning, so a later getSavedRemoteServerConfig
        // call reads these values, at the cost of blocking the caller on disk I/O.
        preferences.commit();
    }
}
