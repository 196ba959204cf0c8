/*
 * Screen that reads a doorbell's lock settings over its camera connection, lets the user edit
 * them, and writes them back. On creation it finds the device and camera matching the intent's
 * UUID and UID, registers itself as IOTC listener, and sends a get request for the lock config off
 * the main thread. The reply reaches receiveIOCtrlData and is posted to the main-thread handler,
 * which fills the radio groups and spinner and only then enables the controls and sets isGetParam.
 * Widget listeners and the password keypad dialog write into the volatile fields. Any toolbar menu
 * item packs those fields into a set request and finishes the screen, and the set reply shows a
 * success or failure toast.
 */
package com.calterel.doorbell;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

public class LockCtrSetActivity extends AppCompatActivity implements IRegisterIOTCListener,View.OnClickListener {
	private DeviceInfo mDevice;// 所属设备
	private MyCamera mCamera;
	private Toolbar toolbar;
	private Spinner lockdaly;
	private RadioGroup lockClass;
	private RadioButton normalOpen;
	private RadioButton normalClose;
	private RadioGroup monitorUnlock;
	private RadioButton monitorOpen;
	private RadioButton monitorColse;
	private RelativeLayout pwdSet;
	private AlertDialog dialog = null;//门锁密码修改对话框
    private EditText oldEditext;
	private EditText newEditext;
	private EditText confirmEditext;

	/**
	 * Becomes true only when the lock config reply has been applied, and saving is skipped until
	 * then, so untouched defaults are never sent as if they were the device's values.
	 */
	private volatile boolean isGetParam;
	/**
	 * These four fields are written on the main thread and read by the background task that builds
	 * the set request, hence volatile.
	 */
	private volatile int lockType = 1;//门锁类型:1表示常开，2表示常闭
	private volatile int lockTime = 5;//开锁时间，范围1-30
	private volatile int mdpwdEnable=0;//是否修改密码
	private volatile int liveUnLockEnable=0;//是否启用监控解锁

	/**
	 * Spinner position p holds the value p + 1, so a lock time of 5 sits at position 4.
	 */
	private Integer[] dalytimes={1,2,3,4,5,6,7,8,9,10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			21, 22, 23, 24, 25, 26, 27, 28, 29, 30};

	private int cmd = -1;//获取指令
	private int subCmd = -1;
	private int setSubCmd = -1;//设置指令
	private int setCmd = -1;

	private int setPwdResp = -1;
	/**
	 * Filled only by a confirmed, validated dialog entry; while null, each is sent as a single
	 * zero byte.
	 */
	private String mOldPwd,mNewPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_ctr_set);
		// The intent must carry both dev_uuid and dev_uid; both lookups match case-insensitively
		// and stop at the first hit.
		Bundle bundle = this.getIntent().getExtras();
		String devUUID = bundle.getString("dev_uuid");
		String devUID = bundle.getString("dev_uid");
		for (DeviceInfo device : MainActivity.deviceList) {
			if (devUUID.equalsIgnoreCase(device.UUID) && devUID.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}

		// If no camera matches, mCamera stays null: no request is sent, the controls stay disabled
		// and nothing can be saved.
		for (MyCamera camera : MainActivity.cameraList) {
			if (devUUID.equalsIgnoreCase(camera.getUUID()) && devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.lock_set));
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);//显示后退键

        lockdaly = (Spinner) findViewById(R.id.lock_ctr_daly_time);
		lockClass = (RadioGroup) findViewById(R.id.lock_class_radio);
		normalOpen = (RadioButton) findViewById(R.id.normal_open);
		normalClose = (RadioButton) findViewById(R.id.normal_close);
		monitorUnlock = (RadioGroup) findViewById(R.id.monitor_unlock_radio);
		monitorOpen = (RadioButton) findViewById(R.id.monitor_unlock_open);
		monitorColse = (RadioButton) findViewById(R.id.monitor_unlock_close);
		pwdSet = (RelativeLayout) findViewById(R.id.pwd_set);

		// Controls stay disabled until the handler has loaded the device's current lock config.
		lockdaly.setEnabled(false);
		lockClass.setEnabled(false);
		normalOpen.setEnabled(false);
		normalClose.setEnabled(false);
		monitorUnlock.setEnabled(false);
		monitorOpen.setEnabled(false);
		monitorColse.setEnabled(false);
		pwdSet.setEnabled(false);

		if(mCamera != null){
			// The listener is registered before the request is sent, so the reply can reach
			// receiveIOCtrlData.
			mCamera.registerIOTCListener(LockCtrSetActivity.this);
			new AsyncTask<Void, Integer, Integer>() {
				@Override
				protected Integer doInBackground(Void... par) {
					// Get request for the lock config sub-command with a one-byte zero payload;
					// the network send runs in the background task, not on the UI thread.
					byte[]body = ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS,ZILINKEXTCMD.ZILINK_DBELL_PARAMS_LOCKCFG
						,new byte[]{0});
					mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL,ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ,body);
					return null;
				}
			}.execute();
		}

		lockdaly.setAdapter(new ArrayAdapter<Integer>(this,R.layout.support_simple_spinner_dropdown_item,dalytimes));
		lockdaly.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Maps position to seconds, e.g. position 0 gives 1 and position 29 gives 30.
				lockTime = dalytimes[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dropping the handler makes receiveIOCtrlData ignore any reply that arrives after
				// leaving.
				if (mCamera != null) mCamera.unregisterIOTCListener(LockCtrSetActivity.this);
				handler = null;
				finish();
			}
		});

		// RadioGroup.check() in the handler also fires this listener, writing back the value just
		// read from the device.
		lockClass.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == normalOpen.getId()){
					lockType = 1;
				}else if(checkedId == normalClose.getId()){
					lockType = 2;
				}
			}
		});

		monitorUnlock.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == monitorOpen.getId()){
					liveUnLockEnable = 1;
				}else if(checkedId == monitorColse.getId()){
					liveUnLockEnable = 0;
				}
			}
		});

		// Each click builds a new dialog and rebinds the three password fields, so onClick and the
		// edit helpers always act on the dialog shown last.
		pwdSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LockCtrSetActivity.this);
				View view = getLayoutInflater().inflate(R.layout.pwd_dialog,null);
				oldEditext = (EditText)view.findViewById(R.id.old_pwd);
				newEditext = (EditText)view.findViewById(R.id.new_pwd);
				confirmEditext = (EditText)view.findViewById(R.id.confirm_pwd);
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
				Button bt1 = (Button) view.findViewById(R.id.one);
				Button bt2 = (Button) view.findViewById(R.id.two);
				Button bt3 = (Button) view.findViewById(R.id.three);
				Button bt4 = (Button) view.findViewById(R.id.four);
				Button bt5 = (Button) view.findViewById(R.id.five);
				Button bt6 = (Button) view.findViewById(R.id.six);
				Button bt7 = (Button) view.findViewById(R.id.seven);
				Button bt8 = (Button) view.findViewById(R.id.eight);
				Button bt9 = (Button) view.findViewById(R.id.nine);
				Button bt0 = (Button) view.findViewById(R.id.zero);
				Button reset = (Button)view.findViewById(R.id.reset);
				Button delete = (Button)view.findViewById(R.id.backsapce);
				Button cansel = (Button) view.findViewById(R.id.cancel);
				Button confirm = (Button) view.findViewById(R.id.confirm);

				// All keypad and action buttons are routed to this activity's onClick, which
				// dispatches by view id.
				bt1.setOnClickListener(LockCtrSetActivity.this);
				bt2.setOnClickListener(LockCtrSetActivity.this);
				bt3.setOnClickListener(LockCtrSetActivity.this);
				bt4.setOnClickListener(LockCtrSetActivity.this);
				bt5.setOnClickListener(LockCtrSetActivity.this);
				bt6.setOnClickListener(LockCtrSetActivity.this);
				bt7.setOnClickListener(LockCtrSetActivity.this);
				bt8.setOnClickListener(LockCtrSetActivity.this);
				bt9.setOnClickListener(LockCtrSetActivity.this);
				bt0.setOnClickListener(LockCtrSetActivity.this);
				reset.setOnClickListener(LockCtrSetActivity.this);
				delete.setOnClickListener(LockCtrSetActivity.this);
				cansel.setOnClickListener(LockCtrSetActivity.this);
				confirm.setOnClickListener(LockCtrSetActivity.this);

				// Adds 5 dp of left padding, converted to pixels; at density 2.0 that is 10 px.
				float scale = getResources().getDisplayMetrics().density;
				checkBox.setPadding(checkBox.getPaddingLeft() + (int) (5.0f * scale),
						checkBox.getPaddingTop(),
						checkBox.getPaddingRight(), checkBox.getPaddingBottom());
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						// Unchecked masks all three fields; checked shows their text.
						if (!isChecked) {
							oldEditext.setTransformationMethod(PasswordTransformationMethod.getInstance());
							newEditext.setTransformationMethod(PasswordTransformationMethod.getInstance());
							confirmEditext.setTransformationMethod(PasswordTransformationMethod.getInstance());
						} else {
							oldEditext.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
							newEditext.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
							confirmEditext.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						}

						// Only the focused field is rewritten with its trimmed text and has its
						// cursor moved to the end; an empty field is left as is.
						if (oldEditext.hasFocus()) {
							String content = oldEditext.getText().toString().trim();
							if (content.length() != 0) {
								oldEditext.setText(content);
								oldEditext.setSelection(content.length());
							}
						} else if (newEditext.hasFocus()) {
							String content = newEditext.getText().toString().trim();
							if (content.length() != 0) {
								newEditext.setText(content);
								newEditext.setSelection(content.length());
							}
						} else if (confirmEditext.hasFocus()) {
							String content = confirmEditext.getText().toString().trim();
							if (content.length() != 0) {
								confirmEditext.setText(content);
								confirmEditext.setSelection(content.length());
							}
						}
					}
				});

                builder.setView(view);
				dialog = builder.create();
				dialog.show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Digit buttons append their own label text to the focused password field.
		switch (v.getId()) {
			case R.id.one:
			case R.id.two:
			case R.id.three:
			case R.id.four:
			case R.id.five:
			case R.id.six:
			case R.id.seven:
			case R.id.eight:
			case R.id.nine:
			case R.id.zero:
				inputEditText(((Button) v).getText().toString());
				break;
			case R.id.reset:
				resetEditContent();
				break;
			case R.id.backsapce:
				deleteEditContent();
				break;
			case R.id.cancel:
				// Cancelling clears the password-change flag, so the next save does not ask for a
				// password change.
				mdpwdEnable = 0;
				dialog.cancel();
				break;
			case R.id.confirm:
				String oldPwd = oldEditext.getText().toString().trim();
				String newPwd = newEditext.getText().toString().trim();
				String confirmPwd = confirmEditext.getText().toString().trim();
				// After trimming, every field must hold exactly 6 characters, so "12345" is
				// rejected; only then must the new and confirmed values match. On either error the
				// dialog stays open.
				if(oldPwd.length()!=6 || newPwd.length()!=6 || confirmPwd.length()!=6){
					Toast.makeText(LockCtrSetActivity.this, getResources().getString(R.string.input_six_pwd), Toast.LENGTH_SHORT).show();
					return;
				}else if(!newPwd.equals(confirmPwd)) {
					Toast.makeText(LockCtrSetActivity.this, getResources().getString(R.string.new_pwd_diffrent), Toast.LENGTH_SHORT).show();
					return;
				}else{
					mOldPwd = oldPwd;
					mNewPwd = newPwd;
					// The flag and both passwords are only recorded; they are sent when the
					// settings are saved from the menu.
					mdpwdEnable =1;
					dialog.dismiss();
				}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Selecting any menu item saves only when the config was loaded and a camera exists; the
		// screen finishes either way.
		if(isGetParam && mCamera!=null){
			new AsyncTask<Void, Integer, Integer>() {
				@Override
				protected Integer doInBackground(Void... par) {
					// Arguments follow the order lock type, lock time, live unlock,
					// password-change flag, old password bytes, new password bytes; the passwords
					// use the platform default charset.
					byte[] body = ZILINKEXTCMD.ZILINKDBELLDATALOCKCFG.parseContent(lockType,
						lockTime,liveUnLockEnable,mdpwdEnable,mOldPwd!=null?mOldPwd.getBytes():new byte[]{0},
						mNewPwd!=null?mNewPwd.getBytes():new byte[]{0});
					// The config body is wrapped in a set request under the same lock config
					// sub-command used for reading.
					byte[]buff = ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS,
						ZILINKEXTCMD.ZILINK_DBELL_PARAMS_LOCKCFG,body);
					mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ,buff);
					return null;
				}
			}.execute();
		}
		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching the listener and nulling the handler stop replies from being delivered after
		// the screen is destroyed.
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		handler = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In landscape the back arrow is given the same leave action as in onCreate; portrait
		// changes nothing.
		if (this.getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_LANDSCAPE) {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCamera != null) mCamera.unregisterIOTCListener(LockCtrSetActivity.this);
					handler = null;
					finish();
				}
			});//点击后退退回到上一个界面
		} else if (this.getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_PORTRAIT) {}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Detaches the listener and drops the handler so late replies are ignored.
		if (mCamera != null) mCamera.unregisterIOTCListener(this);
		handler = null;
		finish();
	}

	/**
	 * Frame, session and channel callbacks are not used by this screen; only IO control replies
	 * matter.
	 */
	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm,
								 int frameCount, int incompleteFrameCount) {}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {}

	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// Only replies from this screen's camera are forwarded. They are posted to the handler,
		// which was created on the main thread, so widgets are updated there.
		// Read once: leaving the screen clears the field on the main thread.
		Handler handler = this.handler;
		if (mCamera == camera && handler != null) {
			// msg.what carries the message type, so handleMessage can switch on it; the raw bytes
			// travel in the bundle.
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);
			Message msg = handler.obtainMessage();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}


	/**
	 * Created with the activity on the main thread, so replies posted here can touch widgets;
	 * reply fields are read as little-endian 32-bit ints.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {
				case ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP:
					if (data != null) {
						// Command at offset 0 and sub-command at offset 8; replies for other
						// commands or sub-commands are ignored.
						int cmd = Packet.byteArrayToInt_Little(data, 0);
						int subCmd = Packet.byteArrayToInt_Little(data, 8);

						if (cmd == ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_LOCKCFG) {
							// Lock type, lock time and live-unlock flag sit at offsets 24, 28 and
							// 32.
							lockType = Packet.byteArrayToInt_Little(data, 24);
							lockTime = Packet.byteArrayToInt_Little(data, 28);
							liveUnLockEnable = Packet.byteArrayToInt_Little(data, 32);

							// A lock type other than 1 or 2, or a live-unlock value other than 0
							// or 1, leaves that radio group as it was.
							if(lockType == 1){
								lockClass.check(normalOpen.getId());
							}else if(lockType == 2){
								lockClass.check(normalClose.getId());
							}

							if(liveUnLockEnable==1){
								monitorUnlock.check(monitorOpen.getId());
							}else if(liveUnLockEnable == 0){
								monitorUnlock.check(monitorColse.getId());
							}

							// Lock time maps back to a spinner position, e.g. 5 selects position
							// 4; values outside 1-30 leave the selection unchanged.
							if(lockTime >= 1 && lockTime <=30){
								lockdaly.setSelection(lockTime-1);
							}

							lockdaly.setEnabled(true);
							lockClass.setEnabled(true);
							normalOpen.setEnabled(true);
							normalClose.setEnabled(true);
							monitorUnlock.setEnabled(true);
							monitorOpen.setEnabled(true);
							monitorColse.setEnabled(true);
							pwdSet.setEnabled(true);
							// Saving is unlocked only after the controls show the device's values.
							isGetParam = true;
						}
					}
					break;

				case ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP:
					if (data != null) {
						int setCmd = Packet.byteArrayToInt_Little(data, 0);
						// Offset 4 holds the result code, and 0 counts as success.
						int setPwdResp = Packet.byteArrayToInt_Little(data, 4);
						int setSubCmd = Packet.byteArrayToInt_Little(data, 8);

						// Success needs the set command, the lock config sub-command and a zero
						// result; anything else, including replies for other sub-commands, shows
						// the failure toast.
						if (setCmd == ZILINKEXTCMD.ZILINK_DBELL_SET_PARAMS
							&& setSubCmd == ZILINKEXTCMD.ZILINK_DBELL_PARAMS_LOCKCFG
							&& setPwdResp == 0) {
							Toast.makeText(LockCtrSetActivity.this, LockCtrSetActivity.this.getResources().getString(R.string.tips_set_seccuss),
								Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(LockCtrSetActivity.this, LockCtrSetActivity.this.getResources().getString(R.string.tips_set_fail),
								Toast.LENGTH_SHORT).show();
						}
					}
					break;
			}
		}
	};

	/**
	 * 输入编辑框内容
	 */
	private void inputEditText(String content){
		// Appends only to the focused field, and only while its trimmed length is under 6, so each
		// field holds at most six digits; with no field focused the key is ignored.
		if(oldEditext.hasFocus() && oldEditext.getText().toString().trim().length()<6){
			oldEditext.append(content);
		}else if(newEditext.hasFocus() && newEditext.getText().toString().trim().length()<6){
			newEditext.append(content);
		}else if(confirmEditext.hasFocus() && confirmEditext.getText().toString().trim().length()<6){
			confirmEditext.append(content);
		}
	}

	/**
	 * 删除编辑框内容
	 */
	private void deleteEditContent() {
		// Removes the last character of the focused field's trimmed text and puts the cursor at
		// the end; an empty field is left unchanged.
		if (oldEditext.hasFocus()) {
			String content = oldEditext.getText().toString().trim();
			if (content.length() != 0) {
				content = content.substring(0, content.length() - 1);
				oldEditext.setText(content);
				oldEditext.setSelection(content.length());
			}
		} else if (newEditext.hasFocus()) {
			String content = newEditext.getText().toString().trim();
			if (content.length() != 0) {
				content = content.substring(0, content.length() - 1);
				newEditext.setText(content);
				newEditext.setSelection(content.length());
			}
		} else if (confirmEditext.hasFocus()) {
			String content = confirmEditext.getText().toString().trim();
			if (content.length() != 0) {
				content = content.substring(0, content.length() - 1);
				confirmEditext.setText(content);
				confirmEditext.setSelection(content.length());
			}
		}
	}

	/**
	 * 重置编辑框内容
	 */
	private void resetEditContent(){
		// Clears only the focused field; the other two keep their text.
		if(oldEditext.hasFocus()){
			oldEditext.setText("");
		}else if(newEditext.hasFocus()){
			newEditext.setText("");
		}else if(confirmEditext.hasFocus()){
			confirmEditext.setText("");
		}
	}
}
