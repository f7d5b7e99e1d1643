package de.synevia.log;

import android.util.Log;

/**
 * Stand-in for the maker's logging library (stubs/): the calls the app makes, passed on to
 * android.util.Log.
 */
public class AL {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
