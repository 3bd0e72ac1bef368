/*
 * Immutable description of one game server: every field is final and set once by the constructor,
 * so a config can be passed around without being copied or changed.
 */
package ata.core.clients.server_config;

/**
 * The settings of one game server: its realm, name, API host and port, media host and websocket.
 */
public class ServerConfig {
    public final String realm;
    public final String serverName;
    public final String serverUrl;
    public final int serverPort;
    public final String mediaUrl;
    public final String websocketServerUrl;
    public final boolean useSecureWebsocket;

    public ServerConfig(String realm, String serverName, String serverUrl, int serverPort, String mediaUrl,
            String websocketServerUrl, boolean useSecureWebsocket) {
        this.realm = realm;
        this.serverName = serverName;
        this.serverUrl = serverUrl;
        this.serverPort = serverPort;
        this.mediaUrl = mediaUrl;
        this.websocketServerUrl = websocketServerUrl;
        this.useSecureWebsocket = useSecureWebsocket;
    }
}
