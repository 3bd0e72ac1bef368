/*
 * Static helpers, mostly thin wrappers over Utility and Android's DateUtils, so that every screen
 * formats numbers and times the same way. Second-based times are multiplied by 1000 wherever a
 * millisecond API is called. Relative times are measured against the device clock for local times
 * and against the server clock for server times. Two small collection helpers build a set backed
 * by a map and index a JSON array by a field.
 */
package ata.squid.core;

import android.text.format.DateUtils;

import ata.core.ATAApplication;
import ata.core.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Number and time formatting shared by the game screens. Times are in seconds; "local" times are
 * already shifted to the device clock.
 */
public class TunaUtility {

    // Whole numbers with grouping, e.g. 1234567 gives "1,234,567"
    public static String formatDecimal(long val) {
        return Utility.formatDecimal(val, false);
    }

    // At most three significant digits and two decimals, rounded down, e.g. 12.345 gives "12.3"
    public static String formatFloatDecimal(double val) {
        return Utility.formatDecimal(val, false, 2);
    }

    // "in 3 hours" for a future time, "3 hours ago" for a past one
    public static String getRelativeTimeString(long localTime) {
        // MINUTE_IN_MILLIS is the smallest unit shown, so the text never counts seconds.
        return DateUtils.getRelativeTimeSpanString(localTime * 1000, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String getAbsoluteTimeString(long localTime) {
        // A new formatter is made on each call. Locale.US keeps English month abbreviations and
        // AM/PM, in the device's time zone.
        return new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(new Date(localTime * 1000));
    }

    public static String getAbsoluteTimeRangeString(long localStart, long localEnd) {
        return getAbsoluteTimeString(localStart) + " - " + getAbsoluteTimeString(localEnd);
    }

    // The two largest units, e.g. 90000 gives "1 day, 1 hour"
    public static String getDurationTimeString(long seconds) {
        return Utility.formatDuration(seconds, 2, false);
    }

    // Time since a server time in the largest unit, e.g. "3D"; callers add " ago"
    public static String shortFuzzyRelativeTime(long serverTime) {
        // The span is taken against the server clock, so serverTime must be a server timestamp in
        // seconds; a time after the current server time gives a negative span.
        return Utility.formatShortFuzzyTime(ATAApplication.sharedApplication.getCurrentServerTime() - serverTime);
    }

    // "1d 01:00:01" or "01:00:01" while time remains, the given text once it has run out
    public static String getTimerRemainingString(long remainingSeconds, String doneText) {
        // A remaining time of 0 already counts as run out and shows doneText.
        return remainingSeconds > 0 ? Utility.formatDHHMMSS(remainingSeconds) : doneText;
    }

    public static Set<String> newSetFromMap(Map<String, Boolean> map) {
        // The set is backed by the map, so elements are stored as keys mapped to TRUE;
        // Collections.newSetFromMap throws IllegalArgumentException when the map is not empty.
        return Collections.newSetFromMap(map);
    }

    // Objects of the array keyed by their keyField value; a later duplicate key wins
    public static Map<String, JSONObject> JSONArrayToMap(JSONArray array, String keyField) throws JSONException {
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // getJSONObject and getString throw JSONException for a non-object element or one
            // without keyField, which fails the whole conversion.
            map.put(object.getString(keyField), object);
        }
        return map;
    }
}
