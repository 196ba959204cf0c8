/*
 * Settings hub for one device, named by the "dev_uuid" and "dev_uid" extras this screen was
 * started with. Each settings row is wired to onClick, which opens the matching screen and passes
 * the same two extras on, mostly through the private startActivity(Class) helper. The system and
 * Wi-Fi screens are started for a result instead, and a RESULT_OK coming back closes this screen
 * as well. The lifecycle overrides only log.
 */
package com.calterel.doorbell;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calterel.doorbell.utils.MyLog;

public class SetBellActivity extends AppCompatActivity implements View.OnClickListener {
	private final String TAG = "AddBellActivity";
	/**
	 * Request code shared by the system and Wi-Fi screens; onActivityResult never checks it.
	 */
	private final int REBOOT_DEVICE_AND_REFACTORY = 1;
	private RelativeLayout systemSet;
	private RelativeLayout wihteListSet;
	private RelativeLayout voiceSet;
	private RelativeLayout interfaceSet;
	private RelativeLayout alarmSet;
	private RelativeLayout lockSet;
	private RelativeLayout wifiSet;
	private RelativeLayout diagnosis;
	private RelativeLayout pushSet;
	private RelativeLayout deviceColckSet;
	private RelativeLayout firmwareUpgradle;
	/**
	 * Stay null when the starting intent had no extras or lacked these keys, and are then passed
	 * on as null.
	 */
	private String devUUID, devUID;
	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_bell);
		MyLog.i(TAG, "onCreate___________________________________________");
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			devUUID = bundle.getString("dev_uuid");
			devUID = bundle.getString("dev_uid");
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.set));
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		systemSet = (RelativeLayout) findViewById(R.id.set_system);
		wihteListSet = (RelativeLayout) findViewById(R.id.set_wihte_list);
		voiceSet = (RelativeLayout) findViewById(R.id.set_voice);
		interfaceSet = (RelativeLayout) findViewById(R.id.set_interface);
		alarmSet = (RelativeLayout) findViewById(R.id.set_warm);
		lockSet = (RelativeLayout) findViewById(R.id.set_lock);
		deviceColckSet = (RelativeLayout) findViewById(R.id.set_device_clock);
		wifiSet = (RelativeLayout) findViewById(R.id.set_wifi);
		pushSet = (RelativeLayout) findViewById(R.id.set_push);
		firmwareUpgradle = (RelativeLayout) findViewById(R.id.firmware_upgrade);
		// The navigation button goes through onBackPressed until onConfigurationChanged replaces
		// the listener in landscape.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		systemSet.setOnClickListener(this);
		wihteListSet.setOnClickListener(this);
		voiceSet.setOnClickListener(this);
		interfaceSet.setOnClickListener(this);
		alarmSet.setOnClickListener(this);
		lockSet.setOnClickListener(this);
		deviceColckSet.setOnClickListener(this);
		wifiSet.setOnClickListener(this);
		pushSet.setOnClickListener(this);
		firmwareUpgradle.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape binds the navigation button to finish() directly; the portrait branch leaves
		// the current listener in place.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyLog.i(TAG, "onStart___________________________________________");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MyLog.i(TAG, "onRestart___________________________________________");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLog.i(TAG, "onResume___________________________________________");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyLog.i(TAG, "onPause___________________________________________");
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyLog.i(TAG, "onStop___________________________________________");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLog.i(TAG, "onDestroy___________________________________________");
	}

	@Override
	public void onClick(View v) {
		// Picks the target screen by the clicked view's id; ids not listed are ignored.
		switch (v.getId()) {
		case R.id.firmware_upgrade:
			startActivity(FirmwareUpgradleActivity.class);
			break;
		case R.id.set_device_clock:
			startActivity(DeviceClockSetActivity.class);
			break;
		case R.id.set_interface:
			startActivity(InterfaceSetActivity.class);
			break;
		case R.id.set_lock:
			startActivity(LockCtrSetActivity.class);
			break;
		case R.id.set_push:
			startActivity(PushSetActvity.class);
			break;
		case R.id.set_system:
			// Built inline instead of with the helper because this screen is started for a result,
			// so its RESULT_OK can close this activity.
			Intent intent = new Intent(SetBellActivity.this, SystemSetActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("dev_uuid", devUUID);
			bundle.putString("dev_uid", devUID);
			intent.putExtras(bundle);
			startActivityForResult(intent, REBOOT_DEVICE_AND_REFACTORY);
			break;
		case R.id.set_voice:
			startActivity(VoiceActivity.class);
			break;
		case R.id.set_warm:
			startActivity(AlarmSetActivity.class);
			break;
		case R.id.set_wifi:
			// Reuses the intent and bundle variables declared in the set_system case, since all
			// cases of a switch share one scope.
			intent = new Intent(this, WifiSetActivity.class);
			bundle = new Bundle();
			bundle.putString("dev_uuid", devUUID);
			bundle.putString("dev_uid", devUID);
			intent.putExtras(bundle);
			startActivityForResult(intent, REBOOT_DEVICE_AND_REFACTORY);
			break;
		case R.id.set_wihte_list:
			startActivity(WhiteListSetActivity.class);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Ignores the extras of the incoming intent: it starts MainActivity with the device ids
		// this screen already holds, then closes itself.
		Bundle extras = new Bundle();
		extras.putString("dev_uuid", devUUID);
		extras.putString("dev_uid", devUID);
		intent = new Intent();
		intent.putExtras(extras);
		intent.setClass(SetBellActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Overloads Activity.startActivity with a class argument; each call attaches the current
	 * device ids under "dev_uuid" and "dev_uid".
	 */
	private void startActivity(Class cls) {
		Intent intent = new Intent(SetBellActivity.this, cls);
		Bundle bundle = new Bundle();
		bundle.putString("dev_uuid", devUUID);
		bundle.putString("dev_uid", devUID);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code counts, so a successful result from either the system or the Wi-Fi
		// screen closes this one too.
		if (resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

}
