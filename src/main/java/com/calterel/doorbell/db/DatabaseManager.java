/*
 * A SQLite helper for two tables keyed by the doorbell UID string: device rows with credentials,
 * channel and a JPEG snapshot blob, and snapshot rows pointing at image files. Public methods
 * build ContentValues and pass them to three private helpers. Each helper opens the writable
 * database, runs one statement and closes it again, so every call is its own open and close.
 * Updates and deletes match on dev_uid, so every row sharing that UID is affected. Two static
 * helpers convert bitmaps to and from the stored blob.
 */
package com.calterel.doorbell.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * The doorbells (table device) and the snapshot files taken of them (table snapshot).
 */
public class DatabaseManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "doorbell.db";
	private static final int DB_VERSION = 1;

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// dev_uid has no UNIQUE constraint, so the table itself accepts the same UID twice.
		db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT, dev_name TEXT, dev_pwd TEXT, "
				+ "view_acc TEXT, view_pwd TEXT, event_notification INTEGER, camera_channel INTEGER, snapshot BLOB)");
		db.execSQL("CREATE TABLE snapshot (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT, file_path TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Returns the new row id, or -1 when the insert failed. */
	public long addDevice(String devNickname, String devUid, String devName, String devPwd, String viewAcc, String viewPwd, int eventNotification, int channel) {
		// The snapshot column is not set here, so a new row has a null blob until
		// updateDeviceSnapshotByUID runs.
		ContentValues values = new ContentValues();
		values.put("dev_nickname", devNickname);
		values.put("dev_uid", devUid);
		values.put("dev_name", devName);
		values.put("dev_pwd", devPwd);
		values.put("view_acc", viewAcc);
		values.put("view_pwd", viewPwd);
		values.put("event_notification", eventNotification);
		values.put("camera_channel", channel);
		return insert("device", values);
	}

	/**
	 * The time is stored as given; saveImage passes the file's last-modified time in milliseconds.
	 */
	public long addSnapshot(String devUid, String filePath, long time) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", devUid);
		values.put("file_path", filePath);
		values.put("time", time);
		return insert("snapshot", values);
	}

	public void updateDeviceInfoByUID(String devUid, String devNickname, String viewAcc, String viewPwd) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", devNickname);
		values.put("view_acc", viewAcc);
		values.put("view_pwd", viewPwd);
		update("device", values, devUid);
	}

	public void updateDeviceChannelByUID(String devUid, int channel) {
		ContentValues values = new ContentValues();
		values.put("camera_channel", channel);
		update("device", values, devUid);
	}

	public void updateDeviceSnapshotByUID(String devUid, byte[] snapshot) {
		ContentValues values = new ContentValues();
		values.put("snapshot", snapshot);
		update("device", values, devUid);
	}

	public void removeDeviceByUID(String devUid) {
		delete("device", devUid);
	}

	public void removeSnapshotByUID(String devUid) {
		// Only the rows are removed; the image files on storage stay where they are.
		delete("snapshot", devUid);
	}

	private long insert(String table, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		// SQLiteDatabase.insert reports failure as -1 instead of throwing, and addDevice and
		// addSnapshot pass that value on.
		long id = db.insert(table, null, values);
		db.close();
		return id;
	}

	private void update(String table, ContentValues values, String devUid) {
		SQLiteDatabase db = getWritableDatabase();
		// A UID with no matching rows updates nothing and raises no error.
		db.update(table, values, "dev_uid = ?", new String[] { devUid });
		db.close();
	}

	private void delete(String table, String devUid) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(table, "dev_uid = ?", new String[] { devUid });
		db.close();
	}

	public static Bitmap getBitmapFromByteArray(byte[] data) {
		// decodeByteArray also returns null when the bytes are not a decodable image.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static byte[] getByteArrayFromBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 80 keeps no alpha channel, so a transparent bitmap comes back opaque.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}
}
