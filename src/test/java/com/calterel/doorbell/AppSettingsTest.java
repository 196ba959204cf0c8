/*
 * Checks that clearing the checkbox on the local setup screen, reached from the main screen, hides
 * the stream label in a live view opened after that screen has finished.
 */
package com.calterel.doorbell;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;

public class AppSettingsTest extends AppHost {

	@Test
	public void theLocalSettingHidesTheStreamLabelInTheLiveView() {
		store("Front", BELL);
		MainActivity main = startMain();
		main.findViewById(R.id.local_setup).performClick();
		LocalSetActivity local = next(main, LocalSetActivity.class);
		((CheckBox) local.findViewById(R.id.local_set)).setChecked(false);
		// No save action is clicked, so the test expects the change to be kept once the checkbox
		// flips and the screen finishes.
		local.finish();
		assertEquals(View.GONE, openLive(main).findViewById(R.id.data_rate_text).getVisibility());
	}
}
