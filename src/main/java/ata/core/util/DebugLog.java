/*
 * Wraps android.util.Log so that every message, and each Throwable passed in, is first mirrored to
 * Firebase Crashlytics. Output then goes to logcat only when the shared LOGGING_TAG is loggable at
 * that priority. Each priority has overloads taking a tag, a message, a Throwable or combinations
 * of these, and the forms without a tag use LOGGING_TAG. The Crashlytics calls run whatever the
 * log level, so messages below the logcat threshold still reach crash reports.
 */
package ata.core.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Helper class to manage application logging and debugging.
 *
 */
public class DebugLog {
	/**
	 * Loggability is always checked against this tag, not the caller's tag, so one setting
	 * controls output for all tags; this is the mismatch that the suppressed LogTagMismatch lint
	 * check flags.
	 */
	public static final String LOGGING_TAG = "Squid_DebugLog";
	
/*
 * DebugLog wrappers for specific priorities.
 */

  @SuppressLint("LogTagMismatch")
  public static int v(String tag, String msg) {
    logToExternal(tag, msg);
    // Log.isLoggable defaults to INFO, so verbose output appears only after the level for
    // LOGGING_TAG is lowered, for example through a log.tag system property. The method returns 0
    // when output is skipped and otherwise Log.v's byte count.
    if (Log.isLoggable(LOGGING_TAG, Log.VERBOSE)) {
      return Log.v(tag, msg);
    }
    return 0;
  }

  @SuppressLint("LogTagMismatch")
  public static int v(String tag, String msg, Throwable tr) {
    logToExternal(tag, msg);
    logExceptionToExternal(tr);
    if (Log.isLoggable(LOGGING_TAG, Log.VERBOSE)) {
      return Log.v(tag, msg, tr);
    }
    return 0;
  }

  public static int v(String msg) {
    return v(LOGGING_TAG, msg);
  }

  @SuppressLint("LogTagMismatch")
  public static int d(String tag, String msg) {
    logToExternal(tag, msg);
    if (Log.isLoggable(LOGGING_TAG, Log.DEBUG)) {
      // As with verbose, debug output stays off at the default INFO level.
      return Log.d(tag, msg);
    }
    return 0;
  }

  @SuppressLint("LogTagMismatch")
  public static int d(String tag, String msg, Throwable tr) {
    logToExternal(tag, msg);
    logExceptionToExternal(tr);
    if (Log.isLoggable(LOGGING_TAG, Log.DEBUG)) {
      return Log.d(tag, msg, tr);
    }
    return 0;
  }

  public static int d(String msg) {
    return d(LOGGING_TAG, msg);
  }

  @SuppressLint("LogTagMismatch")
  public static int i(String tag, String msg) {
    logToExternal(tag, msg);
    if (Log.isLoggable(LOGGING_TAG, Log.INFO)) {
      return Log.i(tag, msg);
    }
    return 0;
  }

  @SuppressLint("LogTagMismatch")
  public static int i(String tag, String msg, Throwable tr) {
    logToExternal(tag, msg);
    logExceptionToExternal(tr);
    if (Log.isLoggable(LOGGING_TAG, Log.INFO)) {
      return Log.i(tag, msg, tr);
    }
    return 0;
  }

  public static int i(String msg) {
    return i(LOGGING_TAG, msg);
  }

  @SuppressLint("LogTagMismatch")
  public static int w(String tag, Throwable tr) {
    // Only the tag is sent as the text line here; the Throwable goes to Crashlytics separately
    // through recordException.
    logToExternal(tag);
    logExceptionToExternal(tr);
    if (Log.isLoggable(LOGGING_TAG, Log.WARN)) {
      return Log.w(tag, tr);
    }
    return 0;
  }

  @SuppressLint("LogTagMismatch")
  public static int w(String tag, String msg) {
    logToExternal(tag, msg);
    if (Log.isLoggable(LOGGING_TAG, Log.WARN)) {
      return Log.w(tag, msg);
    }
    return 0;
  }

  @SuppressLint("LogTagMismatch")
  public static int w(String tag, String msg, Throwable tr) {
    logToExternal(tag, msg);
    logExceptionToExternal(tr);
    if (Log.isLoggable(LOGGING_TAG, Log.WARN)) {
      return Log.w(tag, msg, tr);
    }
    return 0;
  }

  public static int w(Throwable tr) {
    return w(LOGGING_TAG, tr);
  }

  public static int w(String msg) {
    return w(LOGGING_TAG, msg);
  }

  @SuppressLint("LogTagMismatch")
  public static int e(String tag, String msg) {
    logToExternal(tag, msg);
    if (Log.isLoggable(LOGGING_TAG, Log.ERROR)) {
      return Log.e(tag, msg);
    }
    return 0;
  }

  @SuppressLint("LogTagMismatch")
  public static int e(String tag, String msg, Throwable tr) {
    logToExternal(tag, msg);
    logExceptionToExternal(tr);
    if (Log.isLoggable(LOGGING_TAG, Log.ERROR)) {
      return Log.e(tag, msg, tr);
    }
    return 0;
  }

  public static int e(String msg) {
    return e(LOGGING_TAG, msg);
  }

  public static int e(String msg, Throwable e) {
    return e(LOGGING_TAG, msg, e);
  }

  @SuppressLint("LogTagMismatch")
  public static int wtf(String tag, Throwable tr) {
    logToExternal(tag);
    logExceptionToExternal(tr);
    // ASSERT is the highest priority, so wtf output passes unless logging for LOGGING_TAG is
    // suppressed entirely.
    if (Log.isLoggable(LOGGING_TAG, Log.ASSERT)) {
      return Log.wtf(tag, tr);
    }
    return 0;
  }

  @SuppressLint("LogTagMismatch")
  public static int wtf(String tag, String msg) {
    logToExternal(tag, msg);
    if (Log.isLoggable(LOGGING_TAG, Log.ASSERT)) {
      return Log.wtf(tag, msg);
    }
    return 0;
  }

  @SuppressLint("LogTagMismatch")
  public static int wtf(String tag, String msg, Throwable tr) {
    logToExternal(tag, msg);
    logExceptionToExternal(tr);
    if (Log.isLoggable(LOGGING_TAG, Log.ASSERT)) {
      return Log.wtf(tag, msg, tr);
    }
    return 0;
  }

  public static int wtf(Throwable tr) {
    return wtf(LOGGING_TAG, tr);
  }

  public static int wtf(String msg) {
    return wtf(LOGGING_TAG, msg);
  }

  /** Mirrors log messages to Crashlytics.
   */
  private static void logToExternal(String tag, String msg)
  {
    // Crashlytics receives "tag: msg", so tag Net with message timeout becomes "Net: timeout".
    logToExternal(tag + ": " + msg);
  }

  private static void logToExternal(String msg)
  {
    // Crashlytics keeps these as breadcrumb lines attached to the next crash or non-fatal report.
    FirebaseCrashlytics.getInstance().log(msg);
  }

  private static void logExceptionToExternal(Throwable tr) {
    // Records the Throwable as a non-fatal event in Crashlytics even when the log level skips
    // logcat.
    FirebaseCrashlytics.getInstance().recordException(tr);
   }
}
