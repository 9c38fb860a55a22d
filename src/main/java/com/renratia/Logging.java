package com.renratia;

import android.util.Log;

/**
 * Writes the app's log lines through android.util.Log.
 */
public class Logging {
	/**
	 * Only isDebuggingEnabled reads this tag; the log methods write under whatever tag their
	 * caller passes.
	 */
	private static final String TAG = "RenraTia";

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logError(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}

	/**
	 * Writes the same line as logError(tag, message, throwable).
	 */
	public static void logErrorWithException(String tag, String message, Exception exception) {
		Log.e(tag, message, exception);
	}

	/**
	 * True when debug logging is switched on for the app's tag, for example with
	 * "adb shell setprop log.tag.RenraTia DEBUG".
	 */
	public static boolean isDebuggingEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}
}
