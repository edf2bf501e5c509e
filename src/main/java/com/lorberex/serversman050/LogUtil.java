package com.lorberex.serversman050;

import android.util.Log;

/**
 * Debug logging used all over the app.
 */
public class LogUtil {

	/**
	 * Every debug line of the app goes through here, so a change here affects all of them.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
