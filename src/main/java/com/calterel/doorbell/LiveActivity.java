/*
 * Runs one live doorbell session. It finds the camera and device record whose UUID matches the
 * launching intent in MainActivity's shared lists, connects and starts the stream on a background
 * task, and binds the Monitor view to draw frames. A countdown on the application handler limits
 * the session to the device's talk or live time (30 seconds when unset) and calls quit() at zero;
 * the hang-up button also calls quit(). Buttons toggle device audio, take snapshots, record video,
 * switch between main and sub stream, and send an open-lock command, asking for a six-digit code
 * when none is stored. Camera callbacks are forwarded as messages to the shared
 * MainActivity.MyHandler.
 */
package com.calterel.doorbell;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.constant.Constant;
import com.calterel.doorbell.db.DatabaseManager;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.calterel.doorbell.utils.UnLockPwUtils;
import com.calterel.doorbell.utils.Utils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;

import java.io.File;

public class LiveActivity extends AppCompatActivity implements OnClickListener, OnLongClickListener, OnTouchListener, IRegisterIOTCListener {

	private static boolean isBrunning = false;
	private App app;
	private TextView title;
	private TextView timeTextView;
	private TextView videoing;
	private Monitor monitor = null;
	private AlertDialog dialog = null;
	private AudioManager mAudioManager;
	private View toolbar;
	private DeviceInfo mDevice;
	private MyCamera mCamera;
	private String mDevUID;
	/**
	 * UUID from the launching intent; it selects both mCamera and mDevice by case-insensitive
	 * match and is replaced in onNewIntent when another device is requested.
	 */
	private String mDevUUID;

	/**
	 * True when the session was opened as a call; it picks the talk time limit instead of the live
	 * one, allows unlocking regardless of liveUnLockEnable, and makes quit() send a hang-up
	 * command.
	 */
	private volatile boolean isTalkTime = false;
	/**
	 * Always the opposite of isSubDataRate; the sub stream is the default, restored by initData.
	 * Volatile because background tasks and frame callbacks read these flags.
	 */
	private volatile boolean isMainDataRate = false;
	private volatile boolean isSubDataRate = true;
	/**
	 * Whether device audio is playing; it starts true so onResume turns playback on, and talking
	 * pauses it until stopSpeaker resumes it.
	 */
	private volatile boolean mIsListening = true;

	private Vibrator vibrator = null;

	private EditText oldEditext;
	private EditText newEditext;
	private EditText confirmEditext;

	/**
	 * Remaining session seconds, set by setTime and decremented by timeRunnable.
	 */
	private int time = 30;
	/**
	 * Set by quit() so onPause skips its own teardown, which quit's task already performs.
	 */
	private boolean isQuit = false;
	/**
	 * Lets onResume post the countdown only on the first resume; onPause never removes it, so it
	 * keeps running while paused, and onNewIntent reposts it itself.
	 */
	private boolean isFirst = true;
	/**
	 * Shared application handler: it runs the countdown and stopSpeaker and receives every
	 * forwarded camera callback.
	 */
	private MainActivity.MyHandler handler;
	/**
	 * 0 for portrait and 1 for landscape; controlPopDataRate uses it to place the stream popup.
	 */
	private int orientation = 0;
	private ImageView lock;
	private ImageView mute;
	private RelativeLayout liveGroup;
	private ImageView video;
	private ImageView camera;
	private ImageView microphone;
	private ImageView phone;
	private ImageView dataRate;

	private ImageView timeBt;
	/**
	 * Storage root whose free space is checked before recording starts.
	 */
	private File path;
	private long blockSize;
	private long availableBlocks;
	private StatFs stat;
	private FrameLayout frameLayout;

	// Counts down the remaining live time once per second and quits at zero
	private Runnable timeRunnable = new Runnable() {

		public void run() {
			// The value is shown before the zero test, so 0 is displayed once before quitting; the
			// runnable reposts itself only while time is above zero, so one instance is in flight
			// at a time.
			timeTextView.setText(time + "");
			if (time == 0) {
				quit();
				return;
			}
			time--;
			handler.postDelayed(this,1000);
		}
	};


	/**
	 * Size of the last frame seen, so the stream label is refreshed only when the resolution
	 * changes.
	 */
	private int mCurVideoWidth = 0;
	private int mCurVideoHeight = 0;
	private LinearLayout progressView;
	private TextView localSetText;
	public volatile boolean isFirstBmp = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		isFirst =true;
		setContentView(R.layout.live_view);

		app = (App) getApplication();
		handler = app.getHandler();


		Bundle bundle = getIntent().getExtras();
		if (null != bundle)
		{
			mDevUID =  bundle.getString("dev_uid");
			mDevUUID =  bundle.getString("dev_uuid");
			isTalkTime =  bundle.getBoolean("isTalkTime");
		}

		// The first camera whose UUID matches, ignoring case, is taken; the same rule picks the
		// device record below.
		for (int i = 0; i < MainActivity.cameraList.size(); i++)
		{
			if (MainActivity.cameraList.get(i).getUUID().equalsIgnoreCase(mDevUUID))
			{
				mCamera = MainActivity.cameraList.get(i);
				break;
			}
		}

		for (int i = 0; i < MainActivity.deviceList.size(); i++)
		{
			if (MainActivity.deviceList.get(i).UUID.equalsIgnoreCase(mDevUUID))
			{
				mDevice = MainActivity.deviceList.get(i);
				break;
			}
		}


		if (mCamera != null)
		{
			mCamera.setSupportStream((byte)0);
			// Connecting and starting are blocking network calls, so they run off the UI thread.
			// The listener is registered first so session and channel results from connect reach
			// this activity. An already connected session only has its show started.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					mCamera.registerIOTCListener(LiveActivity.this);
					if (!mCamera.isSessionConnected())
					{
						mCamera.connect(mDevice.UID,mDevice.View_Password);
						mCamera.start(Camera.DEFAULT_AV_CHANNEL, mDevice.View_Account, mDevice.View_Password);
						mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
						mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
					}
					mCamera.startShow(mDevice.ChannelIndex);
					return null;
				}
			}.execute();
		}

		// initUI reads mDevice for the title, so the lookup above must come first.
		initUI();

		setTime();

		// Fetched once here; quit() clears it when the session ends.
		if (mAudioManager == null)
		{
			mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		}
	}

	/**
	 * Binds views and listeners; it runs from onCreate and again after each re-inflation in
	 * onConfigurationChanged, so every view field that handlers touch must be rebound here. The
	 * lock button takes both taps and long presses, and the microphone uses touch events for
	 * press-and-hold.
	 */
	private void initUI() {
		toolbar = findViewById(R.id.toolbar);
		title = (TextView) findViewById(R.id.title);
		dataRate = (ImageView)findViewById(R.id.data_rate_image);
		title.setText(mDevice.NickName);
		timeTextView = (TextView) findViewById(R.id.time_textview);

		videoing = (TextView) findViewById(R.id.record);
		monitor = (Monitor) findViewById(R.id.monitor);
		localSetText = (TextView)findViewById(R.id.data_rate_text);
		progressView = (LinearLayout)findViewById(R.id.progressLayout);
		monitor.setMaxZoom(3.0F);
		// Binds the view to the device's channel so decoded frames are drawn into it.
		monitor.attachCamera(mCamera, mDevice.ChannelIndex);

		liveGroup = (RelativeLayout)findViewById(R.id.live_bt_group);
		microphone = (ImageView)findViewById(R.id.microphone_bt);
		lock = (ImageView)findViewById(R.id.lock_bt);
		mute = (ImageView)findViewById(R.id.mute_bt);
		video = (ImageView)findViewById(R.id.video_bt);
		camera = (ImageView)findViewById(R.id.camera_bt);
		phone = (ImageView)findViewById(R.id.phone_bt);
		timeBt = (ImageView)findViewById(R.id.time_bt);

		vibrator=(Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
		dataRate.setOnClickListener(this);
		lock.setOnClickListener(this);
		mute.setOnClickListener(this);
		video.setOnClickListener(this);
		camera.setOnClickListener(this);
		phone.setOnClickListener(this);
		timeBt.setOnClickListener(this);
		microphone.setOnTouchListener(this);
		lock.setOnLongClickListener(this);
		path = Environment.getExternalStorageDirectory();
	}

	/**
	 * Shows a two-button popup by the toolbar for choosing the main (first button) or sub (second
	 * button) stream; it is refused with a toast while recording.
	 */
	private void controlPopDataRate() {
	    if (mCamera.isTakeVideo()) {
	        Toast.makeText(this, getString(R.string.rate_data_no_switch), Toast.LENGTH_SHORT).show();
	        return;
        }

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = 1;
		}
		else {
			orientation = 0;
		}
		int x = 0;
		int y = 0;
		// In portrait, y is the visible frame's top (status bar height) plus the toolbar height,
		// so the popup sits just under the toolbar; for example a 72 px status bar and a 168 px
		// toolbar give y = 240. x keeps it 5 dp from the edge.
		if(orientation == 0){
			Rect outRect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
			y = outRect.top + toolbar.getHeight();
			x = Utils.Dp2Px(this,5);

		}else{
			y = toolbar.getHeight();
			x = Utils.Dp2Px(this,5);
		}
		View popv_stream;
		popv_stream = getLayoutInflater().inflate(R.layout.popup_st,null);
		Button button_st_1 = (Button)popv_stream.findViewById(R.id.button_st_1);
		Button button_st_2 = (Button)popv_stream.findViewById(R.id.button_st_2);

		final PopupWindow popupWindow_st = new PopupWindow(popv_stream, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The button for the stream already in use is shaded and disabled, so only the other one
		// can be picked.
		button_st_1.setBackgroundColor(getResources().getColor(isMainDataRate ? R.color.half_translucent:R.color.button_bg_no));
		button_st_1.setEnabled(!isMainDataRate);
		button_st_1.setTextColor(getResources().getColor(R.color.color_white));
		button_st_2.setBackgroundColor(getResources().getColor(isSubDataRate ? R.color.half_translucent:R.color.button_bg_no));
		button_st_2.setEnabled(!isSubDataRate);
		button_st_2.setTextColor(getResources().getColor(R.color.color_white));

		button_st_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flags are set before the switch so receiveFrameData labels the next size change
				// with the right stream. Both buttons send the same stream-control request
				// carrying the camera index as a little-endian int; only the byte passed to
				// swtichRateData differs, 1 for main and 0 for sub.
				isMainDataRate = true;
				isSubDataRate = false;
				popupWindow_st.dismiss();
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL,AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STREAM_CTRL, Packet.intToByteArray_Little(mCamera.getCamIndex()));
				mCamera.swtichRateData((byte)1);
			}
		});
		button_st_2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isMainDataRate = false;
				isSubDataRate = true;
				popupWindow_st.dismiss();
				mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL,AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STREAM_CTRL, Packet.intToByteArray_Little(mCamera.getCamIndex()));
				mCamera.swtichRateData((byte)0);
			}
		});
		popupWindow_st.setFocusable(true);
		popupWindow_st.setOutsideTouchable(true);
		// A background drawable is set so that touches outside dismiss the popup, which
		// PopupWindow needs on older Android versions.
		popupWindow_st.setBackgroundDrawable(new ColorDrawable(0));
		if(orientation == 0){
			popupWindow_st.showAtLocation(toolbar, Gravity.TOP | Gravity.RIGHT, x, y);
		}else{
			popupWindow_st.showAtLocation(toolbar, Gravity.BOTTOM | Gravity.LEFT, x, y + popv_stream.getHeight());
		}
	}

	
	
	@Override
	protected void onResume() {
		super.onResume();
		initRateData();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (mCamera != null)
				{
					mCamera.startShow(mDevice.ChannelIndex);
					mCamera.startListening(mDevice.ChannelIndex);
					if(monitor != null){
                        monitor.attachCamera(mCamera, mDevice.ChannelIndex);
                    }
					if(mIsListening){
						mCamera.startPlayAudio();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mute.setImageResource(R.drawable.mute_btn_pressed);
							}
						});
					}
				}
				return null;
			}
		}.execute();

		System.out.println("isFirst = " +isFirst);
		if (isFirst) {
			isFirst = false;
			handler.postDelayed(timeRunnable, 1000);
		}


	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reuses this activity for a new doorbell intent: the countdown is cancelled, recording,
		// talking, audio and listening on the current camera stop, and initData restores the
		// default stream and audio flags. isTalkTime defaults to false when the extra is absent.
		handler.removeCallbacks(timeRunnable);
		String UUID =  intent.getStringExtra("dev_uuid");
		isTalkTime =  intent.getBooleanExtra("isTalkTime",false);
		if (mCamera != null)
        {
			mCamera.stopTakeVideo();
			mCamera.stopSpeaking(mDevice.ChannelIndex);
			mCamera.stopPlayAudio();
			mCamera.stopListening(mDevice.ChannelIndex);
		}
		initData();
		// A null or unchanged UUID keeps the current camera; only the timer restarts below.
		if (UUID == null)
		{
		}
		else if (UUID.equals(mDevUUID))
		{
		}
		else
		{
			// A different device: the old camera is detached, unregistered and stopped before the
			// new one is looked up, registered, attached and started.
			if (monitor != null)
			{
				monitor.deattachCamera();
			}
			if (mCamera != null)
			{
				mCamera.unregisterIOTCListener(this);
				mCamera.stopShow(mDevice.ChannelIndex);
			}
			mDevUUID = UUID;
			for (int i = 0; i < MainActivity.cameraList.size(); i++)
			{
				if (MainActivity.cameraList.get(i).getUUID().equalsIgnoreCase(mDevUUID))
				{
					mCamera = MainActivity.cameraList.get(i);
					break;
				}
			}
			for (int i = 0; i < MainActivity.deviceList.size(); i++)
			{
				if (MainActivity.deviceList.get(i).UUID.equalsIgnoreCase(mDevUUID))
				{
					mDevice = MainActivity.deviceList.get(i);
					break;
				}
			}

			if (mCamera != null)
			{
				mCamera.registerIOTCListener(this);
			}
			title.setText(mDevice.NickName);
			if(monitor != null){
				monitor.attachCamera(mCamera, mDevice.ChannelIndex);
			}
			if (mCamera != null)
			{
				mCamera.startShow(mDevice.ChannelIndex);
			}
		}
		// The new limit is taken from the new intent's talk or live time before the countdown is
		// posted again.
		setTime();
		handler.postDelayed(timeRunnable, 1000);
	}
	@Override
	protected void onPause() {
		super.onPause();

		// When leaving without quitting, the monitor is detached and audio, listening and show are
		// stopped off the UI thread; onResume restarts them.
		if (!isQuit) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if (monitor != null) {
						monitor.deattachCamera();
					}
					if (mCamera != null) {
						mCamera.stopPlayAudio();
						mCamera.stopListening(mDevice.ChannelIndex);
						mCamera.stopShow(mDevice.ChannelIndex);
					}
					return null;
				}
			}.execute();
		}

	}
	@Override
	public boolean onLongClick(View v) {
		// A long press on the lock forgets the stored code for this device. Returning false leaves
		// the press unconsumed, so the tap handler still runs on release, finds no stored code and
		// opens the keypad dialog.
		if (isTalkTime||mDevice.liveUnLockEnable == 1)
		{
			String unlockPw = UnLockPwUtils.getUnlockPw(getApplicationContext(),mDevice.UID);
			if (!TextUtils.isEmpty(unlockPw))
			{
				UnLockPwUtils.clearUnlockPw(getApplicationContext(),mDevice.UID);
			}
		}
		else if (mDevice.liveUnLockEnable == 0)
		{
			Toast.makeText(this, getResources().getString(R.string.monitor_unlock_tips), Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.data_rate_image: {
				// The stream popup is offered only while more than 2 seconds remain; at time 2 the
				// tap is ignored.
				if (time > 2) {
					controlPopDataRate();
				}
				break;
			}
			case R.id.backsapce: {
				deleteEditContent();
				break;
			}
			case R.id.one:
			case R.id.two:
			case R.id.three:
			case R.id.four:
			case R.id.five:
			case R.id.six:
			case R.id.seven:
			case R.id.eight:
			case R.id.nine:
			case R.id.zero: {
				inputEditText(((Button) view).getText().toString());
				break;
			}
			case R.id.reset: {
				resetEditContent();
				break;
			}
			case R.id.cancel: {
				dialog.dismiss();
				dialog.cancel();
				break;
			}
			case R.id.confirm: {
						String unlockPwd =  oldEditext.getText().toString();
						// The code must be exactly six characters; the dialog stays open on a
						// wrong length. The keypad never enters more than six.
						if (unlockPwd.length() != 6)
						{
							Toast.makeText(this, getResources().getString(R.string.unlock_pwd_wrong), Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The code is stored or cleared according to the save checkbox, then
							// sent as the open-lock extension command with the code's bytes as
							// payload.
							if (mDevice.isSaveUnlockPw)
							{
								UnLockPwUtils.saveUnlockPw(getApplicationContext(),unlockPwd,mDevice.UID);
							}
							else
							{
								UnLockPwUtils.clearUnlockPw(getApplicationContext(),mDevice.UID);
							}
							mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_CMD_OPENLOCK, 0, ZILINKEXTCMD.ZILINKDBELLCTRLOPENLOCK.parseContent(unlockPwd.getBytes())));
							dialog.dismiss();
						}
				break;
			}
			case R.id.mute_bt:{
				vibrator.vibrate(50);
				// The pressed icon means device audio is playing.
				if (mIsListening)
				{
					mCamera.stopPlayAudio();
					mute.setImageResource(R.drawable.mute_btn);
					mIsListening = false;
				}
				else
				{
					mCamera.startPlayAudio();
					mute.setImageResource(R.drawable.mute_btn_pressed);
					mIsListening = true;
				}
				break;
			}
			case R.id.lock_bt:{
				vibrator.vibrate(50);
				// Unlocking is allowed during a call or when liveUnLockEnable is 1: a stored code
				// is sent at once, otherwise the keypad dialog asks for one. A value of 0 shows a
				// tip, and any other value does nothing.
				if (isTalkTime||mDevice.liveUnLockEnable == 1)
				{
					/**
					 * 免密解锁，不用过多验证
					 * */
					String unlockPw = UnLockPwUtils.getUnlockPw(getApplicationContext(),mDevice.UID);
					if (!TextUtils.isEmpty(unlockPw))
					{
						mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_CMD_OPENLOCK, 0, ZILINKEXTCMD.ZILINKDBELLCTRLOPENLOCK.parseContent(unlockPw.getBytes())));
					}
					else
					{
						unlock();
					}
				}
				else if (mDevice.liveUnLockEnable == 0)
				{
					Toast.makeText(this, getResources().getString(R.string.monitor_unlock_tips), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Restores the full time limit; the running countdown continues from the new value and
			// no second runnable is posted.
			case R.id.time_bt:{
				vibrator.vibrate(50);
				setTime();
				break;
			}
			case R.id.video_bt:{
				vibrator.vibrate(50);
				// Stays disabled until the start or stop task re-enables it in onPostExecute, so a
				// second tap cannot overlap a running switch; a refused start re-enables it at once.
				video.setEnabled(false);
				// Without a usable SD card the button is simply re-enabled.
				if (!Utils.isSDCardValid()){
					video.setEnabled(true);
				}
				else {

					// Recording stops in onPreExecute on the UI thread; the background half only
					// waits 500 ms before the icon and label are reset.
					if (mCamera.isTakeVideo()) {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected void onPreExecute() {
								mCamera.stopTakeVideo();
								super.onPreExecute();
							}

							@Override
							protected Void doInBackground(Void... params) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void aVoid) {
								video.setImageResource(R.drawable.video_btn);
								videoing.setVisibility(View.GONE);
								video.setEnabled(true);
								super.onPostExecute(aVoid);
							}
						}.execute();
					} else {
						// Free space in MB is availableBlocks * blockSize / 1048576 computed in
						// longs; for example 12,000 free blocks of 4096 bytes give 49,152,000
						// bytes, which is 46 MB after integer division, under the 50 MB minimum,
						// so recording is refused.
						stat = new StatFs(path.getPath());
						blockSize = stat.getBlockSize();//获取SD卡分块的大小
						availableBlocks = stat.getAvailableBlocks();//SD卡可用分块
						if (availableBlocks * blockSize / (1024 * 1024) < 50) {
							Toast.makeText(this, getResources().getString(R.string.sd_card_size_show), Toast.LENGTH_SHORT).show();
							video.setEnabled(true);
						} else {
							// The recording label appears at once; the icon changes after the 500
							// ms wait.
							videoing.setVisibility(View.VISIBLE);
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected void onPreExecute() {
									mCamera.startTakeVideo();
									super.onPreExecute();
								}

								@Override
								protected Void doInBackground(Void... params) {
									try {
										Thread.sleep(500);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void aVoid) {
									video.setImageResource(R.drawable.video_btn_pressed);
									videoing.setVisibility(View.VISIBLE);
									video.setEnabled(true);
									super.onPostExecute(aVoid);
								}
							}.execute();
						}

					}
				}
			break;
			}
			case R.id.camera_bt:{
				vibrator.vibrate(50);
				snapshot();
				break;
			}
			case R.id.phone_bt:{
				vibrator.vibrate(50);
				// Disabled so a second tap cannot run quit() again.
				phone.setEnabled(false);
				quit();
				break;
			}
		}
	}

	/**
	 * Registered only while talking with a Bluetooth headset. A headset connection starts SCO and
	 * a disconnection turns it off; SCO audio is routed on only while a headset is still
	 * connected, and turned off when SCO audio drops.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action!=null && action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)){
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
				switch(state){
					case BluetoothAdapter.STATE_CONNECTED:
						mAudioManager.startBluetoothSco();
						break;

					case BluetoothAdapter.STATE_DISCONNECTED:
						if (mAudioManager.isBluetoothScoOn()) {
							mAudioManager.setBluetoothScoOn(false);
							mAudioManager.stopBluetoothSco();
						}
						break;
				}
			} else if (action != null && action.equals(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)){
				int state = intent.getIntExtra(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				switch (state){
					case android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED:
						if (Utils.isBlueToothHeadsetConnected()){
							mAudioManager.setBluetoothScoOn(true);
						}
						break;
					case android.media.AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
						if (mAudioManager.isBluetoothScoOn()) {
							mAudioManager.setBluetoothScoOn(false);
							mAudioManager.stopBluetoothSco();
						}
						break;
				}

			}
		}
	};
	/**
	 * Tracks whether bluetoothReceiver is registered, so it is registered once per talk and
	 * unregistered only when registered; set on press and cleared by stopSpeaker.
	 */
	private boolean isRegisterBroadReceiver;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:{
				if(Utils.isBlueToothHeadsetConnected() && mAudioManager.isBluetoothScoAvailableOffCall() && Utils.isBlueToothHeadsetConnected()) {
					if (mAudioManager.isBluetoothScoOn()) {
						mAudioManager.setBluetoothScoOn(false);
						mAudioManager.stopBluetoothSco();
					}
					if(!isRegisterBroadReceiver) {
						IntentFilter intentFilter = new IntentFilter();
						intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
						intentFilter.addAction(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
						registerReceiver(bluetoothReceiver, intentFilter);
						isRegisterBroadReceiver = true;
					}
				}

					if (!mAudioManager.isBluetoothScoOn()) {
						mAudioManager.startBluetoothSco();
					}
				// Cancelling the pending stopSpeaker lets a press within 1.5 seconds of the last
				// release continue the same talk without tearing it down.
				handler.removeCallbacks(stopSpeaker);
				mute.setEnabled(false);
				lock.setEnabled(false);
				video.setEnabled(false);
				camera.setEnabled(false);
				phone.setEnabled(false);
				timeBt.setEnabled(false);
				// Device playback is paused while speaking; stopSpeaker resumes it because
				// mIsListening is left false.
				if(mIsListening) {
					mCamera.stopPlayAudio();
					mIsListening = false;
				}
				vibrator.vibrate(50);
				mute.setImageResource(R.drawable.mute_btn);
					mCamera.startSpeaking(mDevice.ChannelIndex);
				microphone.setImageResource(R.drawable.microphone_btn_pressed);
				break;
			}
			case MotionEvent.ACTION_UP:{
				mute.setEnabled(true);
				lock.setEnabled(true);
				video.setEnabled(true);
				camera.setEnabled(true);
				phone.setEnabled(true);
				timeBt.setEnabled(true);
				microphone.setImageResource(R.drawable.microphone_btn);
				mute.setImageResource(R.drawable.mute_btn_pressed);
				// Speaking ends 1.5 seconds after release, through stopSpeaker.
				handler.postDelayed(stopSpeaker, 1500);
				break;
			}
		}
		// Returning true consumes the press so the release reaches this listener.
		return true;
	}

	/**
	 * Digits are accepted only while the code field has focus and holds fewer than six characters;
	 * for example "12345" plus "6" gives "123456", and the next digit is ignored.
	 */
	private void inputEditText(String string){
		if (oldEditext.hasFocus())
		{
			if (oldEditext.getText().toString().trim().length()<6)
			{
				oldEditext.append(string);
			}
		}
	}
	/**
	 * Drops the last character and puts the cursor at the end; an empty field is left alone.
	 */
	private void deleteEditContent(){
		if (oldEditext.hasFocus())
		{
			String content = oldEditext.getText().toString().trim();
			if (content.length() == 0)
			{
				return;
			}
			content = content.substring(0,content.length() - 1);
			oldEditext.setText(content);
			oldEditext.setSelection(content.length());
		}
	}
	private void resetEditContent(){
		if (oldEditext.hasFocus())
		{
			oldEditext.setText("");
		}
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Builds the keypad dialog from the shared password layout with only the code field shown. It
	 * sets the EditText fields that the keypad helpers in onClick use, so those handlers only run
	 * once this dialog exists. The save checkbox's initial state is copied to
	 * mDevice.isSaveUnlockPw and kept in sync.
	 */
	private void unlock(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.pwd_dialog, null);
		TextView title = (TextView)dialogView.findViewById(R.id.title);
		TextView subTitle = (TextView)dialogView.findViewById(R.id.sub_title);
		title.setText(getResources().getString(R.string.unlock));
		subTitle.setVisibility(View.GONE);
		oldEditext = (EditText)dialogView.findViewById(R.id.old_pwd);
		newEditext = (EditText)dialogView.findViewById(R.id.new_pwd);
		confirmEditext = (EditText)dialogView.findViewById(R.id.confirm_pwd);
		CheckBox checkBox = (CheckBox)dialogView.findViewById(R.id.checkbox);
		CheckBox saveUnlockPw = (CheckBox)dialogView.findViewById(R.id.save_unlock_pw);
		saveUnlockPw.setVisibility(View.VISIBLE);
		mDevice.isSaveUnlockPw = saveUnlockPw.isChecked();
		newEditext.setVisibility(View.GONE);
		confirmEditext.setVisibility(View.GONE);
		Button bt1 = (Button)dialogView.findViewById(R.id.one);
		Button bt2 = (Button)dialogView.findViewById(R.id.two);
		Button bt3 = (Button)dialogView.findViewById(R.id.three);
		Button bt4 = (Button)dialogView.findViewById(R.id.four);
		Button bt5 = (Button)dialogView.findViewById(R.id.five);
		Button bt6 = (Button)dialogView.findViewById(R.id.six);
		Button bt7 = (Button)dialogView.findViewById(R.id.seven);
		Button bt8 = (Button)dialogView.findViewById(R.id.eight);
		Button bt9 = (Button)dialogView.findViewById(R.id.nine);
		Button bt0 = (Button)dialogView.findViewById(R.id.zero);
		Button reset = (Button)dialogView.findViewById(R.id.reset);
		Button delete = (Button)dialogView.findViewById(R.id.backsapce);
		Button cansel = (Button)dialogView.findViewById(R.id.cancel);
		Button confirm = (Button)dialogView.findViewById(R.id.confirm);
		bt1.setOnClickListener(this);
		bt2.setOnClickListener(this);
		bt3.setOnClickListener(this);
		bt4.setOnClickListener(this);
		bt5.setOnClickListener(this);
		bt6.setOnClickListener(this);
		bt7.setOnClickListener(this);
		bt8.setOnClickListener(this);
		bt9.setOnClickListener(this);
		bt0.setOnClickListener(this);
		reset.setOnClickListener(this);
		delete.setOnClickListener(this);
		cansel.setOnClickListener(this);
		confirm.setOnClickListener(this);

		// Adds 5 dp of left padding to the show-code checkbox; at density 3.0 that is 15 px.
		final float scale = getResources().getDisplayMetrics().density;
		checkBox.setPadding(checkBox.getPaddingLeft() + (int)(5.0f * scale),
				checkBox.getPaddingTop(),
				checkBox.getPaddingRight(),
				checkBox.getPaddingBottom());
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switches between hidden and visible code; resetting the text puts the cursor
				// back at the end.
				if (isChecked == false) {
					oldEditext.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					oldEditext.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				if (oldEditext.hasFocus())
				{
					String content = oldEditext.getText().toString().trim();
					if (content.length() != 0)
					{
						oldEditext.setText(content);
						oldEditext.setSelection(content.length());
					}
				}
			}
		});
		saveUnlockPw.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mDevice.isSaveUnlockPw = isChecked;
			}
		});
		builder.setView(dialogView);
		dialog = builder.create();
		dialog.show();
	}
	private void snapshot() {
		// Nothing happens when the channel is not connected. Images go to DoorBellSnapshot/<UID>/
		// with a time-based name; mkdir failures are ignored, and a failed save shows the
		// snapshot-failed tip.
		if (mCamera != null && mCamera.isChannelConnected(mDevice.ChannelIndex))
		{
			if(Utils.isSDCardValid())
			{
				File fileRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/DoorBellSnapshot/");
				File fileUid = new File(fileRoot.getAbsolutePath()+"/"+mDevice.UID);
				if (!fileRoot.exists()) {
					try {
						fileRoot.mkdir();
					} catch (SecurityException e) {
					}
				}
				if (!fileUid.exists()) {
					try {
						fileUid.mkdir();
					}catch (SecurityException e)
					{
					}
				}
				final String fileName = fileUid.getAbsoluteFile()+"/"+ Utils.getFileNameWithTime();
				Bitmap bitmap = null;
				if (mCamera != null)
				{
					bitmap = mCamera.Snapshot(mDevice.ChannelIndex);
				}
				// A saved image is inserted into MediaStore so galleries list it, and MainActivity
				// is flagged and messaged to refresh its photos.
				if (bitmap != null && Utils.saveImage(this, fileName, bitmap)){
					ContentValues contentValues = new ContentValues();
					contentValues.put(MediaStore.Images.Media.DATA, new File(fileName).getAbsolutePath());
					contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
					MainActivity.isRefreshPoto = true;
					Message message = ((App)getApplication()).getHandler().obtainMessage();
					message.what = Constant.STS_SNAPSHOT_SCANED;
					((App)getApplication()).getHandler().sendMessage(message);
				}
				else
				{
					Toast.makeText(this, getText(R.string.tips_snapshot_failed),Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(this, getText(R.string.tips_no_sdcard).toString(),Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Ends the session. The countdown and stopSpeaker are cancelled and dropped, the receiver is
	 * unregistered, SCO is turned off and the AudioManager released. Camera teardown runs on a
	 * background task, while the UI thread starts MainActivity and finishes at once without
	 * waiting for it.
	 */
	private void quit() {
		isQuit = true;
		isFirst = false;
		handler.removeCallbacks(timeRunnable);
		handler.removeCallbacks(stopSpeaker);
		timeRunnable = null;
		stopSpeaker = null;
		if (isRegisterBroadReceiver) {
			unregisterReceiver(bluetoothReceiver);
		}
		if(mAudioManager.isBluetoothScoOn()) {
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
		mAudioManager = null;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				mCamera.stopSpeaking(mDevice.ChannelIndex);
				mCamera.stopListening(mDevice.ChannelIndex);

				// The last frame becomes the device thumbnail: the bytes are decoded back into
				// mDevice.Snapshot and the same bytes are stored in the database. A null
				// conversion leaves both unchanged.
				byte[] snapshot = DatabaseManager.getByteArrayFromBitmap(mCamera.Snapshot(mDevice.ChannelIndex));
				if (snapshot != null)
				{
					mDevice.Snapshot = DatabaseManager.getBitmapFromByteArray(snapshot);
				}

				app.getHandler().sendEmptyMessage(Constant.STS_CHANGE_SNAPSHOT);
				// A call is hung up on the device before recording is stopped and the channel and
				// snapshot are saved by UID.
				if (isTalkTime)
				{
					if (mCamera != null)
					{
						mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_CMD_HANGUP, 0, null));
					}
				}
				if (mCamera.isTakeVideo()) {
					mCamera.stopTakeVideo();
				}
				DatabaseManager manager = new DatabaseManager(LiveActivity.this);
				manager.updateDeviceChannelByUID(mDevice.UID,mDevice.ChannelIndex);
				if (snapshot != null)
				{
					manager.updateDeviceSnapshotByUID(mDevice.UID, snapshot);
				}
				if (monitor != null)
                {
                    monitor.deattachCamera();
                }
				mCamera.stopPlayAudio();
				mCamera.unregisterIOTCListener(LiveActivity.this);
				mCamera.stopShow(mDevice.ChannelIndex);
				mCamera.stopListening(mDevice.ChannelIndex);
				mCamera.stopSpeaking(mDevice.ChannelIndex);

				return null;
			}
		}.execute();
		
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Back does nothing, so the session ends only through the hang-up button or the countdown,
	 * both of which run quit().
	 */
	@Override
	public void onBackPressed () {
	}
	/**
	 * Picks the talk or live limit from the device's time info, falling back to 30 when the info
	 * is missing or zero; for example talkTime 60 gives 60 seconds.
	 */
	private void setTime(){
		if (isTalkTime)
		{
			time = mDevice.timeInfo!=null&&mDevice.timeInfo.talkTime!=0?mDevice.timeInfo.talkTime:30;
		}
		else
		{
			time = mDevice.timeInfo!=null&&mDevice.timeInfo.liveTime!=0?mDevice.timeInfo.liveTime:30;
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, final Bitmap bmp) {
		if (bmp != null)
		{

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressView.setVisibility(View.GONE);
				}
			});
		}
		if (bmp == null || 0 >= bmp.getWidth() || 0 >= bmp.getHeight())
		{
			return;
		}
		// The stream label is refreshed once per resolution change, for example when switching
		// streams changes the frame size.
		if (bmp.getWidth() != mCurVideoWidth  || bmp.getHeight() != mCurVideoHeight)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (isMainDataRate)
					{
						localSetText.setText(R.string.play_stream_main);
					}
					else
					{
						localSetText.setText(R.string.play_stream_sub);
					}
					progressView.setVisibility(View.GONE);
				}
			});
			mCurVideoWidth = bmp.getWidth();
			mCurVideoHeight = bmp.getHeight();
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount){
	}
	/**
	 * Forwards channel results for the current camera and channel only, with the result code as
	 * the message type and the channel in the bundle.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		if (mCamera == camera && avChannel == mDevice.ChannelIndex)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// Session results carry the camera UUID and isLive=true so the handler can tell they come
		// from the live view.
		if (mCamera == camera)
		{
			Bundle bundle = new Bundle();
			bundle.putString("requestDevice", ((MyCamera)camera).getUUID());
			bundle.putBoolean("isLive", true);
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Forwards the raw payload for the current camera, keyed by the control message type.
		if (mCamera == camera)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("avChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	private boolean getLocalSet()
	{
		// Whether to show the stream label; true when never saved.
		SharedPreferences sharedPreferences = getSharedPreferences("local_set", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("local_set",true);
	}
	/**
	 * Default flags: sub stream, device audio on.
	 */
	private void initData() {
		isMainDataRate = false;
		isSubDataRate = true;
		mIsListening = true;
	}
	private void initRateData(){
		if (getLocalSet())
		{
			localSetText.setVisibility(View.VISIBLE);
			if (isMainDataRate)
			{
				localSetText.setText(R.string.play_stream_main);
			}
			else
			{
				localSetText.setText(R.string.play_stream_sub);
			}
		}
		else
		{
			localSetText.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the handler 1.5 seconds after the microphone is released. It turns SCO off,
	 * unregisters the Bluetooth receiver, stops speaking and resumes playback paused by the press;
	 * quit() cancels it before the AudioManager is released.
	 */
	private Runnable stopSpeaker = new Runnable() {
		@Override
		public void run() {
			if (mAudioManager.isBluetoothScoOn()) {
				mAudioManager.setBluetoothScoOn(false);
				mAudioManager.stopBluetoothSco();
			}
			if (isRegisterBroadReceiver) {
				unregisterReceiver(bluetoothReceiver);
				isRegisterBroadReceiver = false;
			}
			mCamera.stopSpeaking(mDevice.ChannelIndex);
			if(!mIsListening){
				mCamera.startPlayAudio();
				mIsListening = true;}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			orientation = 1;
			setContentView(R.layout.live_view);
			initUI();
			if (isMainDataRate)
			{
				localSetText.setText(R.string.play_stream_main);
			}
			else
			{
				localSetText.setText(R.string.play_stream_sub);
			}
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			orientation = 0;
			setContentView(R.layout.live_view);
			initUI();
			if (isMainDataRate)
			{
				localSetText.setText(R.string.play_stream_main);
			}
			else
			{
				localSetText.setText(R.string.play_stream_sub);
			}
		}
	}
}
