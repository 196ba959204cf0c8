/*
 * Stores each listed UID as a user would, runs the splash for its three seconds and feeds the
 * intent it started to a new main screen. It then waits until no device shows the connecting
 * status, prints each device's name, UID and status, and draws the window into a PNG. NATIVE
 * graphics mode makes that drawing produce real pixels.
 */
package com.calterel.doorbell;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.db.DatabaseManager;
import com.tutk.IOTC.SimulatedDoorbell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start in the host (README): the doorbells that the setting iotc.simulated puts on the
 * LAN are stored as a user would have added them, the launcher opens the main screen, and once the
 * list shows their connection the screen is saved to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		String[] uids = System.getProperty(SimulatedDoorbell.SETTING, "").split(",");
		for (int i = 0; i < uids.length; i++) {
			if (!uids[i].trim().isEmpty()) {
				// Numbering follows the position in the setting, blank entries included, so "A,,B"
				// stores Doorbell 1 and Doorbell 3.
				new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Doorbell " + (i + 1), uids[i].trim(), "", "", "admin", "admin", 3, 0);
			}
		}
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent intent = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// An empty list passes at once, because the loop finds no connecting device.
		AppHost.waitFor(() -> {
			for (DeviceInfo device : MainActivity.deviceList) {
				if (device.Status == R.string.connstus_connecting) {
					return false;
				}
			}
			return true;
		});
		// Lets pending main-looper work run before the screen is printed and drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (DeviceInfo device : MainActivity.deviceList) {
			System.out.println(device.NickName + "  " + device.UID + "  " + main.getString(device.Status));
		}
		View screen = main.getWindow().getDecorView();
		// The qualifiers give a 360×640 dp screen at xhdpi (2 px per dp), so the bitmap is about
		// 720×1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
		// Fails only after the PNG is saved, so an empty setting still leaves a screenshot.
		assertFalse(MainActivity.deviceList.isEmpty());
	}
}
