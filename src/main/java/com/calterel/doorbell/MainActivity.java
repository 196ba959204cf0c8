package com.calterel.doorbell;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.calterel.doorbell.bean.AlarmInfo;
import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.bean.PhoneRecord;
import com.calterel.doorbell.bean.WhiteListInfo;
import com.calterel.doorbell.constant.Constant;
import com.calterel.doorbell.db.DatabaseManager;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.calterel.doorbell.utils.Utils;
import com.tencent.android.tpush.XGPushConfig;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The main screen: the doorbell list, records, pictures and videos in four tabs. It keeps the
 * doorbells and their cameras in two lists of the same order and length.
 */
public class MainActivity extends AppCompatActivity {
	public static List<DeviceInfo> deviceList = new ArrayList<>();
	public static List<MyCamera> cameraList = new ArrayList<>();
	public static List<PhoneRecord> phoneRecords = new ArrayList<>();
	public static List<AlarmInfo> alarmInfos = new ArrayList<>();
	public static String currFragTag = Constant.FRAGMENT_FLAG_CAMREA_LIST;
	/** True at first, so the pictures load once. */
	public static boolean isRefreshPoto = true;
	public static int recordChoice = Constant.INCOMMING_RECORD;

	private App app;
	private RadioGroup recordChoiceGroup;
	private final int[] tabs = { R.id.tab_bell, R.id.tab_record, R.id.tab_picture, R.id.tab_video };
	private final Fragment[] fragments = { new DoorBellFragment(), new RecordFragment(), new PictureFragment(), new VideoFragment() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (App) getApplication();
		app.isFirstLaunch = false;

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.app_name));
		setSupportActionBar(toolbar);

		// A recreated main screen keeps the doorbells it already has.
		if (deviceList.isEmpty()) {
			loadDevices();
		}

		recordChoiceGroup = (RadioGroup) findViewById(R.id.record_choice);
		recordChoiceGroup.check(recordChoice == Constant.INCOMMING_RECORD ? R.id.call_log : R.id.alarm_log);
		recordChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				recordChoice = checkedId == R.id.call_log ? Constant.INCOMMING_RECORD : Constant.EVENT_RECORD;
			}
		});
		for (int i = 0; i < tabs.length; i++) {
			final int tab = i;
			findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(tab);
				}
			});
		}
		findViewById(R.id.ring_setup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(), RingSetupActivity.class);
			}
		});
		findViewById(R.id.local_setup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(), LocalSetActivity.class);
			}
		});
		showTab(0);
		// A recreated main screen has handled its extras already.
		if (savedInstanceState == null) {
			handleExtras(getIntent());
		}
	}

	/** Once the main screen is gone, the splash opens a new one. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.isFirstLaunch = true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleExtras(intent);
	}

	private void showTab(int tab) {
		String[] tags = { Constant.FRAGMENT_FLAG_CAMREA_LIST, Constant.FRAGMENT_FLAG_RECORD, Constant.FRAGMENT_FLAG_PICTUER, Constant.FRAGMENT_FLAG_VIDEO };
		getFragmentManager().beginTransaction().replace(R.id.container, fragments[tab], tags[tab]).commit();
		for (int i = 0; i < tabs.length; i++) {
			findViewById(tabs[i]).setSelected(i == tab);
		}
		recordChoiceGroup.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * "UID" comes from a tapped call notification and opens that doorbell's call screen; the
	 * extras of LAN search and manual entry (requestCode 0) add a doorbell.
	 */
	private void handleExtras(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		String callUID = extras.getString("UID");
		if (callUID != null) {
			for (DeviceInfo device : deviceList) {
				if (device.UID.equalsIgnoreCase(callUID)) {
					Intent call = new Intent(this, ICallActivity.class);
					call.putExtra("dev_uid", device.UID);
					call.putExtra("dev_uuid", device.UUID);
					startActivity(call);
					break;
				}
			}
		} else if (extras.containsKey("requestCode") && extras.getInt("requestCode") == Constant.REQUEST_CODE_CAMERA_ADD) {
			String uid = extras.getString("dev_uid");
			for (MyCamera camera : cameraList) {
				if (camera.getUID().equalsIgnoreCase(uid)) {
					return;
				}
			}
			MyCamera camera = new MyCamera(uid);
			DeviceInfo device = new DeviceInfo(camera.getUUID(), extras.getString("dev_nickname"), uid, extras.getString("view_acc"),
					extras.getString("view_pwd"), extras.getInt("camera_channel"), R.string.connstus_connecting, null);
			deviceList.add(device);
			cameraList.add(camera);
			connect(camera, device);
			sendBroadcast(new Intent(Constant.DATA_UPDATE_RECEIVER));
		}
	}

	private void loadDevices() {
		DatabaseManager manager = new DatabaseManager(this);
		SQLiteDatabase db = manager.getReadableDatabase();
		Cursor cursor = db.query("device", new String[] { "dev_nickname", "dev_uid", "view_acc", "view_pwd", "camera_channel", "snapshot" },
				null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			MyCamera camera = new MyCamera(cursor.getString(1));
			DeviceInfo device = new DeviceInfo(camera.getUUID(), cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getInt(4), R.string.connstus_connecting, DatabaseManager.getBitmapFromByteArray(cursor.getBlob(5)));
			deviceList.add(device);
			cameraList.add(camera);
			connect(camera, device);
		}
		cursor.close();
		db.close();
	}

	/**
	 * Connects as DoorBellFragment.reconnDevice does, asks for the users and the lock settings, and
	 * registers both push tokens on the doorbell (9000; deleteCam removes them with 9001).
	 */
	private void connect(MyCamera camera, DeviceInfo device) {
		camera.registerIOTCListener(app.iOTCListener);
		camera.connect(device.UID);
		camera.start(Camera.DEFAULT_AV_CHANNEL, device.View_Account, device.View_Password);
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_USERCFG, null));
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_LOCKCFG, null));
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_PUSH_ADD_TOKEN, 0, ZILINKEXTCMD.ZILINKPUSHTOKENCONFIGBUF.parseContent(Constant.MOBILETYPE,
				XGPushConfig.getToken(getApplication()), Constant.ACCESSID, Constant.ACCESSKEY, Constant.SECRETKEY, Constant.REGXINGGE, device.NickName)));
		camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_PUSH_ADD_TOKEN, 0, ZILINKEXTCMD.ZILINKPUSHTOKENCONFIGBUF.parseContent(Constant.MOBILETYPEJPUSH,
				JPushInterface.getRegistrationID(getApplicationContext()), Constant.JI_APP_KEY, Constant.JI_APP_KEY, Constant.JI_SECRET_KEY, Constant.REGXINGGE, device.NickName)));
	}

	/** The edit screen's result: the changed doorbell takes its new values and reconnects with them. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constant.REQUEST_CODE_CAMERA_EDIT && resultCode == RESULT_OK && data != null) {
			Bundle extras = data.getExtras();
			for (int i = 0; i < deviceList.size(); i++) {
				DeviceInfo device = deviceList.get(i);
				if (device.UID.equalsIgnoreCase(extras.getString("dev_uid"))) {
					device.NickName = extras.getString("dev_nickname");
					device.View_Account = extras.getString("view_acc");
					device.View_Password = extras.getString("view_pwd");
					cameraList.get(i).disconnect();
					connect(cameraList.get(i), device);
				}
			}
		}
	}

	public void startActivity(Intent intent, Class<?> cls) {
		intent.setClass(this, cls);
		startActivity(intent);
	}

	public void startActivityForResult(Intent intent, Class<?> cls, int requestCode) {
		intent.setClass(this, cls);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Turns the doorbells' messages into the state of deviceList and the record lists, on the main
	 * thread. Messages with no known doorbell are ignored.
	 */
	public static class MyHandler extends Handler {
		private final Context context;

		public MyHandler(Context context) {
			super(Looper.getMainLooper());
			this.context = context.getApplicationContext();
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Constant.STS_SNAPSHOT_SCANED || msg.what == Constant.STS_CHANGE_SNAPSHOT) {
				isRefreshPoto = true;
				context.sendBroadcast(new Intent(Constant.DATA_UPDATE_RECEIVER));
				return;
			}
			Bundle bundle = msg.getData();
			String requestDevice = bundle.getString("requestDevice");
			byte[] data = bundle.getByteArray("data");
			int i = 0;
			while (i < deviceList.size() && !deviceList.get(i).UUID.equalsIgnoreCase(requestDevice)) {
				i++;
			}
			if (i == deviceList.size()) {
				return;
			}
			DeviceInfo device = deviceList.get(i);
			MyCamera camera = cameraList.get(i);
			switch (msg.what) {
				case Camera.CONNECTION_STATE_CONNECTING:
					setStatus(device, false, R.string.connstus_connecting);
					break;
				case Camera.CONNECTION_STATE_CONNECTED:
					// The session is up; the doorbell is online once its channel accepts the login.
					if (bundle.containsKey("avChannel")) {
						setStatus(device, true, R.string.connstus_connected);
					}
					break;
				case Camera.CONNECTION_STATE_WRONG_PASSWORD:
					setStatus(device, false, R.string.connstus_wrong_password);
					break;
				case Camera.CONNECTION_STATE_DISCONNECTED:
				case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
					setStatus(device, false, R.string.connstus_disconnect);
					break;
				case ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP:
					if (data != null) {
						getReply(device, camera, data);
					}
					break;
				case ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP:
					// A saved lock setting is read back, so the live view's lock button follows it.
					if (data != null && Packet.byteArrayToInt_Little(data, 0) == ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS && Packet.byteArrayToInt_Little(data, 4) == 0
							&& Packet.byteArrayToInt_Little(data, 8) == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_LOCKCFG) {
						camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_LOCKCFG, null));
					}
					break;
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_EVENT_REPORT:
					if (data != null && Packet.byteArrayToInt_Little(data, 16) == ZILINKEXTCMD.AVIOCTRL_EVENT_DOORBELL_START) {
						// The report carries the second the ringing began.
						long rungSince = Packet.byteArrayToInt_Little(data, 12) & 0xffffffffL;
						Intent intent = new Intent(context, ICallActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("dev_uid", device.UID);
						intent.putExtra("dev_uuid", device.UUID);
						intent.putExtra("done_time", Math.max(0, System.currentTimeMillis() / 1000 - rungSince));
						context.startActivity(intent);
					}
					break;
			}
		}

		private void setStatus(DeviceInfo device, boolean online, int status) {
			device.Online = online;
			device.Status = status;
			context.sendBroadcast(new Intent(Constant.DATA_UPDATE_RECEIVER));
		}

		/** Replies to 9002: the users, the lock settings, and the call and alarm logs page by page. */
		private void getReply(DeviceInfo device, MyCamera camera, byte[] data) {
			int sub = Packet.byteArrayToInt_Little(data, 8);
			if (Packet.byteArrayToInt_Little(data, 0) != ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS) {
				return;
			}
			if (sub == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_USERCFG) {
				for (int i = 0; i < 3; i++) {
					int record = 24 + i * 204;
					WhiteListInfo user = new WhiteListInfo();
					user.dwPriority = Packet.byteArrayToInt_Little(data, record + 8);
					user.name = Utils.getString(Arrays.copyOfRange(data, record + 12, record + 44));
					user.pwd = Utils.getString(Arrays.copyOfRange(data, record + 44, record + 76));
					device.userInfos[i] = user;
				}
				device.isGetUserListInfo = true;
			} else if (sub == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_LOCKCFG) {
				device.liveUnLockEnable = Packet.byteArrayToInt_Little(data, 32);
			} else if (sub == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_CALLLOG || sub == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_ALARMLOG) {
				// Page count at 24, page at 25, entry count at 26, entries from 36.
				int pages = data[24], page = data[25], count = data[26];
				for (int n = 0; n < count; n++) {
					if (sub == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_CALLLOG) {
						int entry = 36 + n * 44;
						PhoneRecord record = new PhoneRecord();
						record.usename = Utils.getString(Arrays.copyOfRange(data, entry, entry + 32));
						record.date = date(data, entry + 32);
						record.stutas = data[entry + 39];
						phoneRecords.add(record);
					} else {
						int entry = 36 + n * 10;
						AlarmInfo alarm = new AlarmInfo();
						alarm.date = date(data, entry);
						alarm.eventType = data[entry + 7];
						alarmInfos.add(alarm);
					}
				}
				if (page < pages) {
					camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, sub, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent((byte) (page + 1))));
				} else {
					context.sendBroadcast(new Intent(Constant.DATA_UPDATE_RECEIVER));
				}
			}
		}

		/** Year as a short, then month, day, hour, minute and second bytes. */
		private static String date(byte[] data, int at) {
			return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", Packet.byteArrayToShort_Little(data, at), data[at + 2], data[at + 3],
					data[at + 4], data[at + 5], data[at + 6]);
		}
	}
}
