/*
 * Thin wrappers over Log.e, with a fixed default tag when none is given.
 */
package com.quatevia.engineer.util;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "engineer";

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
