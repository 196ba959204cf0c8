/*
 * Robolectric checks of the launch path and the doorbell list. Each test stores doorbells, starts
 * the splash or main screen, then advances the main looper or waits on a doorbell's Online flag,
 * because connection results come from the simulated SDK thread. The iotc.simulated property
 * decides which stored UIDs answer, so changing it mid-test turns doorbells on or off.
 */
package com.calterel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tutk.IOTC.SimulatedDoorbell;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class StartAndListTest extends AppHost {

	@Test
	public void splashOpensTheMainScreenAfterThreeSeconds() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// At 2.9 s nothing may have started yet, and the further 0.2 s reaches 3.1 s, so the main
		// screen must start between 2.9 and 3.1 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		next(splash, MainActivity.class);
		// Once the splash hands over, the app's first-launch flag must be cleared.
		assertEquals(false, ((App) context).isFirstLaunch);
	}

	@Test
	public void aTappedCallNotificationOpensTheCallScreenOfThatDoorbell() {
		store("Front", BELL);
		// The XGPushManager stub gives this result to the next caller of onActivityStarted and
		// then forgets it; the title carries the doorbell's UID.
		XGPushManager.setTappedNotification(new XGPushClickedResult("Call from " + BELL));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		MainActivity main = next(splash, MainActivity.class);
		// The call screen must come from the main screen, not the splash, and carry both the UID
		// and the stored device's UUID.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(ICallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(BELL, call.getStringExtra("dev_uid"));
		assertEquals(device(BELL).UUID, call.getStringExtra("dev_uuid"));
	}

	@Test
	public void backThenTheLauncherOpensTheMainScreenAgain() {
		store("Front", BELL);
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		// Waiting for the session means a connected main screen is torn down; after the relaunch
		// the static list must hold no second entry and keep the connection.
		waitFor(() -> device(BELL).Online);
		first.pause().stop().destroy();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		next(splash, MainActivity.class);
		assertEquals(1, MainActivity.deviceList.size());
		assertTrue(device(BELL).Online);
	}

	@Test
	public void aRecreatedMainScreenOpensNoSecondCallScreen() {
		store("Front", BELL);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("UID", BELL)).setup();
		// getNextStartedActivity removes the intent it returns, so the check below sees only a
		// start made by the recreated screen.
		assertEquals(ICallActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		main.recreate();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void storedDoorbellsShowTheirConnection() {
		store("Front", BELL);
		// BELL-9999 must not answer under the current setting, which is what makes the second row
		// offline.
		store("Garden", "BELL-9999");
		MainActivity main = startMain();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.list_item);
		View front = row(list, 0);
		assertEquals("Front", text(front, R.id.devname));
		assertEquals(BELL, text(front, R.id.uid));
		assertEquals("Online", text(front, R.id.devstatus));
		assertEquals("Offline", text(row(list, 1), R.id.devstatus));
	}

	@Test
	public void refreshAndTappingAnOfflineRowReconnect() {
		store("Front", BELL);
		store("Garden", "BELL-9999");
		MainActivity main = startMain();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.list_item);
		// Listing BELL-9999 in the setting lets SimulatedDoorbell.get find it when the tap
		// reconnects.
		System.setProperty(SimulatedDoorbell.SETTING, BELL + ",BELL-9999");
		row(list, 1).findViewById(R.id.layout).performClick();
		waitFor(() -> device("BELL-9999").Online);

		// With the setting empty, SimulatedDoorbell.get finds neither UID, so any reconnect after
		// the refresh ends as an unknown device and both rows go offline.
		System.setProperty(SimulatedDoorbell.SETTING, "");
		main.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> !device(BELL).Online && !device("BELL-9999").Online);
		assertEquals("Offline", text(row(list, 0), R.id.devstatus));
	}

	@Test
	public void tappingAnOnlineRowOpensTheLiveView() {
		store("Front", BELL);
		MainActivity main = startMain();
		row((RecyclerView) main.findViewById(R.id.list_item), 0).findViewById(R.id.layout).performClick();
		Intent live = shadowOf(main).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(BELL, live.getStringExtra("dev_uid"));
	}

	@Test
	public void theMenuTogglesEditMode() {
		store("Front", BELL);
		MainActivity main = startMain();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.list_item);
		// getCreatedFromResId reads back which drawable resource the settings image came from:
		// edit switches it to the delete icon and save switches it back.
		assertEquals(R.drawable.dell_set_bt, shadowOf(((ImageView) row(list, 0).findViewById(R.id.set_img)).getDrawable()).getCreatedFromResId());
		shadowOf(main).clickMenuItem(R.id.edit);
		assertEquals(R.drawable.delete, shadowOf(((ImageView) row(list, 0).findViewById(R.id.set_img)).getDrawable()).getCreatedFromResId());
		shadowOf(main).clickMenuItem(R.id.save);
		assertEquals(R.drawable.dell_set_bt, shadowOf(((ImageView) row(list, 0).findViewById(R.id.set_img)).getDrawable()).getCreatedFromResId());
	}
}
