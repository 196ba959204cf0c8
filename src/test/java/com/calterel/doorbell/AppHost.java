/*
 * The base for the Robolectric tests. Before each test it resets the simulated doorbells and
 * MainActivity's static lists, mounts fake storage with free space, gives every media file a
 * ten-minute length and registers a stub media store. After each test it stops and disconnects
 * every camera. Its helpers idle the main looper while background threads run, count rows, store
 * doorbells and find list rows after layout. They also start screens the way the system would,
 * reaching two private members of Camera by reflection.
 */
package com.calterel.doorbell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.db.DatabaseManager;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.SimulatedDoorbell;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * What a phone would have for the app: mounted storage with room, two simulated doorbells on the
 * LAN, and a main looper that is idled while the doorbells answer from their thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	static final String BELL = "BELL-0001";
	static final String OTHER = "BELL-0002";
	protected Context context;

	@Before
	public void phone() {
		// Both UIDs are offered by the simulation, which is why the LAN search finds two
		// doorbells.
		System.setProperty(SimulatedDoorbell.SETTING, BELL + "," + OTHER);
		SimulatedDoorbell.forgetAll();
		// These lists are static, so without clearing them, entries from one test would carry into
		// the next in the same JVM.
		MainActivity.deviceList.clear();
		MainActivity.cameraList.clear();
		MainActivity.phoneRecords.clear();
		MainActivity.alarmInfos.clear();
		MainActivity.isRefreshPoto = true;
		MainActivity.recordChoice = 0;
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers block counts for the storage root, so free-space checks see room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Every media source reports a duration of 600000 ms, which is ten minutes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Puts LegacyMediaStore in place of the media store provider, so inserts succeed.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
	}

	/** The media store a phone offers an app that targets SDK 28: it takes rows by file path. */
	static class LegacyMediaStore extends ContentProvider {
		private long rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Hands out ids 1, 2, 3 and so on per provider instance, so each insert gets a
			// distinct Uri.
			return ContentUris.withAppendedId(uri, ++rows);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Reports one row deleted whatever the selection, so deletions always appear to
			// succeed.
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@After
	public void hangUp() {
		for (MyCamera camera : MainActivity.cameraList) {
			// Stops channel 0 and disconnects each camera, so no session runs on into the next
			// test.
			camera.stopShow(0);
			camera.disconnect();
		}
	}

	/** Lets the phone's time pass, 10 ms a step, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) {
		// The 10-second deadline is wall-clock time, not the looper's virtual time.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				// Advances the main looper's clock by 10 ms and runs whatever falls due, so posted
				// callbacks and delayed messages fire.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					// fail throws AssertionError, which is an Error, so the catch below does not
					// wrap it. Exceptions thrown by the condition are wrapped instead.
					fail("timed out");
				}
				// A real sleep lets the doorbell thread and other background threads make progress
				// between checks.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	long rows(String table, String selection, String... args) {
		// A new helper on each call reads the on-disk database, and a null selection counts every
		// row.
		return DatabaseUtils.queryNumEntries(new DatabaseManager(context).getReadableDatabase(), table, selection, args);
	}

	void store(String name, String uid) {
		// Stored with view account and password admin, event notification 3 and channel 0.
		new DatabaseManager(context).addDevice(name, uid, "", "", "admin", "admin", 3, 0);
	}

	/** The main screen with the stored doorbells, once each has answered its connection. */
	MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> {
			for (DeviceInfo device : MainActivity.deviceList) {
				// Keeps waiting while any doorbell is still connecting, or is online but has not
				// yet filled its first user slot.
				if (device.Status == R.string.connstus_connecting || device.userInfos[0] == null && device.Online) {
					return false;
				}
			}
			return true;
		});
		return main;
	}

	static DeviceInfo device(String uid) {
		for (DeviceInfo device : MainActivity.deviceList) {
			if (device.UID.equals(uid)) {
				return device;
			}
		}
		return null;
	}

	/** The row at this position, after the list has laid it out. */
	static View row(RecyclerView list, int position) {
		// Scrolls, then measures and lays the list out at 1080 by 1920 pixels so the holder for
		// the position exists. Without layout, findViewHolderForAdapterPosition returns null.
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The list of the tab that the main screen shows after the tab's button is tapped. */
	static RecyclerView tab(final MainActivity main, int button) {
		main.findViewById(button).performClick();
		// The tab's list may appear only after posted work runs, so the looper is idled until it
		// exists.
		waitFor(() -> main.findViewById(R.id.record_list) != null);
		return (RecyclerView) main.findViewById(R.id.record_list);
	}

	/** The live view of the first doorbell, opened from its row, once frames show. */
	LiveActivity openLive(MainActivity main) {
		row((RecyclerView) main.findViewById(R.id.list_item), 0).findViewById(R.id.layout).performClick();
		final LiveActivity live = next(main, LiveActivity.class);
		// The progress layout turning GONE is taken to mean that frames are showing.
		waitFor(() -> live.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		return live;
	}

	/** The listeners the camera hands its callbacks to. */
	static List<?> listeners(Camera camera) {
		try {
			// The field is private in Camera, hence the reflection. If it cannot be found, the
			// test fails with an AssertionError.
			Field listeners = Camera.class.getDeclaredField("listeners");
			listeners.setAccessible(true);
			return (List<?>) listeners.get(camera);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity the given one asked for, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so a second call sees the one started after
		// it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A null intent short-circuits into fail before getComponent is reached.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + " but got " + intent);
		}
		return open(type, intent);
	}

	/**
	 * Starts a screen and draws its first frame before the doorbells answer, as a phone does
	 * before a network reply comes back; the screens clear their lists only once drawn.
	 */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// The latch is released in finally, so the executor is not left blocked even if setup
		// throws.
		CountDownLatch drawn = new CountDownLatch(1);
		try {
			Field sdk = Camera.class.getDeclaredField("SDK");
			sdk.setAccessible(true);
			((Executor) sdk.get(null)).execute(() -> {
				try {
					drawn.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			T screen = Robolectric.buildActivity(type, intent).setup().get();
			// Twenty milliseconds of looper time let the first frame's posted work run while the
			// queued task still holds the executor.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return screen;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		} finally {
			drawn.countDown();
		}
	}
}
