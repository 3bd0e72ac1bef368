/*
 * Builds an AdvertiserInfo in two steps. It tries Google Play services first, and on any failure
 * falls back to the Android id from secure settings. When the Android id is present, it is hashed
 * before it is returned. The result is null only when neither id exists or SHA-1 is unavailable.
 */
package com.obtavel.android.sdk.internal.util;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obtavel.android.sdk.internal.AdvertiserInfo;
import com.obtavel.android.sdk.internal.DeviceInfoType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Identifies the device for ad requests: the Google advertising id with its limit-ad-tracking
 * flag, or, without Google Play services, a SHA-1 hash of the Android id.
 */
public final class AdvertisingInfoUtil {

    /**
     * Blocks while Google Play services answers, so it must not run on the main thread. Returns
     * null when the device has no id at all.
     */
    public static AdvertiserInfo getAdvertiserInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // A null info or a null id does not end the method; it falls through to the Android id
            // the same way a thrown exception does.
            if (info != null && info.getId() != null) {
                return new AdvertiserInfo(DeviceInfoType.IFA, info.getId(), info.isLimitAdTrackingEnabled());
            }
        } catch (Exception e) {
            // No Google Play services: fall back to the hashed Android id.
        }
        // This step is reached both after an exception and after an answer that carries no id.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        try {
            StringBuilder hash = new StringBuilder();
            // SHA-1 gives 20 bytes, and each byte is written as two lowercase hex digits, so the
            // hash is always 40 characters; a byte of 10 becomes "0a".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes(StandardCharsets.UTF_8))) {
                hash.append(String.format("%02x", b));
            }
            // The hashed id has no limit-ad-tracking setting of its own, so false is passed.
            return new AdvertiserInfo(DeviceInfoType.SHA, hash.toString(), false);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private AdvertisingInfoUtil() {
    }
}
