// Stand-in for the Tapdaq SDK's service client: the app id and client key it was initialised with.
package com.tapdaq.sdk.network;

public class TMServiceClient {
    public static String appId;
    public static String clientKey;

    public static String GetAppId() {
        return appId;
    }

    public static String GetClientKey() {
        return clientKey;
    }
}
