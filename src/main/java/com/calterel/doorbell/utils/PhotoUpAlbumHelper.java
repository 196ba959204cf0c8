/*
 * A process-wide singleton whose init must run before execute, because init creates the Handler
 * that posts results to the main thread. execute reads the callback at call time, scans on a new
 * thread and posts the finished map back. A later setGetAlbumList therefore affects only later
 * calls. Each scan builds new buckets keyed by folder name.
 */
package com.calterel.doorbell.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.calterel.doorbell.bean.PhotoUpImageBucket;
import com.calterel.doorbell.bean.PhotoUpImageItem;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Scans DoorBellSnapshot/UID/ on external storage into one bucket per UID, newest first, and hands
 * the map to the callback on the main thread.
 */
public class PhotoUpAlbumHelper {
	private static final PhotoUpAlbumHelper helper = new PhotoUpAlbumHelper();
	private Handler mainHandler;
	private GetAlbumList getAlbumList;

	public interface GetAlbumList {
		void getAlbumList(Map<String, PhotoUpImageBucket> list);
	}

	public static PhotoUpAlbumHelper getHelper() {
		return helper;
	}

	public void init(Context context) {
		mainHandler = new Handler(context.getMainLooper());
	}

	public void setGetAlbumList(GetAlbumList getAlbumList) {
		this.getAlbumList = getAlbumList;
	}

	/** Scans on a background thread; every call scans the folders again. */
	public void execute(boolean refresh) {
		final GetAlbumList callback = getAlbumList;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This runs off the main thread. The map is handed over only once it is complete,
				// so the callback never sees a partial scan.
				final Map<String, PhotoUpImageBucket> buckets = scan();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.getAlbumList(buckets);
					}
				});
			}
		}).start();
	}

	private static Map<String, PhotoUpImageBucket> scan() {
		Map<String, PhotoUpImageBucket> buckets = new HashMap<>();
		File[] folders = new File(Environment.getExternalStorageDirectory(), "DoorBellSnapshot").listFiles();
		// listFiles returns null when the folder is missing or unreadable, which yields an empty
		// map.
		for (File folder : folders != null ? folders : new File[0]) {
			File[] files = folder.listFiles();
			// Empty or unlistable folders get no bucket, so a UID without pictures is absent from
			// the map rather than mapped to an empty bucket.
			if (files == null || files.length == 0) {
				continue;
			}
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// The newer modification time comes first. On a tie the names decide in
					// reverse, so 20261216_101500_456.jpg sorts before 20261216_101500_123.jpg.
					int byTime = Long.compare(b.lastModified(), a.lastModified());
					return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
				}
			});
			PhotoUpImageBucket bucket = new PhotoUpImageBucket();
			for (File file : files) {
				bucket.getImageList().add(new PhotoUpImageItem(file.getAbsolutePath()));
			}
			bucket.setCount(files.length);
			// Every file in the folder is kept, not only JPEGs, and the count equals the number of
			// files listed.
			buckets.put(folder.getName(), bucket);
		}
		return buckets;
	}
}
