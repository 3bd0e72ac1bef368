/*
 * Reads app settings from the manifest's meta-data, letting a user-saved server override replace
 * the manifest's server settings. The constructor loads ApplicationInfo once and picks the
 * ServerConfig for this instance's lifetime. Server accessors read that fixed config. Every other
 * accessor looks up a manifest key on each call, with the key names held in string resources.
 */
package ata.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import ata.core.clients.server_config.ServerConfig;
import ata.core.clients.server_config.ServerConfigManager;

public class MetaData {
    private final Resources res;
    private final ServerConfig serverConfig;

    ApplicationInfo info;

    /**
     * Throws IllegalStateException if the app's own package cannot be found.
     */
    public MetaData(Context core) {
        res = core.getResources();

        try {
            // GET_META_DATA is what fills info.metaData; without it the accessors would
            // dereference null.
            info = core.getPackageManager()
                    .getApplicationInfo(core.getPackageName(),
                            PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            serverConfig = getCurrentServerConfig(core);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("core.getPackageName() doesn't exist!?");
        }
    }

    private ServerConfig getCurrentServerConfig(Context core) {
        // A server override saved by the user replaces the manifest's settings.
        ServerConfig saved = ServerConfigManager.getSavedRemoteServerConfig(core);
        if (saved != null) {
            return saved;
        }
        // Missing keys follow Bundle defaults: null for strings, 0 for the port and false for the
        // secure websocket flag.
        return new ServerConfig(
                info.metaData.getString(res.getString(R.string.tag_realm)),
                info.metaData.getString(res.getString(R.string.tag_server_name)),
                info.metaData.getString(res.getString(R.string.tag_server_url)),
                info.metaData.getInt(res.getString(R.string.tag_server_port)),
                info.metaData.getString(res.getString(R.string.tag_media_url)),
                info.metaData.getString(res.getString(R.string.tag_websocket_server_url)),
                info.metaData.getBoolean(res.getString(R.string.tag_use_secure_websocket))
        );
    }

    /**
     * Read on every call rather than cached; returns null when the key is absent.
     */
    public String facebookAppId() {
        return info.metaData.getString(res.getString(R.string.tag_facebook_app_id));
    }

    public String crashlyticsApiKey() {
        return info.metaData.getString(res.getString(R.string.tag_crashlytics_api_key));
    }

    public String gPlayKey() {
        return info.metaData.getString(res.getString(R.string.tag_gplay_key));
    }

    public String techtreeVersion() {
        return info.metaData.getString(res.getString(R.string.tag_techtree_version));
    }

    public boolean useTechTreeDatabase() {
        // A missing key reads as false, which turns the tech tree database off.
        return info.metaData.getBoolean(res.getString(R.string.tag_use_techtree_db));
    }

    public String gcmSenderId() {
        return info.metaData.getString(res.getString(R.string.tag_gcm_sender_id));
    }

    /**
     * Returns the config chosen at construction; a later change to the saved override does not
     * affect this instance.
     */
    public ServerConfig remoteServerConfig() {
        return serverConfig;
    }

    public String realm() {
        return serverConfig.realm;
    }

    public String serverUrl() {
        return serverConfig.serverUrl;
    }

    public int serverPort() {
        return serverConfig.serverPort;
    }

    public String mediaUrl() {
        return serverConfig.mediaUrl;
    }
}
