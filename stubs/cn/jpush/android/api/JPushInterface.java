package cn.jpush.android.api;

import android.content.Context;

import com.tencent.android.tpush.XGPushConfig;

/**
 * Stand-in for the JPush SDK: the registration id, one per install.
 */
public class JPushInterface {
	public static String getRegistrationID(Context context) {
		return XGPushConfig.installToken(context, "jpush");
	}
}
