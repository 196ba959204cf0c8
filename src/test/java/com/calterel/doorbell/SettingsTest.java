/*
 * Walks the first doorbell's settings screens against the simulated doorbell: users, system,
 * voice, interface, alarm, push, lock, clock, Wi-Fi and firmware. Most tests change values, save
 * them through the screen's menu, and reopen the screen to check the values came back. Others read
 * the doorbell's state directly instead. menu() and open() share one main screen per test, so
 * every reopening reaches the same stored doorbell. open waits for a chosen control to become
 * enabled before the test reads any values.
 */
package com.calterel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tutk.IOTC.SimulatedDoorbell;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SettingsTest extends AppHost {
	/**
	 * menu() creates this on first use and keeps it for the rest of the test. Tests that start the
	 * main screen themselves assign it so that later helpers use theirs.
	 */
	private MainActivity main;

	/** The settings menu of the first doorbell, from its row's settings button. */
	private SetBellActivity menu() {
		if (main == null) {
			store("Front", BELL);
			main = startMain();
		}
		row((RecyclerView) main.findViewById(R.id.list_item), 0).findViewById(R.id.dell_set).performClick();
		return next(main, SetBellActivity.class);
	}

	/** A settings screen from the menu, once it shows the doorbell's values. */
	private <T extends Activity> T open(int entry, Class<T> screen, final int loaded) {
		SetBellActivity menu = menu();
		menu.findViewById(entry).performClick();
		final T opened = next(menu, screen);
		// The chosen control turning enabled is taken as the sign that the screen shows the
		// doorbell's values, so later checks read those values.
		waitFor(() -> opened.findViewById(loaded).isEnabled());
		return opened;
	}

	private WhiteListSetActivity users(final WhiteListSetActivity users) {
		// The user list counts as loaded once the administrator's name is non-empty.
		waitFor(() -> ((TextView) users.findViewById(R.id.admin)).getText().length() > 0);
		return users;
	}

	private static boolean checked(Activity screen, int id) {
		return ((CompoundButton) screen.findViewById(id)).isChecked();
	}

	private static void save(Activity screen) {
		// Meant only for screens that finish as soon as save is clicked. volumesAreSaved clicks
		// the item itself and waits, because its screen finishes later.
		shadowOf(screen).clickMenuItem(R.id.save);
		assertTrue(screen.isFinishing());
	}

	private void waitForToast(int message) {
		// The toast may come only after the doorbell replies, so the latest toast is polled rather
		// than read once.
		waitFor(() -> context.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void onlyTheAdministratorReachesTheSettings() {
		SetBellActivity menu = menu();
		menu.findViewById(R.id.set_wihte_list).performClick();
		WhiteListSetActivity users = users(next(menu, WhiteListSetActivity.class));
		// Slot 0 becomes boss while slot 1 takes the name admin. After a refresh the first user is
		// boss, and the settings button refuses with a toast and starts nothing.
		editUser(users, R.id.admin_layout, "boss", "admin", "admin");
		editUser(users, R.id.user1_layout, "admin", "admin", "admin");
		save(users);
		waitFor(() -> SimulatedDoorbell.get(BELL).getUser(0).startsWith("boss/"));
		main.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> device(BELL).Online && "boss".equals(device(BELL).userInfos[0].name));
		row((RecyclerView) main.findViewById(R.id.list_item), 0).findViewById(R.id.dell_set).performClick();
		assertEquals(main.getString(R.string.tips_need_administrator_rights), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Opens the dialog for one user slot, fills name, password and confirmation, and confirms; any
	 * refusal shows only as a toast.
	 */
	private static void editUser(Activity users, int slot, String name, String password, String confirm) {
		users.findViewById(slot).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.user_name)).setText(name);
		((EditText) dialog.findViewById(R.id.new_pwd)).setText(password);
		((EditText) dialog.findViewById(R.id.confirm_pwd)).setText(confirm);
		dialog.findViewById(R.id.confirm).performClick();
	}

	@Test
	public void theWhiteListRefusesClashesAndKeepsPriorities() {
		store("Front", BELL);
		main = startMain();
		row((RecyclerView) main.findViewById(R.id.list_item), 0).findViewById(R.id.safe_set).performClick();
		WhiteListSetActivity users = users(next(main, WhiteListSetActivity.class));
		assertEquals("admin", ((TextView) users.findViewById(R.id.admin)).getText().toString());
		// A name already in use is refused, then a mismatched confirmation; the third try is
		// accepted.
		editUser(users, R.id.user1_layout, "admin", "1234", "1234");
		assertEquals(users.getString(R.string.name_used), ShadowToast.getTextOfLatestToast());
		editUser(users, R.id.user1_layout, "guest", "1234", "4321");
		assertEquals(users.getString(R.string.new_pwd_diffrent), ShadowToast.getTextOfLatestToast());
		editUser(users, R.id.user1_layout, "guest", "1234", "1234");
		save(users);
		SimulatedDoorbell bell = SimulatedDoorbell.get(BELL);
		// Each user reads as name/password/flag: the new user gets 0 while the administrator keeps
		// 1.
		waitFor(() -> bell.getUser(1).equals("guest/1234/0"));
		assertEquals("admin/admin/1", bell.getUser(0));
		// Reopening from the row's safe_set button must show guest in slot 1.
		row((RecyclerView) main.findViewById(R.id.list_item), 0).findViewById(R.id.safe_set).performClick();
		users = users(next(main, WhiteListSetActivity.class));
		assertEquals("guest", ((TextView) users.findViewById(R.id.user1)).getText().toString());
	}

	@Test
	public void systemSettingsAreSavedAndAFactoryResetRestoresThem() {
		SystemSetActivity system = open(R.id.set_system, SystemSetActivity.class, R.id.restart_bell);
		assertTrue(checked(system, R.id.voice_prompt_open));
		// Defaults are voice prompt on and a monitor length of 30.
		assertEquals(30, ((Spinner) system.findViewById(R.id.monitor_length_spinner)).getSelectedItem());
		system.findViewById(R.id.voice_prompt_close).performClick();
		system.findViewById(R.id.cfg_mode_open).performClick();
		((Spinner) system.findViewById(R.id.monitor_length_spinner)).setSelection(35);
		// Spinner selection callbacks are posted, so a pass through waitFor comes before saving;
		// index 35 must read back as 45.
		waitFor(() -> true);
		save(system);

		system = open(R.id.set_system, SystemSetActivity.class, R.id.restart_bell);
		assertTrue(checked(system, R.id.voice_prompt_close));
		assertTrue(checked(system, R.id.cfg_mode_open));
		assertEquals(45, ((Spinner) system.findViewById(R.id.monitor_length_spinner)).getSelectedItem());

		system.findViewById(R.id.factory_reset).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming a factory reset closes the screen and leaves the doorbell offline with the
		// disconnected status.
		waitFor(() -> !device(BELL).Online);
		assertTrue(system.isFinishing());
		assertEquals(main.getString(R.string.connstus_disconnect), main.getString(device(BELL).Status));

		// The row is tapped on every poll until the doorbell is online again, after which the
		// default values must be back.
		waitFor(() -> {
			row((RecyclerView) main.findViewById(R.id.list_item), 0).findViewById(R.id.layout).performClick();
			return device(BELL).Online;
		});
		system = open(R.id.set_system, SystemSetActivity.class, R.id.restart_bell);
		assertTrue(checked(system, R.id.voice_prompt_open));
		assertEquals(30, ((Spinner) system.findViewById(R.id.monitor_length_spinner)).getSelectedItem());
	}

	@Test
	public void aRebootTakesTheDoorbellOffline() {
		SystemSetActivity system = open(R.id.set_system, SystemSetActivity.class, R.id.restart_bell);
		system.findViewById(R.id.restart_bell).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both the offline state and the closed screen are awaited together, and the camera's
		// session must be down as well.
		waitFor(() -> !device(BELL).Online && system.isFinishing());
		assertFalse(MainActivity.cameraList.get(0).isSessionConnected());
	}

	@Test
	public void volumesAreSaved() {
		VoiceActivity voice = open(R.id.set_voice, VoiceActivity.class, R.id.sb_input_volume);
		// Input volume starts at 50; this screen finishes only some time after save is clicked, so
		// the test waits instead of calling save().
		assertEquals("50", ((TextView) voice.findViewById(R.id.tx_input_volume)).getText().toString());
		((SeekBar) voice.findViewById(R.id.sb_input_volume)).setProgress(70);
		((SeekBar) voice.findViewById(R.id.sb_output_volume)).setProgress(20);
		shadowOf(voice).clickMenuItem(R.id.save);
		waitFor(voice::isFinishing);
		final VoiceActivity again = open(R.id.set_voice, VoiceActivity.class, R.id.sb_input_volume);
		assertEquals(70, ((SeekBar) again.findViewById(R.id.sb_input_volume)).getProgress());
		assertEquals(20, ((SeekBar) again.findViewById(R.id.sb_output_volume)).getProgress());
	}

	@Test
	public void interfaceAlarmAndPushSettingsAreSaved() {
		InterfaceSetActivity interfaces = open(R.id.set_interface, InterfaceSetActivity.class, R.id.input_relation_open);
		// Input relation starts on; turning it off and choosing output index 1 must both survive a
		// reopen.
		assertTrue(checked(interfaces, R.id.input_relation_open));
		interfaces.findViewById(R.id.input_relation_close).performClick();
		((Spinner) interfaces.findViewById(R.id.output_relation_spinner)).setSelection(1);
		waitFor(() -> true);
		save(interfaces);
		interfaces = open(R.id.set_interface, InterfaceSetActivity.class, R.id.input_relation_open);
		assertTrue(checked(interfaces, R.id.input_relation_close));
		assertEquals(1, ((Spinner) interfaces.findViewById(R.id.output_relation_spinner)).getSelectedItemPosition());

		AlarmSetActivity alarms = open(R.id.set_warm, AlarmSetActivity.class, R.id.alarm_io_open);
		// Status and IO alarms both start on, and turning both off must be kept.
		assertTrue(checked(alarms, R.id.alarm_stutas_open) && checked(alarms, R.id.alarm_io_open));
		alarms.findViewById(R.id.alarm_stutas_close).performClick();
		alarms.findViewById(R.id.alarm_io_close).performClick();
		save(alarms);
		alarms = open(R.id.set_warm, AlarmSetActivity.class, R.id.alarm_io_open);
		assertTrue(checked(alarms, R.id.alarm_stutas_close) && checked(alarms, R.id.alarm_io_close));

		PushSetActvity push = open(R.id.set_push, PushSetActvity.class, R.id.pushB);
		// Both pushes start on; unchecking B must leave A on.
		assertTrue(checked(push, R.id.pushA) && checked(push, R.id.pushB));
		((CheckBox) push.findViewById(R.id.pushB)).setChecked(false);
		save(push);
		push = open(R.id.set_push, PushSetActvity.class, R.id.pushB);
		assertTrue(checked(push, R.id.pushA));
		assertFalse(checked(push, R.id.pushB));
	}

	/**
	 * Opens the password dialog from pwd_set, fills the old, new and confirmation fields and
	 * confirms. It returns the dialog so callers can check whether it stayed open.
	 */
	private static Dialog passwordDialog(Activity lock, String old, String fresh, String confirm) {
		lock.findViewById(R.id.pwd_set).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.old_pwd)).setText(old);
		((EditText) dialog.findViewById(R.id.new_pwd)).setText(fresh);
		((EditText) dialog.findViewById(R.id.confirm_pwd)).setText(confirm);
		dialog.findViewById(R.id.confirm).performClick();
		return dialog;
	}

	@Test
	public void lockSettingsAreSavedAndTheLiveViewFollowsMonitorUnlock() {
		LockCtrSetActivity lock = open(R.id.set_lock, LockCtrSetActivity.class, R.id.pwd_set);
		// Defaults are normal and monitor unlock on, with a delay of 5. Index 9 must read back as
		// 10.
		assertTrue(checked(lock, R.id.normal_open) && checked(lock, R.id.monitor_unlock_open));
		assertEquals(5, ((Spinner) lock.findViewById(R.id.lock_ctr_daly_time)).getSelectedItem());
		lock.findViewById(R.id.normal_close).performClick();
		lock.findViewById(R.id.monitor_unlock_close).performClick();
		((Spinner) lock.findViewById(R.id.lock_ctr_daly_time)).setSelection(9);
		waitFor(() -> true);
		save(lock);
		// With monitor unlock off, the device's liveUnLockEnable drops to 0, and the live view's
		// lock button then only toasts monitor_unlock_tips.
		waitFor(() -> device(BELL).liveUnLockEnable == 0);
		lock = open(R.id.set_lock, LockCtrSetActivity.class, R.id.pwd_set);
		assertTrue(checked(lock, R.id.normal_close) && checked(lock, R.id.monitor_unlock_close));
		assertEquals(10, ((Spinner) lock.findViewById(R.id.lock_ctr_daly_time)).getSelectedItem());

		LiveActivity live = openLive(main);
		live.findViewById(R.id.lock_bt).performClick();
		assertEquals(live.getString(R.string.monitor_unlock_tips), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theLockPasswordChangeIsCheckedByTheDialogAndTheDoorbell() {
		LockCtrSetActivity lock = open(R.id.set_lock, LockCtrSetActivity.class, R.id.pwd_set);
		// A five-digit new password keeps the dialog open with input_six_pwd, and a mismatch gives
		// new_pwd_diffrent. A wrong old password passes the dialog and closes it, but the doorbell
		// refuses the save with tips_set_fail.
		assertTrue(passwordDialog(lock, "123456", "65432", "65432").isShowing());
		assertEquals(lock.getString(R.string.input_six_pwd), ShadowToast.getTextOfLatestToast());
		assertTrue(passwordDialog(lock, "123456", "654321", "654320").isShowing());
		assertEquals(lock.getString(R.string.new_pwd_diffrent), ShadowToast.getTextOfLatestToast());
		assertFalse(passwordDialog(lock, "111111", "654321", "654321").isShowing());
		save(lock);
		waitForToast(R.string.tips_set_fail);

		lock = open(R.id.set_lock, LockCtrSetActivity.class, R.id.pwd_set);
		// With the right old password 123456 the save succeeds, and the live-view keypad then
		// unlocks with the new 654321.
		passwordDialog(lock, "123456", "654321", "654321");
		save(lock);
		waitForToast(R.string.tips_set_seccuss);
		final SimulatedDoorbell bell = SimulatedDoorbell.get(BELL);
		LiveActivity live = openLive(main);
		live.findViewById(R.id.lock_bt).performClick();
		Dialog keypad = ShadowDialog.getLatestDialog();
		((EditText) keypad.findViewById(R.id.old_pwd)).setText("654321");
		keypad.findViewById(R.id.confirm).performClick();
		waitFor(() -> bell.getUnlocks() == 1);
	}

	@Test
	public void theDeviceClockTakesTheZoneAndThePhonesTimeWithoutNtp() {
		DeviceClockSetActivity clock = open(R.id.set_device_clock, DeviceClockSetActivity.class, R.id.ntp_server);
		// Defaults are GMT+0, with NTP on and pool.ntp.org as the server.
		assertEquals("GMT+0", ((Spinner) clock.findViewById(R.id.time_zone_spinner)).getSelectedItem());
		assertTrue(checked(clock, R.id.ntp_enable));
		assertEquals("pool.ntp.org", ((EditText) clock.findViewById(R.id.ntp_server)).getText().toString());
		((Spinner) clock.findViewById(R.id.time_zone_spinner)).setSelection(20);
		((CheckBox) clock.findViewById(R.id.ntp_enable)).setChecked(false);
		// Zone index 20 must read back as GMT+8. With NTP off the doorbell takes the phone's time,
		// so its shown time starts with today's date.
		save(clock);
		clock = open(R.id.set_device_clock, DeviceClockSetActivity.class, R.id.ntp_server);
		assertEquals("GMT+8", ((Spinner) clock.findViewById(R.id.time_zone_spinner)).getSelectedItem());
		assertFalse(checked(clock, R.id.ntp_enable));
		Calendar now = Calendar.getInstance();
		// Calendar months count from 0, hence the +1; Locale.US keeps the digits ASCII.
		String today = String.format(Locale.US, "%04d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		assertTrue(((TextView) clock.findViewById(R.id.device_time)).getText().toString().startsWith(today));
	}

	@Test
	public void wifiShowsTheNetworkJoinsAListedOneAndAddsOneByHand() {
		final WifiSetActivity wifi = open(R.id.set_wifi, WifiSetActivity.class, R.id.manager_wifi);
		// The current network must show as Home with WPA2 AES.
		waitFor(() -> "Home".equals(((TextView) wifi.findViewById(R.id.wifi_name)).getText().toString()));
		assertEquals("WPA2 AES", ((TextView) wifi.findViewById(R.id.wifi_safe)).getText().toString());
		// manager_wifi shows the scanned list with its header. Joining row 1, Guest, with a
		// password gives the success toast, closes the screen and moves the doorbell to Guest.
		wifi.findViewById(R.id.manager_wifi).performClick();
		RecyclerView networks = (RecyclerView) wifi.findViewById(R.id.wifi_list);
		assertEquals(View.VISIBLE, wifi.findViewById(R.id.list_head).getVisibility());
		assertEquals("Guest", ((TextView) row(networks, 1).findViewById(R.id.wifi_ssid)).getText().toString());
		row(networks, 1).performClick();
		AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) join.findViewById(R.id.edtWiFiPassword)).setText("visitor");
		join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.tips_set_seccuss);
		assertTrue(wifi.isFinishing());
		assertEquals("Guest", SimulatedDoorbell.get(BELL).getWifiSsid());

		final WifiSetActivity again = open(R.id.set_wifi, WifiSetActivity.class, R.id.add_wifi);
		waitFor(() -> "Guest".equals(((TextView) again.findViewById(R.id.wifi_name)).getText().toString()));
		again.findViewById(R.id.add_wifi).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An add with an empty form is refused with param_not_null. With SSID Attic and security
		// index 1 the password row appears, and the add then goes through with no password typed.
		waitForToast(R.string.param_not_null);
		again.findViewById(R.id.add_wifi).performClick();
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.wifi_ssid)).setText("Attic");
		((Spinner) add.findViewById(R.id.security_type)).setSelection(1);
		waitFor(() -> true);
		assertEquals(View.VISIBLE, add.findViewById(R.id.pwd_layout).getVisibility());
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Attic".equals(SimulatedDoorbell.get(BELL).getWifiSsid()));
	}

	@Test
	public void screensOfADoorbellNoLongerListedClose() {
		Intent gone = new Intent().putExtra("dev_uid", BELL).putExtra("dev_uuid", "gone");
		// There is no assertion: each screen, opened with the UUID "gone", goes through setup,
		// back and full teardown, and the test passes if none of it throws.
		for (Class<? extends Activity> screen : Arrays.asList(VoiceActivity.class, WifiSetActivity.class, LockCtrSetActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, gone).setup();
			controller.get().onBackPressed();
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void screensLeftBeforeTheyAskedTheDoorbellLetTheNextOnesLoad() {
		SetBellActivity menu = menu();
		List<Runnable> held = new ArrayList<>();
		// AsyncTask bodies are queued in held instead of run, so both screens are destroyed before
		// their work starts. reset restores the executor, the held tasks then run late, and both
		// screens must still load when opened again.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		menu.findViewById(R.id.set_lock).performClick();
		Robolectric.buildActivity(LockCtrSetActivity.class, shadowOf(menu).getNextStartedActivity()).setup().pause().stop().destroy();
		menu.findViewById(R.id.set_interface).performClick();
		Robolectric.buildActivity(InterfaceSetActivity.class, shadowOf(menu).getNextStartedActivity()).setup().pause().stop().destroy();
		ShadowPausedAsyncTask.reset();
		for (Runnable task : held) {
			task.run();
		}
		open(R.id.set_lock, LockCtrSetActivity.class, R.id.pwd_set);
		open(R.id.set_interface, InterfaceSetActivity.class, R.id.input_relation_open);
	}

	@Test
	public void theFirmwareScreenShowsWhatTheDoorbellReports() {
		final FirmwareUpgradleActivity firmware = open(R.id.firmware_upgrade, FirmwareUpgradleActivity.class, R.id.version);
		// Version, model and vendor must match what the simulated doorbell reports.
		waitFor(() -> "1.0.2.0".equals(((TextView) firmware.findViewById(R.id.version)).getText().toString()));
		assertEquals("DB-SIM-1", ((TextView) firmware.findViewById(R.id.model)).getText().toString());
		assertEquals("Simulated", ((TextView) firmware.findViewById(R.id.vendor)).getText().toString());
	}
}
