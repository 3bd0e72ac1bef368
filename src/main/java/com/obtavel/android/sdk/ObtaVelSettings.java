package com.obtavel.android.sdk;

/**
 * Process-wide, mutable static SDK settings; changes affect every later ad request.
 */
public final class ObtaVelSettings {

    public static final String SDK_VERSION = "2.0.4";

    /**
     * Secure connections are on by default.
     */
    private static boolean SECURE_CONNECTION = true;
    /**
     * Location defaults to TRUNCATED with a precision of 6.
     */
    private static LocationSetting LOCATION_SETTING = LocationSetting.TRUNCATED;
    private static int LOCATION_PRECISION = 6;
    private static boolean PREFETCH = true;
    /**
     * Host and path of the ad server that ad requests go to.
     */
    private static String AD_SERVER = "ads.obtavel.com/m/v1/ad";

    /**
     * Is connection secure.
     *
     * @return <code>true</code> if connections are secure, default is <code>true</code>
     */
    public static boolean isSecureConnection() {
        return SECURE_CONNECTION;
    }

    /**
     * Sets if connection will be made securely.
     * @param secureConnection if set to <code>true</code> connections are secure
     */
    public static void setSecureConnection(boolean secureConnection) {
        SECURE_CONNECTION = secureConnection;
    }

    /**
     * Returns Location tracking setting.
     *
     * @return location tracking setting; default is {@link LocationSetting#TRUNCATED}
     */
    public static LocationSetting getLocationSetting() {
        return LOCATION_SETTING;
    }

    /**
     * Sets Location tracking policy.
     * @param locationSetting Location tracking setting
     * @see LocationSetting
     */
    public static void setLocationSetting(LocationSetting locationSetting) {
        LOCATION_SETTING = locationSetting;
    }

    /**
     * Location precision value.
     *
     * @return location precision; default is <code>6</code>
     */
    public static int getLocationPrecision() {
        return LOCATION_PRECISION;
    }

    /**
     * Sets Location precision value.
     * @param locationPrecision Location precision.
     */
    public static void setLocationPrecision(int locationPrecision) {
        // No range check; any int is stored as given.
        LOCATION_PRECISION = locationPrecision;
    }

    /**
     * Prefetching is on by default.
     */
    public static boolean getPrefetch() {
        return PREFETCH;
    }

    public static void setPrefetch(boolean prefetch) {
        PREFETCH = prefetch;
    }

    public static String getAdServer() {
        return AD_SERVER;
    }

    /**
     * Sets the ad server as host[:port]/path, e.g. "127.0.0.1:8080/m/v1/ad".
     */
    public static void setAdServer(String adServer) {
        AD_SERVER = adServer;
    }

}
