/*
 * Exercises the live view of one stored doorbell against the simulated doorbell: stream switching,
 * mute and push-to-talk, the unlock keypad, snapshots and recordings, the countdown, and hanging
 * up. live() stores the doorbell and opens the view from a fresh main screen. files() reads back
 * what the view wrote under the doorbell's UID on external storage. Timing checks advance the main
 * looper by hand through idleFor, so every delay is exact.
 */
package com.calterel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calterel.doorbell.utils.UnLockPwUtils;
import com.tutk.IOTC.SimulatedDoorbell;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class LiveViewTest extends AppHost {

	private LiveActivity live() {
		store("Front", BELL);
		return openLive(startMain());
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * File.listFiles gives null when the folder does not exist, which the low-storage test uses to
	 * show nothing was written.
	 */
	private static File[] files(String folder) {
		return new File(Environment.getExternalStorageDirectory(), folder + "/" + BELL).listFiles();
	}

	@Test
	public void framesShowAndTheStreamLabelFollowsTheChosenStream() {
		LiveActivity live = live();
		final TextView label = (TextView) live.findViewById(R.id.data_rate_text);
		assertEquals("Sub stream", label.getText().toString());
		// The stream choices come up as the application's latest popup; button_st_1 picks the main
		// stream, after which Snapshot(0) is 320 pixels wide.
		live.findViewById(R.id.data_rate_image).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.button_st_1).performClick();
		waitFor(() -> "Main stream".equals(label.getText().toString()));
		assertEquals(320, MainActivity.cameraList.get(0).Snapshot(0).getWidth());
	}

	@Test
	public void muteAndPushToTalk() {
		LiveActivity live = live();
		final SimulatedDoorbell bell = SimulatedDoorbell.get(BELL);
		waitFor(bell::isHeard);
		live.findViewById(R.id.mute_bt).performClick();
		assertFalse(bell.isHeard());
		live.findViewById(R.id.mute_bt).performClick();
		assertTrue(bell.isHeard());

		View microphone = live.findViewById(R.id.microphone_bt);
		// Pressing the microphone turns talking on and the doorbell audio off. After release,
		// talking lasts at least 1400 ms more and has stopped by 1500 ms, when listening resumes.
		microphone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(bell.isSpokenTo());
		assertFalse(bell.isHeard());
		microphone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idleFor(1400);
		assertTrue(bell.isSpokenTo());
		idleFor(100);
		assertFalse(bell.isSpokenTo());
		assertTrue(bell.isHeard());
	}

	private static void type(Dialog keypad, String digits) {
		// Each character indexes this array by digit - '0', so '3' clicks R.id.three; digits must
		// hold only 0 to 9.
		int[] keys = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine };
		for (char digit : digits.toCharArray()) {
			keypad.findViewById(keys[digit - '0']).performClick();
		}
	}

	@Test
	public void theLockOpensOnlyForItsPasswordAndASavedOneIsSentAtOnce() {
		LiveActivity live = live();
		final SimulatedDoorbell bell = SimulatedDoorbell.get(BELL);
		live.findViewById(R.id.lock_bt).performClick();
		Dialog keypad = ShadowDialog.getLatestDialog();
		keypad.findViewById(R.id.old_pwd).requestFocus();
		// Five digits are refused with a toast and the keypad stays open. After two more digits it
		// closes, and with the save box unchecked no password is stored for BELL.
		type(keypad, "65432");
		keypad.findViewById(R.id.confirm).performClick();
		assertEquals(live.getString(R.string.unlock_pwd_wrong), ShadowToast.getTextOfLatestToast());
		assertTrue(keypad.isShowing());
		type(keypad, "19");
		keypad.findViewById(R.id.confirm).performClick();
		assertFalse(keypad.isShowing());
		assertEquals("", UnLockPwUtils.getUnlockPw(context, BELL));

		live.findViewById(R.id.lock_bt).performClick();
		keypad = ShadowDialog.getLatestDialog();
		keypad.findViewById(R.id.old_pwd).requestFocus();
		type(keypad, "123456");
		((CheckBox) keypad.findViewById(R.id.save_unlock_pw)).setChecked(true);
		// With save checked, confirming both sends an unlock and stores the password.
		keypad.findViewById(R.id.confirm).performClick();
		waitFor(() -> bell.getUnlocks() == 1);
		assertEquals("123456", UnLockPwUtils.getUnlockPw(context, BELL));

		// Once a password is stored, the lock button shows no keypad and the doorbell gets a
		// second unlock at once.
		live.findViewById(R.id.lock_bt).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> bell.getUnlocks() == 2);
	}

	@Test
	public void aSnapshotAndARecordingAreStoredUnderTheDoorbellsUid() {
		LiveActivity live = live();
		final MyCamera camera = MainActivity.cameraList.get(0);
		live.findViewById(R.id.camera_bt).performClick();
		assertEquals(1, files("DoorBellSnapshot").length);
		assertTrue(files("DoorBellSnapshot")[0].getName().endsWith(".jpg"));

		final View video = live.findViewById(R.id.video_bt);
		video.performClick();
		// A recording counts as started only when the button is enabled again, the camera reports
		// recording and the file has data, so all three are awaited together.
		waitFor(() -> video.isEnabled() && camera.isTakeVideo() && files("DoorBellVideo")[0].length() > 0);
		assertEquals(View.VISIBLE, live.findViewById(R.id.record).getVisibility());
		video.performClick();
		waitFor(() -> video.isEnabled());
		assertFalse(camera.isTakeVideo());
		assertEquals(1, files("DoorBellVideo").length);
	}

	@Test
	public void recordingIsRefusedBelow50MiBFree() {
		LiveActivity live = live();
		// ShadowStatFs counts 4096-byte blocks, so 12799 free blocks are 52,424,704 bytes: one
		// block short of 50 MiB (52,428,800 bytes).
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 12799, 12799);
		live.findViewById(R.id.video_bt).performClick();
		assertEquals(live.getString(R.string.sd_card_size_show), ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.cameraList.get(0).isTakeVideo());
		assertNull(files("DoorBellVideo"));
	}

	@Test
	public void theTimeButtonRestartsTheCountdownWhoseEndQuits() {
		LiveActivity live = live();
		TextView time = (TextView) live.findViewById(R.id.time_textview);
		// After 5 s the countdown reads below 28. Pressing the time button and waiting 1 s shows
		// "30", and 31 s later the view has quit and started MainActivity.
		idleFor(5000);
		assertTrue(Integer.parseInt(time.getText().toString()) < 28);
		live.findViewById(R.id.time_bt).performClick();
		idleFor(1000);
		assertEquals("30", time.getText().toString());
		idleFor(31000);
		assertTrue(live.isFinishing());
		next(live, MainActivity.class);
	}

	@Test
	public void hangingUpQuitsAndKeepsTheLastFrameAsTheThumbnail() {
		LiveActivity live = live();
		live.findViewById(R.id.phone_bt).performClick();
		assertTrue(live.isFinishing());
		// The last frame becomes the stored device's snapshot; the test waits until exactly one
		// device row has a non-null snapshot.
		waitFor(() -> rows("device", "snapshot IS NOT NULL") == 1);
		assertNotNull(device(BELL).Snapshot);
	}
}
