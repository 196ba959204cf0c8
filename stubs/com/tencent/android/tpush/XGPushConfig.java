package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the XG push SDK's configuration: the device token, one per install.
 */
public class XGPushConfig {
	public static String getToken(Context context) {
		return installToken(context, "xg_push");
	}

	/** A token made on first use and kept in the app's preferences under the given name. */
	public static synchronized String installToken(Context context, String name) {
		android.content.SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		String token = preferences.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("token", token).commit();
		}
		return token;
	}
}
