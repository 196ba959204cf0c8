/*
 * Drives an incoming call from start to finish. The tone is picked in ring setup, the simulated
 * doorbell's button is pressed, and the call screen is built from the intent the app starts. Tests
 * then answer, hang up, let the countdown run out or have the visitor leave. The outcome is read
 * back through the captured ringtone players, the doorbell's ringing state and the call log
 * screen. ring must run first in every test because it sets bell and fills players.
 */
package com.calterel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.tutk.IOTC.SimulatedDoorbell;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CallTest extends AppHost {
	/**
	 * Holds every MediaPlayer created after ring registers its listener, so the last entry is the
	 * ringtone and an empty list means no tone was played.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private SimulatedDoorbell bell;

	/** Chooses the ringtone in ring setup, then a visitor presses the button. */
	private ICallActivity ring(int tone) {
		store("Front", BELL);
		MainActivity main = startMain();
		main.findViewById(R.id.ring_setup).performClick();
		RingSetupActivity setup = next(main, RingSetupActivity.class);
		row((RecyclerView) setup.findViewById(R.id.ring_list), tone).performClick();
		setup.finish();

		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		bell = SimulatedDoorbell.get(BELL);
		bell.pressButton();
		final Intent[] call = new Intent[1];
		// The call screen is started from the application rather than from an activity, so its
		// intent is polled from the application shadow until it appears.
		waitFor(() -> (call[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(ICallActivity.class.getName(), call[0].getComponent().getClassName());
		assertEquals(BELL, call[0].getStringExtra("dev_uid"));
		// Both reads default to -1, so a missing done_time fails; a present one must lie between 0
		// and 4 inclusive.
		assertTrue(call[0].getLongExtra("done_time", -1) >= 0 && call[0].getLongExtra("done_time", -1) < 5);
		return Robolectric.buildActivity(ICallActivity.class, call[0]).setup().get();
	}

	/** The call log as the records screen shows it. */
	private List<String> callLog() {
		Intent intent = new Intent().putExtra("dev_uid", BELL).putExtra("dev_uuid", device(BELL).UUID);
		ImcomingTelephamActivity records = open(ImcomingTelephamActivity.class, intent);
		final SwipeRefreshLayout refresh = (SwipeRefreshLayout) records.findViewById(R.id.contentView);
		// Rows are read only after the spinner has stopped and the shared phoneRecords list holds
		// at least one record.
		waitFor(() -> !refresh.isRefreshing() && !MainActivity.phoneRecords.isEmpty());
		RecyclerView list = (RecyclerView) records.findViewById(R.id.record_list);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			entries.add(text(row(list, i), R.id.uid));
		}
		return entries;
	}

	@Test
	public void theCallScreenRingsTheToneChosenInRingSetup() {
		// Row 4 of the ring list must give R.raw.happy, looping and playing, and the call title
		// shows the stored name "Front".
		ICallActivity call = ring(4);
		MediaPlayer ringtone = players.get(players.size() - 1);
		assertEquals(R.raw.happy, shadowOf(ringtone).getSourceResId());
		assertTrue(ringtone.isLooping());
		assertTrue(ringtone.isPlaying());
		assertEquals("Front", text(call.getWindow().getDecorView(), R.id.title));
	}

	@Test
	public void noToneRingsWhenNoneIsChosen() {
		// Row 0 is the choice that creates no player at all.
		ring(0);
		assertTrue(players.isEmpty());
	}

	@Test
	public void answeringOpensTheLiveViewWithTalkTimeAndIsLoggedWithTheName() {
		ICallActivity call = ring(7);
		call.findViewById(R.id.answer_call).performClick();
		Intent live = shadowOf(call).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		assertTrue(live.getBooleanExtra("isTalkTime", false));
		assertTrue(call.isFinishing());
		waitFor(() -> !bell.isRinging());
		// One records screen at a time: they share MainActivity.phoneRecords.
		List<String> log = callLog();
		assertEquals(1, log.size());
		assertEquals("admin answered", log.get(0));
	}

	@Test
	public void hangingUpIsLoggedAsMissed() {
		ICallActivity call = ring(7);
		call.findViewById(R.id.hang_up).performClick();
		assertTrue(call.isFinishing());
		waitFor(() -> !bell.isRinging());
		assertEquals("Missed call", callLog().get(0));
	}

	@Test
	public void theCountdownEndsTheCall() {
		ICallActivity call = ring(7);
		// Advancing 59 seconds leaves the call open and 2 more close it, so the countdown ends
		// between 59 and 61 seconds; the ended call must also be gone from the camera's listeners.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(call.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(call.isFinishing());
		assertFalse(listeners(MainActivity.cameraList.get(0)).contains(call));
	}

	@Test
	public void theDoorbellsStopEventClosesTheCall() {
		final ICallActivity call = ring(7);
		bell.visitorLeaves();
		waitFor(call::isFinishing);
		assertEquals("Missed call", callLog().get(0));
	}
}
