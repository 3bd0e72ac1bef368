/*
 * Gathers device, app, carrier and session details for ad and tracking requests behind one lazily
 * built, process-wide instance. The constructor takes a one-time snapshot of values fixed for the
 * run: user agent, build fields, app version and carrier data. Orientation, screen size, density,
 * location, time zone and network type are read fresh on every call. The advertising-based user
 * identifier is fetched on first demand and cached, and that same fetch is the only place the
 * do-not-track flag is set, so isDoNotTrack stays false until getUserIdentifier has run.
 */
package com.obtavel.android.sdk.internal;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.obtavel.android.sdk.ObtaVelSettings;
import com.obtavel.android.sdk.internal.util.AdvertisingInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class provides information about the device/session to be used in ad requests.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class RequestData {
    /**
     * Singleton instance.
     */
    private static RequestData REQUEST_DATA = null;

    /**
     * Default user agent.
     */
    private String userAgent;

    /**
     * Device manufacturer (e.g. Samsung).
     */
    private String deviceManufacturer;

    /**
     * Device model (e.g. Nexus).
     */
    private String deviceModel;

    /**
     * Device product.
     */
    private String deviceProduct;

    /**
     * Current app version.
     */
    private String appVersion;

    /**
     * User identifier to use in request.
     */
    private String userIdentifier;
    /**
     * User identifier set flag.
     */
    private boolean isUserIdentifierSet;

    /**
     * MNO MNC+MCC.
     */
    private String networkOperator;

    /**
     * MNO ISO country code.
     */
    private String isoCountryCode;

    /**
     * MNO name.
     */
    private String networkOperatorName;

    /**
     * Flag indicating DNT is enabled.
     */
    private boolean doNotTrack = false;
    /**
     * Application context, so the shared instance holds no reference to the Activity or Service
     * that first asked for it.
     */
    private final Context context;

    private RequestData(Context context) {
        this.context = context.getApplicationContext();
        // getDefaultUserAgent is an API 17 call, matching the class's TargetApi; it is computed
        // once here and reused by every caller of getUserAgent.
        this.userAgent = WebSettings.getDefaultUserAgent(this.context);
        this.deviceManufacturer = Build.MANUFACTURER;
        this.deviceModel = Build.MODEL;
        this.deviceProduct = Build.PRODUCT;
        // The static helper yields null if the package lookup throws, so a failed lookup never
        // aborts construction.
        this.appVersion = getAppVersion(context);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // MCC+MNC of the registered network as reported by TelephonyManager; it can be empty when
        // the phone is not registered.
        this.networkOperator = telephonyManager.getNetworkOperator();
        // On a CDMA phone whose SIM is ready, the SIM operator code replaces the network operator
        // code read just above.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA &&
                telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            this.networkOperator = telephonyManager.getSimOperator();
        }
        this.isoCountryCode = telephonyManager.getNetworkCountryIso();
        // A SecurityException leaves the name null so the rest of the snapshot is still built.
        try {
            this.networkOperatorName = telephonyManager.getNetworkOperatorName();
        } catch (SecurityException e) {
            this.networkOperatorName = null;
        }
    }

    /**
     * Lazy-initialization method for the instance.
     *
     * @param context used
     * @return instance
     */
    public static RequestData getInstance(Context context) {
        // Double-checked locking: the unlocked read skips the lock once the instance exists, and
        // the second read inside the lock stops two racing callers from each building one. Only
        // the first caller's context is used; contexts passed later are ignored.
        RequestData result = REQUEST_DATA;
        if (result == null) {
            synchronized (RequestData.class) {
                result = REQUEST_DATA;
                if (result == null) {
                    REQUEST_DATA = result = new RequestData(context);
                }
            }
        }
        return result;
    }

    /**
     * Get a string containing the user's identifier, built from the device's advertising info.
     *
     * @return user identifier
     */
    public final synchronized String getUserIdentifier() {
        // The flag, not a null identifier, records that the lookup ran, so when advertiser info is
        // null the lookup is not retried and every later call returns null at once.
        if (!isUserIdentifierSet) {
            AdvertiserInfo advertiserInfo = AdvertisingInfoUtil.getAdvertiserInfo(context);

            if (advertiserInfo != null) {
                // The identifier is the device-info-type prefix joined directly to the advertiser
                // id, with no separator between them.
                userIdentifier = advertiserInfo.getDeviceInfoType().getIdentifier() + advertiserInfo.getAdvertiserId();
                // This is the only write to doNotTrack, which is why isDoNotTrack depends on
                // getUserIdentifier having been called first.
                doNotTrack = advertiserInfo.isLimitAdTrackingEnabled();
            }
            isUserIdentifierSet = true;
        }

        return userIdentifier;
    }

    /**
     * Return the default user agent.
     *
     * @return user agent
     */
    public final String getUserAgent() {
        return userAgent;
    }

    /**
     * Get the device manufacturer (e.g. Samsung).
     *
     * @return device manufacturer
     */
    public final String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    /**
     * Get the device model (e.g. Nexus 10).
     *
     * @return device model
     */
    public final String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Get the device product.
     *
     * @return device product
     */
    public final String getDeviceProduct() {
        return deviceProduct;
    }

    /**
     * Returns a character representing the current orientation of the device.
     * l for landscape, p for portrait and u otherwise
     *
     * @return orientation indicator
     */
    public final String getOrientation() {
        String result = "u";
        // Any value other than portrait or landscape, such as undefined, keeps the default "u".
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            result = "p";
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            result = "l";
        }
        return result;
    }

    /**
     * Get the device screen width.
     *
     * @return device screen width
     */
    public final int getScreenWidth() {
        // getRealMetrics measures the full display, and dividing pixels by density gives dp; for
        // example 1080 px at density 2.625 gives 411.43, truncated to 411.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(displaymetrics);
        return (int) (displaymetrics.widthPixels / displaymetrics.density);
    }

    /**
     * Get the device screen height.
     *
     * @return device screen height
     */
    public final int getScreenHeight() {
        // Same conversion as the width; for example 2340 px at density 2.625 gives 891.43,
        // truncated to 891.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(displaymetrics);
        return (int) (displaymetrics.heightPixels / displaymetrics.density);
    }

    /**
     * Get the screen density.
     *
     * @return density
     */
    public final float getDensity() {
        // This is the scale factor used as the divisor in the two methods above (for example
        // 2.625), not a dpi value.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(displaymetrics);
        return displaymetrics.density;
    }

    /**
     * Get the app's package name.
     *
     * @return package name
     */
    public final String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Get the device location as a latitude/longitude string.
     *
     * @return location string
     */
    public final String getLocation() {
        // Returns an empty string, never null, when LocationService gives no location; otherwise
        // the two doubles are printed with their default formatting and joined by a comma.
        String result = "";
        Location location = LocationService.getLastKnownLocation(context, ObtaVelSettings.getLocationSetting(),
                ObtaVelSettings.getLocationPrecision());
        if (location != null) {
            result = String.format("%s,%s", location.getLatitude(), location.getLongitude());
        }
        return result;
    }

    /**
     * Get timezone offset.
     *
     * @return timezone offset
     */
    public final String getTimeZone() {
        // Pattern "Z" yields the offset in the form +0530 or -0800; it is worked out at call time,
        // so a daylight saving change is reflected.
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Get the MNO MNC+MCC.
     * @return the MNO network operator
     */
    public final String getNetworkOperator() {
        return networkOperator;
    }

    /**
     * Get the MNO ISO country code.
     * @return ISO country code
     */
    public final String getIsoCountryCode() {
        return isoCountryCode;
    }

    /**
     * Returns a MNO name.
     * @return MNO name
     */
    public final String getNetworkOperatorName() {
        return networkOperatorName;
    }

    /**
     * Get the network type {@link NetworkType}.
     *
     * @return network type
     */
    public final NetworkType getNetworkType() {
        // -1 marks "no network info" and is what reaches toNetworkType when the permission is
        // missing or no network is active, which reports it as WIFI.
        int networkType = -1;
        // getActiveNetworkInfo requires ACCESS_NETWORK_STATE, so it is only called once the
        // permission is confirmed.
        if (context.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                    .CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                networkType = networkInfo.getType();
            }
        }
        return NetworkType.toNetworkType(networkType);
    }

    /**
     * Returns the ObtaVel-enabled app version.
     * @return the app version
     */
    public final String getAppVersion() {
        return appVersion;
    }

    /**
     * Return DNT status.
     *
     * @return true if DNT is enabled, false otherwise
     */
    public final boolean isDoNotTrack() {
        return doNotTrack;
    }

    /**
     * Reads versionName for this app's own package; any exception is swallowed and null is
     * returned.
     */
    private static String getAppVersion(Context context) {
        String result = null;
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            result = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
        }
        return result;
    }
}
