/*
 * A thin pass-through to Android's info-level log with the given tag.
 */
package com.calterel.doorbell.utils;

import android.util.Log;

public class MyLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
