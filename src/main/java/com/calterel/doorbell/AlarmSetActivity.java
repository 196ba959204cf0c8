/*
 * Reads and writes a device's two alarm switches, motion alarm and I/O alarm. onCreate finds the
 * matching camera and device in MainActivity's lists, registers this activity as the camera's IOTC
 * listener, and sends a get request for the alarm config from an AsyncTask. receiveIOCtrlData
 * passes replies from that camera to the handler on the main thread. The handler decodes
 * little-endian fields, checks the radio buttons and enables them. The radio groups keep
 * motionAlarmSta and ioAlarmSta current, and choosing any options item sends both values in a set
 * request, but only once a read reply has come, then closes the screen. Leaving by the navigation
 * button, back or destroy unregisters the listener and clears handler so late replies are dropped.
 */
package com.calterel.doorbell;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

/**
 * This screen only handles I/O-control replies; the frame, session and channel callbacks below are
 * empty.
 */
public class AlarmSetActivity extends AppCompatActivity implements IRegisterIOTCListener {

	private App app;

	private DeviceInfo mDevice;

	private MyCamera mCamera;

	private Toolbar toolbar;

	private RadioGroup motionAlarm;

	private RadioButton motionAlarmOpen;

	private RadioButton motionAlarmClose;

	private RadioGroup ioAlarm;

	private RadioButton ioAlarmOpen;

	private RadioButton ioAlarmClose;

	/**
	 * -1 means not yet read. A read reply stores the device values, and the radio groups overwrite
	 * them with 0 or 1.
	 */
	private volatile int motionAlarmSta = -1;

	private volatile int ioAlarmSta = -1;

	/**
	 * Set only when a matching read reply arrives, so the set request is never sent before the
	 * values have been read from the device.
	 */
	private volatile boolean isGetParams;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread building the activity, the main
	 * thread, so handleMessage may update views directly.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            switch (msg.what) {
            case ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP:
            	if (data != null) {
					// Reply header as little-endian ints: command at offset 0, result at 4,
					// sub-command at 8. Only a set reply for the alarm config with result 0 shows
					// success; every other set reply, including other sub-commands, shows failure.
					int result = Packet.byteArrayToInt_Little(data, 4);
					int setCmd = Packet.byteArrayToInt_Little(data, 0);
					int setSubCmd = Packet.byteArrayToInt_Little(data, 8);

					if (setCmd == ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS && setSubCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_ALARMCFG && result == 0) {
						Toast.makeText(AlarmSetActivity.this, getResources().getString(R.string.tips_set_seccuss),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(AlarmSetActivity.this, getResources().getString(R.string.tips_set_fail),
								Toast.LENGTH_SHORT).show();
					}
				}
                break;

            case ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP:
				if (data != null) {
					// Motion state is read from offset 24 and I/O state from 28; for example bytes
					// 24 to 27 of 01 00 00 00 give 1 and check motionAlarmOpen.
					int cmd = Packet.byteArrayToInt_Little(data, 0);
					int subCmd = Packet.byteArrayToInt_Little(data, 8);
					if (cmd == ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_ALARMCFG) {
						motionAlarmSta = Packet.byteArrayToInt_Little(data, 24);
						// A value other than 0 or 1 checks nothing but stays stored and is sent
						// back unchanged unless the user picks a button. Calling check fires the
						// listener below, which stores the same 0 or 1 again.
						if (motionAlarmSta == 1) {
							motionAlarm.check(motionAlarmOpen.getId());
						} else if (motionAlarmSta == 0) {
							motionAlarm.check(motionAlarmClose.getId());
						}
						ioAlarmSta = Packet.byteArrayToInt_Little(data, 28);
						if (ioAlarmSta == 1) {
							ioAlarm.check(ioAlarmOpen.getId());
						} else if (ioAlarmSta == 0) {
							ioAlarm.check(ioAlarmClose.getId());
						}
						// The controls stay disabled from onCreate until this point, so no choice
						// can be made before the device values are known.
						motionAlarm.setEnabled(true);
						motionAlarmOpen.setEnabled(true);
						motionAlarmClose.setEnabled(true);
						ioAlarm.setEnabled(true);
						ioAlarmOpen.setEnabled(true);
						ioAlarmClose.setEnabled(true);
						isGetParams = true;
					}
				}
				break;
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.alarm_set);

		Bundle bundle = this.getIntent().getExtras();

		// First match on both UUID and UID, ignoring case, wins; with no camera no request is
		// sent, the controls stay disabled and saving never happens.
		String devUUID = bundle.getString("dev_uuid");
		String devUID = bundle.getString("dev_uid");
		for (DeviceInfo deviceInfo : MainActivity.deviceList) {
			if (devUUID.equalsIgnoreCase(deviceInfo.UUID)&&devUID.equalsIgnoreCase(deviceInfo.UID)) {
				mDevice = deviceInfo;
				break;
			}
		}
		for(MyCamera cami : MainActivity.cameraList){
			if(devUUID.equalsIgnoreCase(cami.getUUID())&&devUID.equalsIgnoreCase(cami.getUID())){
				mCamera = cami;
				break;
			}
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(this.getResources().getString(R.string.alarm_set));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		motionAlarm = (RadioGroup) findViewById(R.id.alarm_stutas_radio);
		motionAlarmClose = (RadioButton) findViewById(R.id.alarm_stutas_close);
		motionAlarmOpen = (RadioButton) findViewById(R.id.alarm_stutas_open);
		ioAlarm = (RadioGroup) findViewById(R.id.alarm_io_radio);
		ioAlarmClose = (RadioButton) findViewById(R.id.alarm_io_close);
		ioAlarmOpen = (RadioButton) findViewById(R.id.alarm_io_open);

		motionAlarm.setEnabled(false);
		motionAlarmClose.setEnabled(false);
		motionAlarmOpen.setEnabled(false);
		ioAlarm.setEnabled(false);
		ioAlarmClose.setEnabled(false);
		ioAlarmOpen.setEnabled(false);
		
		// Registered before the request is sent so its reply cannot arrive before a listener
		// exists.
		if (mCamera != null) mCamera.registerIOTCListener(AlarmSetActivity.this);
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] objects) {
				if (mCamera != null) {
					// The get request carries a single zero byte as its payload.
					byte[] buf = new byte[1];
					buf[0] = 0;
					mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ,
							ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_ALARMCFG, buf));
				}
				return null;
			}
		}.execute();
		
	

		// Each group writes back its choice.
		motionAlarm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids other than the two buttons leave the stored value unchanged.
				if (motionAlarmOpen.getId() == checkedId) {
					motionAlarmSta = 1;
				} else if (motionAlarmClose.getId() == checkedId) {
					motionAlarmSta = 0;
				}
			}
		});
		ioAlarm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (ioAlarmOpen.getId() == checkedId) {
					ioAlarmSta = 1;
				} else if (ioAlarmClose.getId() == checkedId) {
					ioAlarmSta = 0;
				}
			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unregistering and dropping the handler before finishing means replies still in
				// flight are ignored.
				if (mCamera != null) mCamera.unregisterIOTCListener(AlarmSetActivity.this);
				AlarmSetActivity.this.handler = null;
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Any options item lands here. The task reads the two volatile fields when it runs, and
		// finish is called whether or not anything was sent. The set reply's toast can only show
		// if that reply is forwarded before onDestroy clears handler.
		if (isGetParams) {
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] objects) {
					mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT
							.parseContent(ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_ALARMCFG, ZILINKEXTCMD.ZILINKDBELLDATAALARMCFG.parseContent(motionAlarmSta, ioAlarmSta)));
					return null;
				}
			}.execute();
		}

		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		// With handler null, receiveIOCtrlData stops forwarding, so no message reaches a destroyed
		// screen.
		handler = null;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// In landscape the navigation listener is replaced with one doing the same cleanup and
		// finish; the portrait branch does nothing.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCamera != null) mCamera.unregisterIOTCListener(AlarmSetActivity.this);
					AlarmSetActivity.this.handler = null;
					finish();
				}
			});
		} else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed has finished the activity; the cleanup is the same as for
		// the navigation button.
		if (mCamera != null) mCamera.unregisterIOTCListener(this);
		this.handler = null;
	}

	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// Only replies from this activity's camera are forwarded. The payload is copied into a
		// Bundle, and the message type becomes msg.what for the switch above.
		// Read once: leaving the screen clears the field on the main thread.
		Handler handler = this.handler;
		if (mCamera == camera && handler != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
