package com.apptracker.android.util;

import android.text.format.DateFormat;
import android.util.Log;

import com.apptracker.android.nativead.ATNativeAdOptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * This class is used for printing different levels of logs 
 */
public class AppLog {

	private static boolean logEnabled = false;
	private static boolean userLogEnabled = true;
	
	private static String preText = "";

	/**
	 * This method prints out all the text to log, on the debug level
	 * @param tag This is to help filter out logs based on a tag
	 * @param text The text you wish to print to log
	 */
	public static void d(final String tag, final String text) {
		if (logEnabled) {
			if (text.length() > 4000) {
				Log.d(tag, preText + text.substring(0, 4000));
				d(tag, text.substring(4000));
			} else {
				Log.d(tag, preText + text);
			}
		}
	}

	/**
	 * This method prints out all the text to log, on the error level
	 * @param tag This is to help filter out logs based on a tag
	 * @param text The text you wish to print to log
	 */
	public static void e(final String tag, final String text) {
		if (logEnabled) {
			Log.e(tag, preText + text);
		}
	}

	/**
	 * Enable/Disable logs
	 * @param enableLog Can be set to false if you do not wish to print logs to log
	 */
	public static void enableLog(final boolean enableLog) {
		Log.i("", ATNativeAdOptions.decodeString("") + enableLog);
		logEnabled = enableLog;
	}

	/**
	 * Enable/disable User interface logs
	 * @param enableLog True to enable log and print. False to disable log printing
	 */
	public static void enableUserLog(final boolean enableLog) {
		userLogEnabled = enableLog;
	}

	/**
	 * This method prints out all the text to log, on the info level
	 * @param tag This is to help filter out logs based on a tag
	 * @param text The text you wish to print to log
	 */
	public static void i(final String tag, final String text) {
		if (logEnabled) {
			Log.i(tag, preText + text);
		}
	}

	/**
	 * Print the stack trace from an exception and print it out to log as debug data
	 * @param tag This is to help filter out logs based on a tag
	 * @param ex The exception that contains the stack trace
	 */
	public static void printStackTrace(final String tag, final Exception ex) {
		if (logEnabled) {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);

			Log.d(tag, sw.toString());
		}
	}

	/**
	 * Sets a prefix text for all the log data
	 * @param text The text to be appended to all log messages
	 */
	public static void setPreText(final String text) {
		preText = text;
	}
	
    /**
     * Function used for time tracking, logs the text together with the current time
     */
    public static void timeTracK(final String tag,final String text){
        
        if(logEnabled) {
            final Date date = new Date();  //to get the current time
            final CharSequence humanTime = DateFormat.format(AppExceptionHandler.xorDecode(""), date.getTime()); //convert time to human readable format
            
            Log.v(tag, ATNativeAdOptions.decodeString("") + text + AppExceptionHandler.xorDecode("") + humanTime);
        }
    }

	/**
	 * This method prints out all the text to log, on the error level, for use by the user
	 * This method will show log even if Log is disabled 
	 * @param text The text you wish to print to log
	 */
	public static void ue(final String text) {
		if (userLogEnabled) {
			Log.e(AppConstants.APPLOGTAGUSER, text);
		}
	}
	
	/**
	 * This method prints out all the text to log, on the info level, for use by the user
	 * This method will show log even if Log is disabled 
	 * @param text The text you wish to print to log
	 */
	public static void ui(final String text) {
		if (userLogEnabled) {
			Log.i(AppConstants.APPLOGTAGUSER, text);
		}
	}
	
	/**
	 * This method prints out all the text to log, on the warn level, for use by the user
	 * This method will show log even if Log is disabled 
	 * @param text The text you wish to print to log
	 */
	public static void uw(final String text) {
		if (userLogEnabled) {
			Log.w(AppConstants.APPLOGTAGUSER, text);
		}
	}
	
	/**
	 * This method prints out all the text to log, on the verbose level
	 * @param tag This is to help filter out logs based on a tag
	 * @param text The text you wish to print to log
	 */
	public static void v(final String tag, final String text) {
		if (logEnabled) {
			Log.v(tag, preText + text);
		}
	}
	
	/**
	 * This method prints out all the text to log, on the warn level
	 * @param tag This is to help filter out logs based on a tag
	 * @param text The text you wish to print to log
	 */
	public static void w(final String tag, final String text) {
		if (logEnabled) {
			Log.w(tag, preText + text);
		}
	}
}
