/*
 * Acts as an uncaught-exception handler that joins a crash's stack frames into one string and
 * first tries to send it with AppTracker.crashReport. If that call throws, saveCrashLog builds
 * file content from a timestamp, the trace, the message and a value read from shared preferences,
 * encrypts it and asks AppTracker to save it. If saving fails, it tries crashReport once more. The
 * handler captured at construction is then called, so normal crash handling still runs.
 */
package com.apptracker.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.track.AppTracker;

public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private String appKey;

	public AppExceptionHandler(final Context ctx, final String appKey) {
		this.context = ctx;
		this.appKey = appKey;
		// Captured when this object is built, so it is whatever handler was installed before this
		// one; uncaughtException hands the crash on to it last.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	private SharedPreferences getPreferences() {
        return context.getSharedPreferences(ATNativeAdCollection.decodeString(""), Context.MODE_PRIVATE);

    }

	/*
	 * if any crash happen this method helps to catch it
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {

		final StringBuilder errorReport = new StringBuilder();
		final StackTraceElement[] stacks = e.getStackTrace();
		// Only this throwable's own frames are added, not those of its causes, and each frame is
		// followed by the same separator string.
		for (StackTraceElement stack : stacks) {
			errorReport.append(stack.toString());
			errorReport.append(AppWakeLock.decodeString(""));
		}

		final String stackTrace = errorReport.toString();

		try {
			AppTracker.crashReport(this.context, stackTrace, e.getMessage());
		} catch (Exception e1) {
			saveCrashLog(stackTrace, e.getMessage());
		}

		defaultHandler.uncaughtException(t, e);
	}

	/*
	 * if any crash happen this method helps to save it
	 */
	private void saveCrashLog(String rawStackTrace, String exceptionMessage) {

		// Seconds since the epoch, cast to int; the same value goes into both the file name and
		// the start of the file content.
		final int timestamp = (int) (System.currentTimeMillis() / 1000);
		// generate file name from the key and the current time
		final String fileName = appKey + timestamp + ATNativeAdCollection.decodeString("");
		String encryptedString = "";
		final String fileContent = timestamp + "" + rawStackTrace + "" + exceptionMessage + "" + getStoredValue();

		AppLog.d("", AppWakeLock.decodeString("") + fileContent);

		try {
			encryptedString = AppEncryption.encryptAES("", fileContent);
		} catch (final Exception e) {
		}

		if (!AppTracker.saveFileWithContent(fileName,
				ATNativeAdCollection.decodeString("") + appKey + AppWakeLock.decodeString(""), encryptedString)) {
			try {
				AppTracker.crashReport(this.context, rawStackTrace, exceptionMessage);
			} catch (Exception e) {
			}
		}
	}

	private String getStoredValue() {
        return getPreferences().getString(AppWakeLock.decodeString(""), "");
    }

	// decodes an obfuscated string
	public static String xorDecode(final String input) {
		// Walks backward from the last char, XORing chars alternately with 0x4A and 0x62, counted
		// from the end; for a length-3 input, positions 2 and 0 use 0x4A and position 1 uses 0x62.
		final char[] bytes = new char[input.length()];
		int i = input.length() - 1;
		while (i >= 0) {
			bytes[i] = (char) (input.charAt(i) ^ 0x4A);
			i--;
			if (i < 0) {
				break;
			}
			bytes[i] = (char) (input.charAt(i) ^ 0x62);
			i--;
		}
		return new String(bytes);
	}

}
