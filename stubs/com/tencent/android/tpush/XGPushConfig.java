/*
 * The token is a random UUID without dashes.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the XG push SDK's configuration: the device token, one per install.
 */
public class XGPushConfig {
	/** A token made on first use and kept in the app's preferences. */
	public static synchronized String getToken(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
		String token = preferences.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("token", token).commit();
		}
		return token;
	}
}
