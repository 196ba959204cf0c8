/*
 * End-to-end Robolectric checks of adding a doorbell by LAN search and by hand, refusing
 * duplicates and empty UIDs, editing, and deleting. Each test drives the real screens through
 * clicks and menu items. It moves on to the next screen through the intent the last one started.
 * It then checks both the static lists on MainActivity and the database rows. Waiting goes through
 * waitFor, because the simulated doorbells answer from another thread.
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
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.calterel.doorbell.db.DatabaseManager;
import com.calterel.doorbell.utils.Utils;
import com.tutk.IOTC.SimulatedDoorbell;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class AddEditDeleteTest extends AppHost {

	/**
	 * The add button must open AddDeviceWayActivity; next fails the test otherwise.
	 */
	private AddDeviceWayActivity addButton(MainActivity main) {
		main.findViewById(R.id.add_btn).performClick();
		return next(main, AddDeviceWayActivity.class);
	}

	@Test
	public void aDoorbellFoundOnTheLanIsAddedAndConnects() {
		MainActivity main = startMain();
		AddDeviceWayActivity way = addButton(main);
		way.findViewById(R.id.lan_search).performClick();
		LanOnlineBellActivity lan = next(way, LanOnlineBellActivity.class);
		final RecyclerView found = (RecyclerView) lan.findViewById(R.id.lan_list);
		// Both simulated doorbells answer the search, so the list settles at two rows. The first
		// row is BELL on the loopback address.
		waitFor(() -> found.getAdapter().getItemCount() == 2);
		assertEquals(BELL, text(row(found, 0), R.id.wifi_SSID));
		assertEquals("127.0.0.1", text(row(found, 0), R.id.wifi_ip));

		row(found, 0).performClick();
		// The intent the LAN screen starts is handed to the existing main screen as a new intent,
		// and that is how the added doorbell reaches it.
		main.onNewIntent(shadowOf(lan).getNextStartedActivity());
		waitFor(() -> device(BELL).Online);
		// There must be exactly one row for the UID, and the list row shows "DoorBell" as its
		// name, since no nickname was typed.
		assertEquals(1, rows("device", "dev_uid = ?", BELL));
		assertEquals("DoorBell", text(row((RecyclerView) main.findViewById(R.id.list_item), 0), R.id.devname));
	}

	@Test
	public void theLanSearchRefusesADoorbellAlreadyInTheList() {
		// BELL is stored before the main screen starts, so it is already in the list the LAN
		// screen checks against.
		store("Front", BELL);
		MainActivity main = startMain();
		// The LAN screen is built directly, without going through the add-button path.
		LanOnlineBellActivity lan = buildLan();
		final RecyclerView found = (RecyclerView) lan.findViewById(R.id.lan_list);
		waitFor(() -> found.getAdapter().getItemCount() == 2);
		row(found, 0).performClick();
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.tips_add_camera_duplicated), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		// The refusal starts no screen and adds neither a row nor a list entry.
		assertNull(shadowOf(lan).getNextStartedActivity());
		assertEquals(1, rows("device", "dev_uid = ?", BELL));
		assertEquals(1, MainActivity.deviceList.size());
	}

	private LanOnlineBellActivity buildLan() {
		return org.robolectric.Robolectric.buildActivity(LanOnlineBellActivity.class).setup().get();
	}

	@Test
	public void aDoorbellEnteredByHandIsAddedAndConnects() {
		MainActivity main = startMain();
		AddDeviceWayActivity way = addButton(main);
		way.findViewById(R.id.manual_add).performClick();
		AddBellActivity add = next(way, AddBellActivity.class);
		((EditText) add.findViewById(R.id.uid_edit)).setText(OTHER);
		((EditText) add.findViewById(R.id.name_edit)).setText("Back door");
		((EditText) add.findViewById(R.id.pwd_edit)).setText("admin");
		shadowOf(add).clickMenuItem(R.id.save);
		// As on the LAN path, the intent AddBellActivity starts is fed to the main screen, which
		// then connects to the new doorbell.
		main.onNewIntent(shadowOf(add).getNextStartedActivity());
		waitFor(() -> device(OTHER).Online);
		// The typed name, not a default, becomes the nickname.
		assertEquals("Back door", device(OTHER).NickName);
		assertEquals(1, rows("device", "dev_uid = ?", OTHER));
	}

	@Test
	public void aDoorbellAlreadyInTheListIsRefusedWhenEnteredByHand() {
		store("Front", BELL);
		startMain();
		AddBellActivity add = org.robolectric.Robolectric.buildActivity(AddBellActivity.class).setup().get();
		((EditText) add.findViewById(R.id.uid_edit)).setText(BELL.toLowerCase());
		shadowOf(add).clickMenuItem(R.id.save);
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.tips_add_camera_duplicated), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		// The screen stays open, and the table still holds only the stored row.
		assertFalse(add.isFinishing());
		assertEquals(1, rows("device", null));
	}

	@Test
	public void anEmptyUidIsRefused() {
		// No main screen is started and the UID field stays empty; only the name is typed.
		AddBellActivity add = org.robolectric.Robolectric.buildActivity(AddBellActivity.class).setup().get();
		((EditText) add.findViewById(R.id.name_edit)).setText("Nobody");
		shadowOf(add).clickMenuItem(R.id.save);
		// This refusal comes as a toast, not as the dialog used for duplicates.
		assertEquals(context.getString(R.string.param_not_null), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(0, rows("device", null));
	}

	@Test
	public void anEditedDoorbellIsSavedAndReconnectsWithItsNewPassword() {
		store("Front", BELL);
		MainActivity main = startMain();
		// In edit mode, tapping a row's layout opens AddBellActivity for a result with request
		// code 2, where openLive uses the same tap to open the live view.
		shadowOf(main).clickMenuItem(R.id.edit);
		row((RecyclerView) main.findViewById(R.id.list_item), 0).findViewById(R.id.layout).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(2, request.requestCode);
		// The edit screen is built from the very intent main sent, so it shows the stored
		// nickname.
		AddBellActivity edit = org.robolectric.Robolectric.buildActivity(AddBellActivity.class, request.intent).setup().get();
		assertEquals("Front", ((EditText) edit.findViewById(R.id.name_edit)).getText().toString());
		((EditText) edit.findViewById(R.id.name_edit)).setText("Porch");
		((EditText) edit.findViewById(R.id.pwd_edit)).setText("secret");
		shadowOf(edit).clickMenuItem(R.id.save);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Passing the result to main by hand plays the part of the system returning from the edit
		// screen.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

		assertEquals("Porch", device(BELL).NickName);
		// The doorbell was stored with password admin. After the edit, main reconnects with
		// "secret", and the test expects that password to be refused.
		waitFor(() -> device(BELL).Status == R.string.connstus_wrong_password);
		// The database row must hold the new nickname and view password too, not only the
		// in-memory entry.
		android.database.Cursor cursor = new DatabaseManager(context).getReadableDatabase().query("device", new String[] { "dev_nickname", "view_pwd" }, null, null, null, null, null);
		cursor.moveToFirst();
		assertEquals("Porch", cursor.getString(0));
		assertEquals("secret", cursor.getString(1));
		cursor.close();
	}

	@Test
	public void deletingADoorbellRemovesItsTokensSessionRowsAndSnapshots() {
		store("Front", BELL);
		MainActivity main = startMain();
		final SimulatedDoorbell doorbell = SimulatedDoorbell.get(BELL);
		// The test waits until the simulated doorbell holds two push tokens, so the deletion has
		// tokens to remove.
		waitFor(() -> doorbell.getPushTokens().size() == 2);
		// The camera is kept before deletion because deletion empties cameraList, and this
		// object's session is checked afterwards.
		MyCamera camera = MainActivity.cameraList.get(0);
		File folder = new File(Environment.getExternalStorageDirectory(), "DoorBellSnapshot/" + BELL);
		folder.mkdirs();
		File snapshot = new File(folder, Utils.getFileNameWithTime());
		// saveImage files the snapshot under BELL because the folder is named after it.
		assertTrue(Utils.saveImage(context, snapshot.getPath(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertEquals(1, rows("snapshot", "dev_uid = ?", BELL));

		shadowOf(main).clickMenuItem(R.id.edit);
		RecyclerView list = (RecyclerView) main.findViewById(R.id.list_item);
		row(list, 0).findViewById(R.id.dell_set).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling the confirmation must leave the doorbell in place.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, MainActivity.deviceList.size());

		row(list, 0).findViewById(R.id.dell_set).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removal finishes asynchronously, so the test waits for the row, the session and the
		// camera list together.
		waitFor(() -> rows("device", "dev_uid = ?", BELL) == 0 && !camera.isSessionConnected() && MainActivity.cameraList.isEmpty());
		assertTrue(MainActivity.deviceList.isEmpty() && MainActivity.cameraList.isEmpty());
		// Deleting must also clear the doorbell's push tokens, the snapshot rows and the snapshot
		// file itself.
		assertTrue(doorbell.getPushTokens().isEmpty());
		assertEquals(0, rows("snapshot", "dev_uid = ?", BELL));
		assertFalse(snapshot.exists());
		// Edit mode is left, so the add button works again.
		addButton(main);
	}
}
