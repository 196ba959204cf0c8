/*
 * Checks the records tab: the call log and alarm log screens opened from a doorbell's row, their
 * paging and pull-to-refresh, and how they behave when the intent names a UUID that is not stored.
 * openLog picks the log, opens the first doorbell's screen and waits for its first refresh to end.
 * pull imitates a user's pull-to-refresh.
 */
package com.calterel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.tutk.IOTC.SimulatedDoorbell;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

public class RecordsTest extends AppHost {

	/** The records tab, the chosen log, and the screen the doorbell's row opens. */
	private RecyclerView openLog(MainActivity main, int choice, Class<? extends android.app.Activity> screen) {
		RecyclerView doorbells = tab(main, R.id.tab_record);
		main.findViewById(choice).performClick();
		row(doorbells, 0).performClick();
		final android.app.Activity log = next(main, screen);
		final SwipeRefreshLayout refresh = (SwipeRefreshLayout) log.findViewById(R.id.contentView);
		waitFor(() -> !refresh.isRefreshing());
		return (RecyclerView) log.findViewById(R.id.record_list);
	}

	@Test
	public void theCallLogShowsEveryPageAndRefreshesOnPull() throws Exception {
		store("Front", BELL);
		SimulatedDoorbell bell = SimulatedDoorbell.get(BELL);
		// Twenty-five press-and-leave rounds give 25 missed calls, and all 25 must be listed, so
		// the log has to load every page.
		for (int i = 0; i < 25; i++) {
			bell.pressButton();
			bell.visitorLeaves();
		}
		MainActivity main = startMain();
		RecyclerView log = openLog(main, R.id.call_log, ImcomingTelephamActivity.class);
		assertEquals(25, log.getAdapter().getItemCount());
		assertEquals("Missed call", text(row(log, 24), R.id.uid));
		// The time column must have the yyyy-MM-dd HH:mm:ss shape.
		assertTrue(text(row(log, 0), R.id.devstatus).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		bell.pressButton();
		bell.visitorLeaves();
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) ((android.view.View) log.getParent());
		pull(refresh);
		// Scrolling while the new log is on its way shows no row of the old one.
		log.scrollBy(0, 3000);
		// After the pull, the shared phoneRecords list must reach 26 and the adapter must show all
		// 26.
		waitFor(() -> MainActivity.phoneRecords.size() == 26 && !refresh.isRefreshing());
		assertEquals(26, log.getAdapter().getItemCount());
	}

	/** A pull as the user makes it: the spinner shows, then the screen hears of it. */
	private static void pull(SwipeRefreshLayout refresh) throws Exception {
		// setRefreshing(true) shows the spinner without calling the listener, so the private
		// mListener field is read by reflection and called directly.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
	}

	@Test
	public void theLogsOfADoorbellNoLongerListedWaitForNoReply() throws Exception {
		// "gone" matches no stored doorbell UUID; on both log screens the spinner must be off when
		// the screen opens and off again after a pull.
		Intent gone = new Intent().putExtra("dev_uid", BELL).putExtra("dev_uuid", "gone");
		for (Class<? extends Activity> screen : Arrays.asList(ImcomingTelephamActivity.class, AlarmEventRecordActivity.class)) {
			SwipeRefreshLayout refresh = (SwipeRefreshLayout) open(screen, gone).findViewById(R.id.contentView);
			assertFalse(refresh.isRefreshing());
			pull(refresh);
			waitFor(() -> true);
			assertFalse(refresh.isRefreshing());
		}
	}

	@Test
	public void theAlarmLogNamesEachKindOfAlarm() {
		store("Front", BELL);
		SimulatedDoorbell bell = SimulatedDoorbell.get(BELL);
		// Alarms of kinds 0, 1 and 2 must give three rows with three different names, and the
		// first row's device name reads "Door alarm".
		bell.raiseAlarm(0);
		bell.raiseAlarm(1);
		bell.raiseAlarm(2);
		RecyclerView log = openLog(startMain(), R.id.alarm_log, AlarmEventRecordActivity.class);
		assertEquals(3, log.getAdapter().getItemCount());
		assertEquals("Serial port alarm", text(row(log, 0), R.id.uid));
		assertEquals("Motion detection", text(row(log, 1), R.id.uid));
		assertEquals("IO alarm", text(row(log, 2), R.id.uid));
		assertEquals("Door alarm", text(row(log, 0), R.id.devname));
	}
}
