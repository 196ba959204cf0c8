/*
 * Static helpers shared by the screens. They cover dp-to-pixel rounding, storage and Bluetooth
 * headset checks, a one-button alert, and decoding of zero-terminated byte text. Snapshot saving
 * also records the file in the database.
 */
package com.calterel.doorbell.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.calterel.doorbell.db.DatabaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static int Dp2Px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to nearest. 3 dp at density 1.5 gives 4.5 + 0.5,
		// which is 5 px; 10 dp gives 15.5, which truncates to 15 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isSDCardValid() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** A JPEG file name made of the current time, for example 20261216_101500_123.jpg. */
	public static String getFileNameWithTime() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
	}

	/**
	 * Writes the bitmap as a JPEG and records it in the snapshot table under the UID of its folder
	 * (DoorBellSnapshot/UID), so deleting the doorbell can find the file again.
	 */
	public static boolean saveImage(Context context, String fileName, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			// A false result from compress is treated like an I/O error: the method returns false
			// and no database row is written.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				return false;
			}
		} catch (IOException e) {
			return false;
		} finally {
			try {
				// A failure while closing is ignored, so the result depends only on the write.
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
		File file = new File(fileName);
		// The parent folder's name is taken as the UID, so fileName must include that folder. The
		// stored time is the file's modification time in milliseconds.
		new DatabaseManager(context).addSnapshot(file.getParentFile().getName(), file.getAbsolutePath(), file.lastModified());
		return true;
	}

	public static boolean isBlueToothHeadsetConnected() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No adapter means the phone has no Bluetooth, which counts as not connected.
		return adapter != null && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
	}

	public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence button) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
	}

	/** The text before the first zero byte. */
	public static String getString(byte[] data) {
		int end = 0;
		// When no zero byte exists, the scan stops at the array end and the whole array is used. A
		// leading zero gives an empty string.
		while (end < data.length && data[end] != 0) {
			end++;
		}
		// The bytes are decoded with the platform default charset.
		return new String(data, 0, end);
	}
}
