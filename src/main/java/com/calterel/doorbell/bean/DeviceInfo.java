/*
 * A plain mutable holder for one doorbell's list entry. The constructor fills its ids,
 * credentials, channel, status and stored snapshot; the remaining fields start at their defaults
 * and are set later by other code.
 */
package com.calterel.doorbell.bean;

import android.graphics.Bitmap;

/**
 * One doorbell of the list as the screens see it. UUID is the id of its camera for this load;
 * Status holds a string resource id.
 */
public class DeviceInfo {
	public String UUID;
	public String NickName;
	public String UID;
	public String View_Account;
	public String View_Password;
	public int ChannelIndex;
	public int Status;
	public boolean Online = false;
	public Bitmap Snapshot;
	public boolean isSafe = false;
	public boolean isGetUserListInfo = false;
	/**
	 * There are three slots, each null until filled. The test harness waits until slot 0 of an
	 * online doorbell is set.
	 */
	public WhiteListInfo[] userInfos = new WhiteListInfo[3];
	public TimeInfo timeInfo;
	public int liveUnLockEnable = 0;
	public boolean isSaveUnlockPw = false;

	public DeviceInfo(String uuid, String nickName, String uid, String viewAccount, String viewPassword, int channel, int status, Bitmap snapshot) {
		UUID = uuid;
		NickName = nickName;
		UID = uid;
		View_Account = viewAccount;
		View_Password = viewPassword;
		ChannelIndex = channel;
		Status = status;
		Snapshot = snapshot;
	}
}
