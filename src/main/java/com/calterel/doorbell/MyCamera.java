/*
 * A TUTK camera subclass tied to a doorbell UID. It also carries a random UUID minted once per
 * instance, and a helper that records the shown stream into a per-UID video folder.
 */
package com.calterel.doorbell;

import android.os.Environment;

import com.tutk.IOTC.Camera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The camera of one doorbell: its UID, and a UUID that names it for this load of the list.
 */
public class MyCamera extends Camera {
	private final String mUID;
	/**
	 * A fresh value is made for each instance, so two cameras built for the same UID still get
	 * different ids.
	 */
	private final String mUUID = UUID.randomUUID().toString();

	public MyCamera(String uid) {
		mUID = uid;
	}

	public String getUID() {
		return mUID;
	}

	public String getUUID() {
		return mUUID;
	}

	/** Records the shown stream to DoorBellVideo/UID/time.mp4, beside DoorBellSnapshot/UID. */
	public void startTakeVideo() {
		File folder = new File(Environment.getExternalStorageDirectory(), "DoorBellVideo/" + mUID);
		folder.mkdirs();
		// The name is the local time to the second, formatted in the US locale, so its digits stay
		// ASCII whatever the phone's language.
		startRecording(new File(folder, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4"));
	}
}
