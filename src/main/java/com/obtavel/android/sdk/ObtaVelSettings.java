package com.obtavel.android.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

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
     * Host and path of the ad server that ad requests go to, unless the application's meta-data
     * names another under AD_SERVER_KEY.
     */
    private static final String AD_SERVER = "ads.obtavel.com/m/v1/ad";
    private static final String AD_SERVER_KEY = "com.obtavel.android.sdk.ad_server";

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

    /**
     * The ad server as host[:port]/path, e.g. "127.0.0.1:8443/m/v1/ad", from the application's meta-data.
     */
    public static String getAdServer(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? AD_SERVER : metaData.getString(AD_SERVER_KEY, AD_SERVER);
        } catch (PackageManager.NameNotFoundException e) {
            return AD_SERVER;
        }
    }

}
