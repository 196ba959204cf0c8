/*
 * Reads and writes one private preferences file. The key is the UID exactly as given and the value
 * is the password.
 */
package com.calterel.doorbell.utils;

import android.content.Context;

/**
 * Keeps one unlock password per doorbell UID in the "unlock_pw" preferences.
 */
public class UnLockPwUtils {
	private static final String PREFS = "unlock_pw";

	public static String getUnlockPw(Context context, String uid) {
		// An unknown UID gives the empty string, not null.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(uid, "");
	}

	public static void saveUnlockPw(Context context, String pw, String uid) {
		// commit writes synchronously before it returns.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(uid, pw).commit();
	}

	public static void clearUnlockPw(Context context, String uid) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(uid).commit();
	}
}
