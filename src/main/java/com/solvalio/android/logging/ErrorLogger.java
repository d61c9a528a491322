package com.solvalio.android.logging;

import android.util.Log;

/**
 * The library's one error log, a thin layer over android.util.Log. Debug checks and the strict
 * mode follow the "PDFLib" log tag's level.
 */
public final class ErrorLogger {
	private static final String TAG = "PDFLib";

	private ErrorLogger() {
	}

	public static boolean isEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static boolean isDebug() {
		return isEnabled();
	}

	public static boolean isDebugEnabled() {
		return isEnabled();
	}

	public static boolean isLoggingEnabled() {
		return Log.isLoggable(TAG, Log.WARN);
	}

	/** Strict mode makes content errors fatal instead of skipping the faulty operator. */
	public static boolean isStrictMode() {
		return Log.isLoggable(TAG, Log.VERBOSE);
	}

	public static void log(String message) {
		Log.w(TAG, message);
	}

	public static void log(Throwable e) {
		Log.w(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void logError(Throwable e) {
		log(e);
	}

	public static void logException(Throwable e) {
		log(e);
	}

	public static void report(Throwable e) {
		log(e);
	}

	public static void reportError(Throwable e) {
		log(e);
	}

	public static void handle(Throwable e) {
		log(e);
	}

	public static void addError(Throwable e, String context) {
		Log.w(TAG, context, e);
	}
}
