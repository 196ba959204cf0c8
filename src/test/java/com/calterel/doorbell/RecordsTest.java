package com.calterel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.tutk.IOTC.SimulatedDoorbell;

import org.junit.Test;

import java.lang.reflect.Field;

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
		for (int i = 0; i < 25; i++) {
			bell.pressButton();
			bell.visitorLeaves();
		}
		MainActivity main = startMain();
		RecyclerView log = openLog(main, R.id.call_log, ImcomingTelephamActivity.class);
		assertEquals(25, log.getAdapter().getItemCount());
		assertEquals("Missed call", text(row(log, 24), R.id.uid));
		assertTrue(text(row(log, 0), R.id.devstatus).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		bell.pressButton();
		bell.visitorLeaves();
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) ((android.view.View) log.getParent());
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
		waitFor(() -> MainActivity.phoneRecords.size() == 26 && !refresh.isRefreshing());
		assertEquals(26, log.getAdapter().getItemCount());
	}

	@Test
	public void theAlarmLogNamesEachKindOfAlarm() {
		store("Front", BELL);
		SimulatedDoorbell bell = SimulatedDoorbell.get(BELL);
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
