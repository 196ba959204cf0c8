package com.calterel.doorbell;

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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.calterel.doorbell.utils.Utils;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * The doorbell's clock: time zone (hours from GMT), NTP on or off and the NTP server. It is read
 * with 9002/6 and written with 9003/6; with NTP off the phone's time is sent too.
 */
public class DeviceClockSetActivity extends AppCompatActivity implements IRegisterIOTCListener {
	private MyCamera mCamera;
	private Spinner timeZone;
	private CheckBox ntpEnable;
	private EditText ntpServer;
	private TextView deviceTime;
	private final String[] zones = new String[25];
	private volatile int ntpPort;
	/** Set once the doorbell's values are shown; saving sends nothing before that. */
	private volatile boolean isGetParam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_clock_set);
		Bundle bundle = getIntent().getExtras();
		String devUUID = bundle.getString("dev_uuid");
		String devUID = bundle.getString("dev_uid");
		for (MyCamera camera : MainActivity.cameraList) {
			if (devUUID.equalsIgnoreCase(camera.getUUID()) && devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.device_clock_set));
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		timeZone = (Spinner) findViewById(R.id.time_zone_spinner);
		ntpEnable = (CheckBox) findViewById(R.id.ntp_enable);
		ntpServer = (EditText) findViewById(R.id.ntp_server);
		deviceTime = (TextView) findViewById(R.id.device_time);
		// Position i is GMT + (i - 12) hours.
		for (int i = 0; i < zones.length; i++) {
			zones[i] = String.format(Locale.US, "GMT%+d", i - 12);
		}
		timeZone.setAdapter(new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, zones));
		timeZone.setEnabled(false);
		ntpEnable.setEnabled(false);
		ntpServer.setEnabled(false);

		if (mCamera != null) {
			mCamera.registerIOTCListener(DeviceClockSetActivity.this);
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_TIMECFG, new byte[1]));
					return null;
				}
			}.execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isGetParam && mCamera != null) {
			final int zone = timeZone.getSelectedItemPosition() - 12;
			final int ntp = ntpEnable.isChecked() ? 1 : 0;
			final byte[] server = ntpServer.getText().toString().trim().getBytes();
			Calendar now = Calendar.getInstance();
			final byte[] phoneTime = ZILINKEXTCMD.ZILINKDBELLDATADTIMEINFO.parseContent(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
					now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0);
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_TIMECFG,
							ZILINKEXTCMD.ZILINKDBELLDATATIMECFG.parseContent(zone, ntp, Arrays.copyOf(server, Math.min(server.length, 64)), ntpPort, phoneTime)));
					return null;
				}
			}.execute();
		}
		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		super.onDestroy();
	}

	/** The reply's payload from 24: zone, NTP flag, server (64 bytes), port, then the doorbell's date and time. */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			if (msg.what == ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP && data != null && Packet.byteArrayToInt_Little(data, 0) == ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS && Packet.byteArrayToInt_Little(data, 8) == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_TIMECFG) {
				int zone = Packet.byteArrayToInt_Little(data, 24);
				if (zone >= -12 && zone <= 12) {
					timeZone.setSelection(zone + 12);
				}
				ntpEnable.setChecked(Packet.byteArrayToInt_Little(data, 28) == 1);
				ntpServer.setText(Utils.getString(Arrays.copyOfRange(data, 32, 96)));
				ntpPort = Packet.byteArrayToInt_Little(data, 96);
				deviceTime.setText(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", Packet.byteArrayToInt_Little(data, 100),
						Packet.byteArrayToInt_Little(data, 104), Packet.byteArrayToInt_Little(data, 108), Packet.byteArrayToInt_Little(data, 112),
						Packet.byteArrayToInt_Little(data, 116), Packet.byteArrayToInt_Little(data, 120)));
				timeZone.setEnabled(true);
				ntpEnable.setEnabled(true);
				ntpServer.setEnabled(true);
				isGetParam = true;
			}
		}
	};

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}
}
