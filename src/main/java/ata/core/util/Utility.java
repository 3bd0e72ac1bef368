/*
 * Static helpers that turn second counts and large numbers into display strings, convert between
 * pixels and density-independent units, read device, app and locale details, and persist small
 * values in shared preferences. getClientInformationMap gathers the device and app getters into
 * one JSON snapshot with sorted keys. Most device and app getters take their context from
 * ATAApplication.sharedApplication, so that instance must exist before they run. UUID_OVERRIDE is
 * shared mutable state that replaces both the device id and the advertising id wherever they are
 * reported.
 */
package ata.core.util;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import ata.core.ATAApplication;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    protected static final String UNSEEDED_ANDROID_ID = "9774d56d682e549c";
    protected static final String REFERRER = "referrer";
    protected static final String PREFS_DEVICE_ID = "device_id";
    protected static final String PREFS_FILE = "device_id.xml";
    private static final String TAG = Utility.class.getName();

    public static final boolean DEBUG = false;

    protected static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
    /**
     * Content provider queried by getFbMobileCookie; the value is read from the
     * ATTRIBUTION_ID_COLUMN_NAME column.
     */
    protected static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri
            .parse("content://com.facebook.katana.provider.AttributionIdProvider");
    /**
     * When non-null, getAndroidId returns this instead of the system id, and
     * getClientInformationMap reports it as the advertising id.
     */
    public static String UUID_OVERRIDE = null;

    /**
     * One formatter shared by every call to formatConversationTimestamp, using the default locale.
     */
    static final DateFormat conversationFormat = new SimpleDateFormat("h:mm a | MMM dd");

    /**
     * Joins the arguments with no separator and builds a name-based UUID from their UTF-8 bytes,
     * so equal input always yields the same id; ("ab","c") and ("a","bc") collide. Falls back to a
     * random UUID only if the charset is rejected.
     */
    private static String UuidFromStrings(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String val : args) {
            sb.append(val);
        }

        try {
            UUID uuid = UUID.nameUUIDFromBytes(sb.toString().getBytes("utf8"));
            return uuid.toString();
        } catch (UnsupportedEncodingException e) {
            return UUID.randomUUID().toString();
        }
    }

    public static String dateToDateString(Date date) {
        // A new formatter per call in the default locale gives full month name, day and year.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, y");
        return sdf.format(date);
    }

    /**
     * Converts a density independent pixel value to pixels based on the
     * display density
     * 
     * @param context
     *            Application context
     * @param dipValue
     *            Number of DIPs to convert
     * @return The pixels
     */
    public static float dipToPixels(Context context, float dipValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel; at density 2.0, 10.3 dip
        // gives 20.6 + 0.5 = 21.1, returned as 21.0.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((dipValue * density) + 0.5);
    }

    /**
     * Given an approximate timeInSeconds, return the time as a String including
     * days, hours, minutes, seconds
     * 
     * @param timeInSeconds
     *            approximate time in seconds
     * @return human readable string
     */
    public static String formatApproxTime(long timeInSeconds) {

        String result = "";

        long numDays;
        long numHours;
        long numMinutes;
        long numSeconds;

        // Each unit is divided out and its whole part subtracted, largest first, so later units
        // only see the remainder.
        numDays = timeInSeconds / (60 * 60 * 24);
        timeInSeconds -= (numDays * 60 * 60 * 24);

        numHours = timeInSeconds / (60 * 60);
        timeInSeconds -= (numHours * 60 * 60);

        numMinutes = timeInSeconds / (60);
        timeInSeconds -= (numMinutes * 60);

        numSeconds = timeInSeconds / (1);
        timeInSeconds -= (numSeconds * 1);

        // Only the largest non-zero unit is reported and the rest dropped: 3700 seconds is 1 hour,
        // 1 minute, 40 seconds and gives "1 Hour". An input of 0 falls through to "0 Seconds".
        if (numDays == 0) {
            if (numHours == 0) {
                if (numMinutes == 0) {
                    if (numSeconds == 1) {
                        result = "1 Second";
                    } else
                        result = String.format("%d Seconds", numSeconds);
                } else {
                    if (numMinutes == 1) {
                        result = "1 Minute";
                    } else
                        result = String.format("%d Minutes", numMinutes);
                }
            } else {
                if (numHours == 1) {
                    result = "1 Hour";
                } else
                    result = String.format("%d Hours", numHours);
            }
        } else {
            if (numDays == 1) {
                result = "1 Day";
            } else
                result = String.format("%d Days", numDays);
        }
        return result;
    }

    public static String formatConversationTimestamp(final long seconds) {
        // Date expects milliseconds since the epoch, so the seconds argument is scaled by 1000.
        Date date = new Date(seconds * 1000);
        return conversationFormat.format(date);
    }

    /**
     * Formats time from long value in seconds to D HH:MM:SS
     */
    public static String formatDHHMMSS(long timeInSeconds) {

        // Same cascade as formatApproxTime, but every unit is kept; 90061 seconds splits into 1
        // day, 1 hour, 1 minute, 1 second.
        int days = (int) (timeInSeconds / 86400);
        timeInSeconds = timeInSeconds - (86400 * days);
        int hours = (int) (timeInSeconds / 3600);
        timeInSeconds = timeInSeconds - (hours * 3600);
        int mins = (int) (timeInSeconds / 60);
        timeInSeconds = timeInSeconds - (mins * 60);
        int secs = (int) (timeInSeconds);

        String result;

        // The day prefix is added only when at least one full day exists, so 90061 gives "1d
        // 01:01:01" and 3661 gives "01:01:01".
        if (days > 0) {
            result = String.format(Locale.US, "%dd %02d:%02d:%02d", days, hours, mins, secs);
        } else {
            result = String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
        }

        return result;
    }

    // Returns the largest time unit with its label
    // e.g. 3 days or 18 hours
    public static String formatDHMSWord(long sec) {
        // The comparisons are strict, so exactly 86400 seconds falls to the hour branch and reads
        // "24 hours"; 90000 reads "1 day". The count is truncated, and the plural depends on being
        // under twice the unit, so 172799 reads "1 day".
        if (sec > (24 * 60 * 60)) {
            return String.format("%d day%s", sec / (24 * 60 * 60), sec < (48 * 60 * 60) ? "" : "s");
        }
        if (sec > (60 * 60)) {
            return String.format("%d hour%s", sec / (60 * 60), sec < (2 * 60 * 60) ? "" : "s");
        }
        if (sec > 60) {
            return String.format("%d min%s", sec / 60, sec < (2 * 60) ? "" : "s");
        }
        return String.format("%d sec%s", sec, sec < 2 ? "" : "s");
    }

    public static String formatDecimal(long val, boolean shorten) {
        // Uses no "k" suffix, so values under a million are printed in full with grouping.
        return formatDecimal(val, shorten, false);
    }

    public static String formatDecimal(long val, boolean shorten, boolean k) {
        String shortVal = "";
        double magnitude = val;
        // Shortening starts at a million, or at a thousand when k is set; 1500 with k gives 1.5
        // and "k", without k it prints "1,500".
        if (shorten && val >= 1000 && (val >= 1000000 || k)) {
            if (val < 1000000 && k) {
                magnitude /= 1000;
                shortVal = "k";
            } else if (val < 1000000000L) {
                magnitude /= 1e6;
                shortVal = "M";
            } else if (val < 1000000000000L) {
                magnitude /= 1e9;
                shortVal = "B";
            } else if (val < 1000000000000000L) {
                magnitude /= 1e12;
                shortVal = "T";
            } else if (val < 1000000000000000000L) {
                magnitude /= 1e15;
                shortVal = "Q";
            } else {
                magnitude /= 1e18;
                shortVal = "P";
            }
        }

        final NumberFormat dec = NumberFormat.getIntegerInstance(Locale.US);
        // Fraction digits shrink as the scaled value grows so about three significant figures
        // show: 1234567 becomes 1.234567 and formats as "1.23M", 45600000 as "45.6M", 123000000 as
        // "123M".
        if (magnitude < 10)
            dec.setMaximumFractionDigits(2);
        else if (magnitude < 100)
            dec.setMaximumFractionDigits(1);

        return dec.format(magnitude) + shortVal;
    }

    public static String formatDecimal(double val, boolean shorten, int decimalDigits) {
        // Defaults to three significant integer places before a suffix is used.
        return formatDecimal(val, shorten, 3, decimalDigits);
    }

    // Truncates to at most "digits" significant integer places, shortening with a unit suffix
    public static String formatDecimal(double val, boolean shorten, int digits, int decimalDigits) {
        String shortVal = "";
        // Shortening triggers once val reaches 10^digits; with digits 3, 999 stays as is and 1000
        // becomes "1k".
        if (shorten && !(val < Math.pow(10, digits))) {
            if (val < 1e6) {
                val /= 1000;
                shortVal = "k";
            } else if (val < 1e9) {
                val /= 1e6;
                shortVal = "M";
            } else if (val < 1e12) {
                val /= 1e9;
                shortVal = "B";
            } else if (val < 1e15) {
                val /= 1e12;
                shortVal = "T";
            } else if (val < 1e18) {
                val /= 1e15;
                shortVal = "Q";
            } else {
                val /= 1e18;
                shortVal = "P";
            }
        }

        // Counts digits left of the point so that integer and fractional digits together stay
        // within digits; 12345 with digits 3 scales to 12.345, integerDigits is 2, at most 1
        // fraction digit remains, and rounding down gives "12.3k".
        int integerDigits = (int) Math.log10(val) + 1;
        final NumberFormat dec = NumberFormat.getIntegerInstance(Locale.US);
        dec.setMaximumFractionDigits(Math.min(decimalDigits, digits - integerDigits));
        dec.setRoundingMode(RoundingMode.DOWN);

        return dec.format(val) + shortVal;
    }

    public static String formatDuration(int durationInSeconds) {
        // Defaults to listing up to four non-zero units with comma separators and full unit names.
        return formatDuration(durationInSeconds, 4, false);
    }

    // Returns a list of non-0 time fields with labels
    // e.g. 3 days, 2 hours or 18 hours, 15 minutes
    public static String formatDuration(long timeInSeconds, int maxScale, boolean noComma) {
        String result = "";
        // Zero or negative input returns an empty string.
        if (timeInSeconds > 0) {

            // Insertion order of this map fixes the largest-to-smallest walk over units.
            LinkedHashMap<String, Integer> scaleMap = new LinkedHashMap<String, Integer>();
            scaleMap.put("week", 7 * 24 * 60 * 60);
            scaleMap.put("day", 24 * 60 * 60);
            scaleMap.put("hour", 60 * 60);
            scaleMap.put("minute", 60);
            scaleMap.put("second", 1);

            for (String scale : scaleMap.keySet()) {
                long count = timeInSeconds / scaleMap.get(scale);
                timeInSeconds -= count * scaleMap.get(scale);

                // maxScale counts only units actually written, so zero units are skipped without
                // using up the limit. With 90061 seconds and maxScale 2: weeks 0, then "1 day",
                // then "1 day, 1 hour", and the loop stops before minutes. With noComma the same
                // input gives "1d 1h".
                if (count > 1) {
                    if (!result.equalsIgnoreCase(""))
                        result += (noComma) ? " " : ", ";
                    // The count goes through %s, and the unit text is appended to the pattern as
                    // either its first letter or its plural.
                    result += String.format(Locale.US, "%s " + ((noComma) ? scale.charAt(0) : scale + "s"), count);

                    maxScale--;
                } else if (count == 1) {
                    if (!result.equalsIgnoreCase(""))
                        result += (noComma) ? " " : ", ";
                    result += "1 " + ((noComma) ? scale.charAt(0) : scale);
                    maxScale--;
                }

                if (maxScale <= 0)
                    break;
            }
        }
        return result;
    }

    public static String formatFuzzyDays(long timeInSeconds) {
        String result;
        long numDays = timeInSeconds / (60 * 60 * 24);
        // Whole days are truncated, so 7 days and more both give "more than 7 days".
        if (numDays < 1)
            result = "less than 1 day";
        else if (numDays < 7) {
            result = String.format("%d days", numDays);
        } else {
            result = "more than 7 days";
        }
        return result;
    }

    public static String formatFuzzyDuration(long timeInSeconds) {
        String result;

        if (timeInSeconds < 0) {
            result = "just now"; // for negative times
        } else if (timeInSeconds > 86400 * 99) {
            result = "long ago";
        } else if (timeInSeconds < 5) {
            result = "just now";
        } else if (timeInSeconds < 60) {
            result = timeInSeconds + " secs ago";
        } else if (timeInSeconds < 60 * 60) {
            // The int cast applies before the division; the branch bound keeps the value small
            // enough to fit an int.
            int mins = (int) timeInSeconds / 60;
            result = mins == 1 ? "1 min ago" : mins + " mins ago";
        } else if (timeInSeconds < 60 * 60 * 24) {
            int hours = (int) timeInSeconds / 60 / 60;
            result = hours == 1 ? "1 hour ago" : hours + " hours ago";
        } else {
            int days = (int) timeInSeconds / 60 / 60 / 24;
            result = days == 1 ? "1 day ago" : days + " days ago";
        }
        return result;
    }

    // Get pretty timestamp of past time
    public static String formatFuzzyTimeSince(long timeInSeconds) {
        // A timestamp ahead of the server clock yields a negative difference, which
        // formatFuzzyDuration reports as "just now".
        long difference = ATAApplication.sharedApplication.getCurrentServerTime() - timeInSeconds;
        return formatFuzzyDuration(difference);
    }

    /**
     * Formats time from long value in seconds to HH:MM:SS
     */
    public static String formatHHMMSS(long timeInSeconds) {

        // Hours are not wrapped at 24, so 90061 seconds gives "25:01:01".
        int hour = (int) (timeInSeconds / 3600);
        timeInSeconds = timeInSeconds - (hour * 3600);
        int min = (int) (timeInSeconds / 60);
        timeInSeconds = timeInSeconds - (min * 60);
        int sec = (int) (timeInSeconds);

        String result;
        // Falls back to "00:00:00" if formatting runs out of memory
        try {
            result = String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
        } catch (OutOfMemoryError e) {
            result = "00:00:00";
        }

        return result;
    }

    /**
     * Formats time from long value in seconds to MM:SS
     */
    public static String formatMMSS(long timeInSeconds) {

        int min = (int) (timeInSeconds / 60);
        timeInSeconds = timeInSeconds - (min * 60);
        int sec = (int) (timeInSeconds);

        // Minutes are space-padded rather than zero-padded, so 65 seconds gives " 1:05"; minutes
        // are not wrapped at 60.
        return String.format(Locale.US, "%2d:%02d", min, sec);
    }

    public static String formatShortFuzzyTime(long totalSeconds) {
        String result;

        if (totalSeconds < 0) {
            // Negative input and anything under a minute both report "0M".
            result = "0M";
        } else if (totalSeconds > 86400 * 99) {
            result = ">99D";
        } else if (totalSeconds < 3600) {
            int mins = (int) totalSeconds / 60;
            result = mins + "M";
        } else if (totalSeconds < 86400) {
            int hours = (int) totalSeconds / 60 / 60;
            result = hours + "H";
        } else {
            // Beyond 99 days the earlier branch returns ">99D", so at most "99D" reaches here.
            int days = (int) totalSeconds / 60 / 60 / 24;
            result = days + "D";
        }
        return result;
    }

    /**
     * Retrieves the ANDROID_ID for the device, or UUID_OVERRIDE if set. Will be
     * null for the known unseeded id
     * 
     * @param context
     *            Application Context
     * @return The ANDROID_ID as a String, or null
     */
    public static String getAndroidId(Context context) {
        // The override is checked first, so when it is set the system id is never read.
        if (UUID_OVERRIDE != null) {
            return UUID_OVERRIDE;
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // This one fixed value is mapped to null, so callers treat it the same as a missing id.
        if (UNSEEDED_ANDROID_ID.equals(androidId)) {
            androidId = null;
        }

        return androidId;
    }

    /**
     * Returns the version code of the app as a String. If the package is
     * unable to be found "0" will be returned.
     * 
     * @return The version code of the app, or 0 in case of error
     */
    @Deprecated
    public static String getAppVersion() {
        return Integer.toString(getAppVersionCode());
    }

    public static int getAppVersionCode() {
        Context context = ATAApplication.sharedApplication;
        int version = 0;
        try {
            // versionCode comes from the installed package info; if the package lookup throws, the
            // default 0 is kept.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static String getAppVersionName() {
        Context context = ATAApplication.sharedApplication;
        String versionName = "0.00";
        try {
            // String.valueOf turns a missing version name into the text "null"; only a failed
            // package lookup keeps "0.00".
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public static Bitmap getBitmapFromView(View view) {
        // The view must already be laid out with positive width and height, since
        // Bitmap.createBitmap rejects zero sizes.
        Bitmap returnBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnBitmap);
        Drawable bgDrawable = view.getBackground();
        // The background is painted first so areas the view itself leaves transparent come out as
        // the background or white.
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);

        return returnBitmap;
    }

    public static String getBuildString() {
        return "Build/" + android.os.Build.ID;
    }

    public static String getClientInformationMap() {
        // A tree map sorts the keys, so the emitted JSON lists them alphabetically.
        Map<String, Object> envDict = Maps.newTreeMap();

        envDict.put("bundle_id", ATAApplication.sharedApplication.getPackageName());

        // Mobile unique information
        if (getAndroidId(ATAApplication.sharedApplication) != null) {
            envDict.put("android_id", getAndroidId(ATAApplication.sharedApplication));
        }
        // The MAC address is nested under the key "1" in its own object rather than stored at the
        // top level.
        if (getMacAddress() != null) {
            Map<String, Object> etherDict = Maps.newTreeMap();
            etherDict.put("1", getMacAddress());
            envDict.put("ether_map", new JSONObject(etherDict));
        }

        // Referrer id
        if (getReferrer() != null) {
            envDict.put("referrer", getReferrer());
        }

        // OS/Platform info
        envDict.put("os_version", getOSVersion());
        envDict.put("os_name", getOSName());
        envDict.put("os_build", getBuildString());
        envDict.put("hardware_version", getDevicePlatformString());
        envDict.put("dpi", getDeviceDPIString());
        envDict.put("screen_size", getDeviceScreenSizeString());

        // App version info
        envDict.put("version_name", getAppVersionName());

        // OS Locale
        envDict.put("language", Locale.getDefault().getLanguage());
        envDict.put("country", Locale.getDefault().getCountry());
        envDict.put("locale", Locale.getDefault().toString());

        // app_set_id
        envDict.put("app_set_id", ATAApplication.sharedApplication.appSetId);

        // user agent
        try {
            // Any failure to get the default user agent just leaves the key out.
            envDict.put("user_agent", WebSettings.getDefaultUserAgent(ATAApplication.sharedApplication));
        } catch (Exception e) {}

        // Facebook Cookie
        if (getFbMobileCookie() != null) {
            envDict.put("fb_mobile_cookie", getFbMobileCookie());
        }

        // Android Advertising id
        try {
            // A failed lookup leaves both advertising keys out; when UUID_OVERRIDE is set the
            // lookup still runs and only the id is replaced, while limit_ad_tracking keeps the
            // real setting.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ATAApplication.sharedApplication);
            if (UUID_OVERRIDE != null) {
                envDict.put("android_advertising", UUID_OVERRIDE);
            } else {
                envDict.put("android_advertising", adInfo.getId());
            }
            envDict.put("limit_ad_tracking", adInfo.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            // NOTE: not guaranteed to have this if google play services doesn't load.
            DebugLog.e("Could not obtain advertising id", e);
        } catch (NoSuchMethodError e) {
            // do nothing
        }

        return new JSONObject(envDict).toString();
    }
    
    public static String getDeviceDPIString() {

        String result = null;
        int dpi = ATAApplication.sharedApplication.getResources().getDisplayMetrics().densityDpi;
        // Buckets are upper-inclusive density cut-offs, so 200 dpi reports "hdpi"; anything above
        // 640 matches no branch and returns null.
        if (dpi <= 120) {
            result = "ldpi";
        } else if (dpi <= 160) {
            result = "mdpi";
        } else if (dpi <= 240) {
            result = "hdpi";
        } else if (dpi <= 320) {
            result = "xhdpi";
        } else if (dpi <= 480) {
            result = "xxhdpi";
        } else if (dpi <= 640) {
            result = "xxxhdpi";
        }

        return result;
    }

    public static String getDevicePlatformString() {
        String platform = String.format(Locale.US, "%s|%s", android.os.Build.BRAND, android.os.Build.MODEL);
        return platform;
    }

    public static int getDeviceScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mgr = (WindowManager) ATAApplication.sharedApplication.getSystemService(Context.WINDOW_SERVICE);
        mgr.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static String getDeviceScreenMetrics() {
        WindowManager wm = (WindowManager) ATAApplication.sharedApplication.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                return String.format(Locale.US, "%dx%d (%d dpi)",
                        displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.densityDpi);
            }
        }
        return "unknown";
    }

    public static String getDeviceScreenSizeString() {
        int sizeMask = ATAApplication.sharedApplication.getResources().getConfiguration().screenLayout;
        // Masking keeps only the size bits of screenLayout; the ascending size constants are then
        // tested from largest down so each mask value maps to one label.
        sizeMask &= Configuration.SCREENLAYOUT_SIZE_MASK;

        if (sizeMask >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return "screen_xlarge";
        } else if (sizeMask >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return "screen_large";
        } else if (sizeMask >= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            return "screen_normal";
        } else if (sizeMask >= Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return "screen_small";
        } else {
            return "screen_undefined";
        }
    }

    public static String getFbMobileCookie() {
        String[] projection = new String[] {ATTRIBUTION_ID_COLUMN_NAME};
        Cursor c = null;

        ContentResolver contentResolver = ATAApplication.sharedApplication.getContentResolver();
        try {
            // The provider may be absent or refuse access; these two exceptions end the lookup
            // with null before any cursor exists.
            c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
        } catch (IllegalStateException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }

        try {
            // A null cursor or one with no rows means no value is available; the finally block
            // still closes any cursor that was returned.
            if (c == null || !c.moveToFirst()) {
                return null;
            }

            String attributionId = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
            return attributionId;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static int getLocalTime() {
        long lon = System.currentTimeMillis();
        // Milliseconds are reduced to whole seconds before the cast to int.
        lon /= 1000;
        return (int) lon;
    }

    /**
     * Returns the MAC address of the device's WiFi module.
     * 
     * @return The String of the Device MacAddress, or null
     */

    public static String getMacAddress() {
        WifiManager mWifiManager = (WifiManager) ATAApplication.sharedApplication
                .getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.getConnectionInfo().getMacAddress();
    }

    
    public static String getOSName() {
        return "Android";
    }

    public static String getOSVersion() {
        String version = android.os.Build.VERSION.RELEASE;
        return version;
    }

    public static String getReferrer() {
        SharedPreferences referrerPref = null;

        // The referrer lives in its own preferences file, named and keyed by REFERRER, and is
        // written by setReferrer.
        referrerPref = ATAApplication.sharedApplication.getSharedPreferences(
                REFERRER, Context.MODE_PRIVATE);

        return referrerPref.getString(REFERRER, null);

    }

    @SuppressWarnings("deprecation")
    public static int getScreenOrientation() {
        WindowManager wm = (WindowManager) ATAApplication.sharedApplication.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The deprecated width and height calls give the default display size in pixels in its
        // current rotation; the return codes follow the inline notes.
        int width = display.getWidth();
        int height = display.getHeight();
        if (width == height) {
            return 3; //square/equal
        }
        if (width < height) {
            return 1; //vertical
        }
        return 2; //horizontal
    }

    // Convenience methods for the case when we want a default
    public static <E> E or(E val, E defaultVal) {
        // Returns the default only for null; empty strings or zero values are passed through.
        return val != null ? val : defaultVal;
    }

    public static int orZero(Integer val) {
        return val != null ? val : 0;
    }

    public static long orZero(Long val) {
        return val != null ? val : 0;
    }

    public static String ordinalRank(int x) {
        String str = String.valueOf(x);
        // Endings 11 to 13 take "th" regardless of the last digit, so 112 gives "112th" while 23
        // gives "23rd" and 101 gives "101st".
        int xx = x % 100;
        if (xx >= 11 && xx <= 13)
            return str + "th";
        switch (x % 10) {
        case 1:
            return str + "st";
        case 2:
            return str + "nd";
        case 3:
            return str + "rd";
        default:
            return str + "th";
        }
    }

    /**
     * Converts a pixel value to density independent pixels based on the
     * display density
     * 
     * @param context
     *            Application context
     * @param pixels
     *            Number of pixels to convert
     * @return The DIPs
     */
    public static float pixelsToDip(Context context, float pixels) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest whole dip like dipToPixels; at density 1.5, 100 pixels is 66.67 +
        // 0.5, returned as 67.0.
        return (int) ((pixels / density) + 0.5);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // An unknown package makes getApplicationInfo throw NameNotFoundException, which is
            // reported as not installed.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (info != null)
                return true;
            else
                return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // String set persistence
    public static Set<String> getStringSetFromPrefs(SharedPreferences preferences, String prefName, Set<String> def) {
        // Sets are stored as a JSON array string; a missing key or unparsable text returns the
        // caller's default instead.
        String encoded = preferences.getString(prefName, null);
        if (encoded == null) {
            return def;
        } else {
            try {
                // A HashSet drops duplicates and any saved order, and optString turns JSON nulls
                // into the empty string.
                Set<String> result = new HashSet<String>();
                JSONArray decoded = new JSONArray(encoded);
                for (int i = 0; i < decoded.length(); i++)
                    result.add(decoded.optString(i));
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
                return def;
            }
        }
    }

    public static void putStringSetToPrefs(SharedPreferences preferences, String prefName, Set<String> value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value != null) {
            JSONArray encoded = new JSONArray();
            for (String s : value)
                encoded.put(s);
            editor.putString(prefName, encoded.toString());
        } else {
            // Passing null to putString removes the key, so a later read returns the caller's
            // default.
            editor.putString(prefName, null);
        }
        // commit writes synchronously, so the value is on disk before this method returns.
        editor.commit();
    }

    public static JSONObject readJsonFile(File file) throws IOException, JSONException {
        StringBuilder content = new StringBuilder();
        String currentLine = null;

        // -------- read file into a string
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

        try {
            while ((currentLine = reader.readLine()) != null) {
                // Lines are joined without their line breaks; JSON does not need them between
                // tokens, so parsing is unaffected.
                content.append(currentLine);
            }
        } finally {
            reader.close();
        }

        return new JSONObject(content.toString());
    }

    public static void setReferrer(String referrer) {
        SharedPreferences referrerPref = ATAApplication.sharedApplication.getSharedPreferences(
                REFERRER, Context.MODE_PRIVATE);
        // Writes the value getReferrer reads and getClientInformationMap reports; commit blocks
        // until it is saved.
        referrerPref.edit().putString(REFERRER, referrer).commit();
    }

    public static void showDialog(Dialog dlg, Context context) {
        try {
            dlg.show();
        } catch (OutOfMemoryError e) {
            // If showing the dialog runs out of memory, the user gets a short toast instead and
            // the error goes no further.
            Toast.makeText(context, "Unable to open dialog. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }
}
