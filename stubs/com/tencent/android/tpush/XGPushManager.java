/*
 * The set result goes to one caller; later calls get null.
 */
package com.tencent.android.tpush;

import android.app.Activity;

/**
 * Stand-in for the XG push SDK's manager. No push service is reached: a run sets the notification
 * that was tapped, and the next started activity receives it once.
 */
public class XGPushManager {
	private static XGPushClickedResult tapped;

	public static synchronized void setTappedNotification(XGPushClickedResult result) {
		tapped = result;
	}

	public static synchronized XGPushClickedResult onActivityStarted(Activity activity) {
		XGPushClickedResult result = tapped;
		tapped = null;
		return result;
	}
}
