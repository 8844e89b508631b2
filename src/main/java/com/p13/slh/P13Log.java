package com.p13.slh;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Wraps the {@link android.util.Log} class and adds some methods simplifying
 * logging.
 */
public class P13Log {
	/**
	 * This flag is global and mutable, and gates every debug, warn and alert method.
	 */
	public static boolean DEBUG = false;

	/**
	 * Log a message to LogCat. Will only be executed if debug flag is true
	 * 
	 * @param tag
	 * @param message
	 */
	public static void debugLog(String tag, String message) {
		// Null or blank messages are dropped silently.
		if (DEBUG && !P13DefaultHelper.isStringEmptyOrNull(message)) {
			Log.d(shortenTag(tag), message);

		}
	}

	/**
	 * Log a message as error to LogCat
	 * 
	 * @param tag
	 * @param message
	 */
	public static void errorLog(String tag, String message) {
		// Error logging does not depend on DEBUG; only null messages are skipped.
		if (message != null) {
			Log.e(shortenTag(tag), message);

		}
	}

	/**
	 * Display a list of arrays with a log tag.
	 * 
	 * @param tag
	 *            Log tag
	 * @param arrayList
	 *            ArrayList<String[]> to log
	 */
	public static void debugLog(String tag, ArrayList<String[]> arrayList) {
		P13Log.debugLog(tag, arrayList, "ArrayList:");
	}

	/**
	 * Log a message as warning to LogCat. Will only be executed if debug flag
	 * is true
	 * 
	 * @param tag
	 * @param message
	 */
	public static void warnLog(String tag, String message) {
		if (DEBUG && !P13DefaultHelper.isStringEmptyOrNull(message)) {
			Log.w(shortenTag(tag), message);
		}
	}

	/**
	 * Display a two-dimensional array in the LogCat with a log tag and a short
	 * comment at the beginning of the log entry.
	 * 
	 * @param tag
	 *            Log tag
	 * @param arrayList
	 *            ArrayList<String[]> to log
	 * @param comment
	 *            Short comment to log before the actual values
	 */
	public static void debugLog(String tag, ArrayList<String[]> arrayList,
			String comment) {
		if (P13Log.DEBUG) {
			StringBuilder sb = new StringBuilder();
			for (String[] s : arrayList) {
				for (String ss : s) {
					// Each value is followed by a comma, including the last one in a row.
					sb.append(ss + ",");
				}
				sb.append("\n");
			}
			P13Log.debugLog(tag, comment + "\n" + sb.toString());
		}
	}

	/**
	 * Display a one-dimensional array in the LogCat with a log tag and a short
	 * comment at the beginning of the log entry.
	 * 
	 * @param tag
	 *            Log tag
	 * @param stringArray
	 *            String[] to log
	 * @param comment
	 *            Short comment to log before the actual values
	 */
	public static void debugLog(String tag, String[] stringArray, String comment) {
		StringBuilder sb = new StringBuilder();

		if (P13Log.DEBUG) {
			for (String s : stringArray) {
				sb.append(s);
				sb.append("\n");
			}
			P13Log.debugLog(tag, comment + "\n" + sb.toString());
		}
	}

	/**
	 * Logs and alerts the message to the user in the form of a toast
	 * notification.
	 * 
	 * @param tag
	 *            Log tag
	 * @param message
	 *            Message
	 */
	public static void debugAlert(String tag, String message,
			Activity context) {
		if (P13Log.DEBUG) {
			if (context != null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			// Log.wtf may end the process on some configurations, so this runs only when DEBUG is
			// on.
			Log.wtf(shortenTag(tag), message);
		}
	}

	// Truncates the tag to at most 20 characters
	private static String shortenTag(String tag) {
		// Tags are cut to 20 characters, e.g. a 25-character tag keeps its first 20.
		if (tag.length() > 20) {
			return tag.substring(0, 20);
		}
		return tag;
	}

	/**
	 * Logs and alerts the message to the user in the form of a toast
	 * notification.
	 * 
	 * @param tag
	 *            Log tag
	 * @param message
	 *            Message
	 */
	public static void debugAlert(String tag, String message) {
		// Passing a null activity only logs the message and shows no toast.
		P13Log.debugAlert(tag, message, null);
	}

	/**
	 * Logs the exception to the logcat
	 * 
	 * @param tag
	 *            Tag the error occured
	 * @param e
	 *            Exception to be logged
	 */
	public static void errorLog(String tag, Exception e) {
		// The exception's toString usually already includes its message, so the message may appear
		// twice.
		errorLog(tag, e + ": " + e.getMessage());

	}

	/**
	 * Logs and alerts the message to the user in the form of a toast
	 * notification.
	 * 
	 * @param tag
	 *            Log tag
	 * @param list
	 *            Arraylist to display
	 */
	public static void debugAlert(String tag, ArrayList<?> list,
			Activity context) {
		StringBuilder sb = new StringBuilder();
		if (P13Log.DEBUG) {
			for (Object o : list) {
				// Null elements throw a NullPointerException here.
				sb.append(o.toString());
				sb.append("\n");
			}
			P13Log.debugAlert(tag, sb.toString(), context);
		}
	}

	/**
	 * Logs and alerts the message to the user in the form of a toast
	 * notification.
	 * 
	 * @param tag
	 *            Log tag
	 * @param list
	 *            Arraylist to display
	 */
	public static void debugAlert(String tag, ArrayList<?> list) {
		P13Log.debugAlert(tag, list, null);
	}
}
