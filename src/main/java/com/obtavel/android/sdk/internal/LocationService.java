/*
 * Finds the freshest last known location among the enabled providers for ad requests, returning
 * null for DISABLED or when no provider has a fix, and with TRUNCATED cuts its coordinates to a
 * given number of decimals.
 */
package com.obtavel.android.sdk.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obtavel.android.sdk.LocationSetting;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Last known device location for ad requests, as the location setting allows.
 */
final class LocationService {

    /**
     * Returns the newest last known location of the providers the app may use, or null when the
     * setting is DISABLED or none is known. TRUNCATED cuts latitude and longitude to
     * {@code precision} decimal places.
     */
    static Location getLastKnownLocation(Context context, LocationSetting locationSetting, int precision) {
        // Returns before the location service is touched, so no provider is queried.
        if (locationSetting == LocationSetting.DISABLED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location result = null;
        // Only providers this app holds the permission for are listed.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the latest getTime; on a tie the provider listed first wins.
            if (location != null && (result == null || location.getTime() > result.getTime())) {
                result = location;
            }
        }
        if (result != null && locationSetting == LocationSetting.TRUNCATED) {
            // RoundingMode.DOWN rounds toward zero: with precision 2, 37.42199 becomes 37.42 and
            // -122.08496 becomes -122.08. The Location object returned by the manager is changed
            // in place.
            result.setLatitude(BigDecimal.valueOf(result.getLatitude()).setScale(precision, RoundingMode.DOWN).doubleValue());
            result.setLongitude(BigDecimal.valueOf(result.getLongitude()).setScale(precision, RoundingMode.DOWN).doubleValue());
        }
        return result;
    }

    private LocationService() {
    }
}
