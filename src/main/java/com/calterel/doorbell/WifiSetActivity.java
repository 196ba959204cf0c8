/*
 * Shows a camera's current Wi-Fi link and lets the user move it to another network. onCreate finds
 * the device and camera whose UUID and UID match the intent extras, registers as their IOTC
 * listener and asks the camera for its current Wi-Fi settings and its access-point list. Replies
 * arrive in receiveIOCtrlData, which repackages them as Messages for the handler; the handler
 * parses the raw bytes, fills the views and the shared list, and enables the two buttons. Choosing
 * a listed network (setWifi) or typing one in (the add dialog) sends a set-Wi-Fi request, and the
 * screen closes on a success reply or after a ten-second timer. Back and toolbar navigation
 * unregister the listener and clear the handler; onDestroy unregisters as well.
 */
package com.calterel.doorbell;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.utils.Utils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetWifiReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.List;

public class WifiSetActivity extends AppCompatActivity implements IRegisterIOTCListener {
	
	private App app;
	private Toolbar toolbar;
	private RelativeLayout managerWifi;
	private RelativeLayout addWifi;
	private TextView wifiName;
	private TextView wifiSafe;
	private TextView wifiStatus;
	private LinearLayout pwdLayout;
	private EditText pwdEdit;
	private CheckBox pwdBox;
	private RecyclerView wifiList;
	private WifiAdpater wifiAdpater;
	private MyCamera mCamera;
	/**
	 * Shared by reference with WifiAdpater; the list-AP reply clears and refills this same
	 * instance, so the adapter sees the new entries.
	 */
	private List<SWifiAp> mWifiList = new ArrayList<SWifiAp>();
	private int status = -1;
	private boolean isWifiConnected = false;
	private SWifiAp wifi;
	private DeviceInfo mDevice;
	private int positon = -1;
	/**
	 * Index plus one is the device's encryption code, the same numbering getEnctype decodes, e.g.
	 * index 3 "WPA AES" is code 4.
	 */
	private final String[] securityTypes = new String[] {"None", "WEP", "WPA TKIP", "WPA AES", "WPA2 TKIP", "WPA2 AES"};
	/**
	 * Index plus one is the mode byte, so 1 is Infra and 2 is Adhoc.
	 */
	private final String[] wifiModes = new String[] {"Infra", "Adhoc"};
	/**
	 * Set to true once an access-point list reply has been handled.
	 */
	private volatile boolean isGetParams;
	/**
	 * Created on the main thread with no looper argument, so it runs messages on the main thread,
	 * where the views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			byte[] buffer = data.getByteArray("data");
			switch (msg.what) {
				// current wifi
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_RESP:
					// The reply must reach byte 66: bytes 0 to 31 hold the SSID, and bytes 64, 65
					// and 66 hold mode, encryption and signal.
					if (buffer != null && buffer.length >= 67) {
						byte[] ssid = new byte[32];
						System.arraycopy(buffer, 0, ssid, 0, 32);
						byte mode = buffer[64];
						byte enctype = buffer[65];
						byte signal = buffer[66];
						wifiName.setText(Utils.getString(ssid));
						wifiSafe.setText(getEnctype(enctype));
						// Mode is 1-based, so 1 shows "Infra" and 2 shows "Adhoc"; any other value
						// leaves the text as it was.
						if (mode >= 1 && mode <= wifiModes.length) {
							wifiStatus.setText(wifiModes[mode-1]);
						}
					}
					break;
				// set wifi result
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP:
					Intent intent = new Intent();
					// A first byte of zero means the camera accepted the settings, and the screen
					// closes at once; any other value shows a failure toast and keeps the screen
					// open.
					int result = buffer[0];
					if (result == 0) {
						Toast.makeText(WifiSetActivity.this, getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(WifiSetActivity.this, getResources().getString(R.string.tips_set_fail), Toast.LENGTH_SHORT).show();
					}
					break;
				// access point list
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:
					// Bytes 0 to 3 hold the entry count in little-endian order, and the entries
					// follow from offset 4, each SWifiAp.getTotalSize() bytes long.
					int cnt = Packet.byteArrayToInt_Little(buffer, 0);
					int size = SWifiAp.getTotalSize();
					mWifiList.clear();
					// Forty bytes is the 4-byte count plus the 36 bytes read from one entry; a
					// shorter reply or a count of zero leaves the list empty.
					if (cnt > 0 && buffer.length >= 40) {
						int pos = 4;
						// Entry i starts at 4 + i*size, and the loop stops once its 36 bytes would
						// run past the buffer, even if the count promises more; e.g. with 3
						// claimed entries and room for 2, only 2 are added.
						for (int i = 0; i < cnt && i * size + pos + 36 <= buffer.length; i++) {
							byte[] ssid = new byte[32];
							System.arraycopy(buffer, i * size + pos, ssid, 0, 32);
							byte mode = buffer[i * size + pos + 32];
							byte enctype = buffer[i * size + pos + 33];
							byte signal = buffer[i * size + pos + 34];
							byte status = buffer[i * size + pos + 35];
							mWifiList.add(new SWifiAp(ssid, mode, enctype, signal, status));
						}
					}
					// The adapter exists only after the first click on the manage button; before
					// that the parsed list just waits in mWifiList.
					if (wifiAdpater != null) wifiAdpater.setData(mWifiList);
					// The buttons were disabled in onCreate and are enabled only here, once a list
					// reply has arrived.
					managerWifi.setEnabled(true);
					addWifi.setEnabled(true);
					
					isGetParams = true;
					
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_set);
		
		Bundle bundle = getIntent().getExtras();
		String uuid = bundle.getString("dev_uuid");
		String uid = bundle.getString("dev_uid");
		
		// Both UUID and UID must match, ignoring case; with no match mDevice stays null.
		for(DeviceInfo device : MainActivity.deviceList){
			if(uuid.equalsIgnoreCase(device.UUID) && uid.equalsIgnoreCase(device.UID)){
				mDevice = device;
				break;
			}
		}
				
		// If no camera matches, mCamera stays null, no requests are sent, and the buttons stay
		// disabled because no list reply can arrive.
		for(MyCamera camera : MainActivity.cameraList){
			if(uuid.equalsIgnoreCase(camera.getUUID()) && uid.equalsIgnoreCase(camera.getUID())){
				mCamera = camera;
				break;
			}
		}
		
		//获取ToolBar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.wifi_set));
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		wifiName = (TextView) findViewById(R.id.wifi_name);
		wifiSafe = (TextView) findViewById(R.id.wifi_safe);
		wifiStatus = (TextView) findViewById(R.id.wifi_sta);
		
		managerWifi = (RelativeLayout) findViewById(R.id.manager_wifi);
		addWifi = (RelativeLayout) findViewById(R.id.add_wifi);
		pwdLayout = (LinearLayout) findViewById(R.id.pwd_layout);
		pwdEdit = (EditText) findViewById(R.id.pwd_input);
		pwdBox = (CheckBox) findViewById(R.id.checkbox);
		wifiList = (RecyclerView) findViewById(R.id.wifi_list);

		managerWifi.setEnabled(false);
		addWifi.setEnabled(false);
				
		//注册IOTC事件
		if(mCamera != null){
			mCamera.registerIOTCListener(WifiSetActivity.this);
			// sendIOCtrl runs off the UI thread; the answers come back through receiveIOCtrlData,
			// with no fixed order between the two.
			new AsyncTask(){
				@Override
				protected Object doInBackground(Object[] params) {
					//发送获得参数命令
					mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_REQ, SMsgAVIoctrlGetWifiReq.parseContent());
					mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, SMsgAVIoctrlListWifiApReq.parseContent());
					return null;
				}
			}.execute();

		}
		
		managerWifi.setOnClickListener(btnManageWiFiNetworksOnClickListener);
		

		pwdBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton bv, boolean b) {
				if (b) {
					pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		
		addWifi.setOnClickListener(new View.OnClickListener() {
			// Both IDs are 1-based to match the device codes, e.g. spinner position 3 ("WPA AES")
			// becomes security ID 4. They are fields of this listener, so they keep their last
			// values between openings of the dialog.
			int securityTypesID = 1, wifiModesID = 1;
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WifiSetActivity.this);
				View view = getLayoutInflater().inflate(R.layout.add_wifi, null);
				final EditText ssidEdit = (EditText) view.findViewById(R.id.wifi_ssid);
				Spinner modeEdit = (Spinner) view.findViewById(R.id.wifi_mode);
				Spinner spinner = (Spinner) view.findViewById(R.id.security_type);
				final EditText wifiPwd = (EditText) view.findViewById(R.id.password);
				final RelativeLayout wifiLayout = (RelativeLayout) view.findViewById(R.id.pwd_layout);

				ArrayAdapter adapter = new ArrayAdapter(WifiSetActivity.this, R.layout.support_simple_spinner_dropdown_item, securityTypes);
				spinner.setAdapter(adapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						securityTypesID = position + 1;
						// ID 1 ("None") hides the password row; every other type needs a key.
						if(securityTypesID == 1){
							wifiLayout.setVisibility(View.GONE);
						} else{
							wifiLayout.setVisibility(View.VISIBLE);
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

				modeEdit.setAdapter(new ArrayAdapter(WifiSetActivity.this, R.layout.support_simple_spinner_dropdown_item, wifiModes));
				modeEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						wifiModesID = position + 1;
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

				builder.setTitle(R.string.add_wifi);
				builder.setView(view);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The SSID and password are trimmed, so spaces at either end are never
						// sent.
						final String ssid = ssidEdit.getText().toString().trim();
						final String pwd = wifiPwd.getText().toString().trim();
						// An empty SSID only shows a toast; nothing is sent and the screen stays
						// open.
						if (TextUtils.isEmpty(ssid)) {
							Toast.makeText(WifiSetActivity.this, getResources().getString(R.string.param_not_null), Toast.LENGTH_SHORT).show();
						} else{
							new AsyncTask() {
								@Override
								protected Object doInBackground(Object[] params) {
									// The SSID and password are converted to bytes with the
									// platform default charset before being packed into the
									// request.
									mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
											SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pwd.getBytes(), (byte) wifiModesID, (byte) securityTypesID));
									return null;
								}
							}.execute();
							// The screen closes ten seconds later whether or not a set-Wi-Fi reply
							// has come; a success reply closes it sooner.
							handler.postDelayed(new Runnable() {
								public void run() {
									finish();
								}
							}, 10000);
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});
		
		// Unregisters before clearing the handler, so the camera stops calling back and any reply
		// already on its way is dropped in receiveIOCtrlData.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCamera != null) mCamera.unregisterIOTCListener(WifiSetActivity.this);
				handler = null;
				finish();
			}
		});
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the toolbar navigation listener is set again with the same cleanup as in
        // onCreate.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	toolbar.setNavigationOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				if (mCamera != null) mCamera.unregisterIOTCListener(WifiSetActivity.this);
    				handler = null;
    				finish();
    			}
    		});
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			
        }
    }
	/**
	 * Same cleanup as toolbar navigation, done after the default back handling.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		if (mCamera != null) mCamera.unregisterIOTCListener(this);
		handler = null;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Unregisters again here so that any other way out also detaches the listener from the camera.
	 */
	protected void onDestroy() {
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}

		super.onDestroy();
	}
	
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}
	
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}
	
	public void receiveSessionInfo(Camera camera, int resultCode) {}
	
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}
	
	/**
	 * Only replies from this screen's camera are forwarded; the payload goes into the Bundle under
	 * "data", and the IOCTRL type becomes msg.what so that handleMessage can switch on it.
	 */
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Read once: leaving the screen clears the field on the main thread.
		Handler handler = this.handler;
		if (mCamera == camera && handler != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * The first click shows whatever list onCreate's request has already filled in; later clicks
	 * only send a new list request, and the reply refreshes the view through setData.
	 */
	private View.OnClickListener btnManageWiFiNetworksOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// first click shows the list, later clicks request it again
			if (wifiAdpater == null) {
				//设置ListView布局为线性布局
				wifiList.setLayoutManager(new LinearLayoutManager(WifiSetActivity.this, LinearLayoutManager.VERTICAL, false));
				wifiAdpater = new WifiAdpater(WifiSetActivity.this, mWifiList);
				wifiList.setAdapter(wifiAdpater);
				
				findViewById(R.id.list_head).setVisibility(View.VISIBLE);
				
				wifiAdpater.setData(mWifiList);
			} else {
				if(mCamera != null){
					new AsyncTask(){
						@Override
						protected Object doInBackground(Object[] params) {
							mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, SMsgAVIoctrlListWifiApReq.parseContent());
							return null;
						}
					}.execute();
				}
			}
		}
	};
		
	/**
	 * Binds the shared SWifiAp list to rows that show SSID, security and signal; tapping a row
	 * opens setWifi for that network.
	 */
	public class WifiAdpater extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private Context mContext = null;
		private LayoutInflater mInflater = null;
		private List<SWifiAp> mList;
		
		public WifiAdpater(Context context, List<SWifiAp> mWifiList) {
			mContext = context;
			mList = mWifiList;
			mInflater = LayoutInflater.from(mContext);
		}
		
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			private TextView wifiSSID;
			private TextView wifiSafe;
			private TextView wifiSignal;
			public ItemViewHolder(View itemView){
				super(itemView);
			}
		}
		
		@Override
		public int getItemCount(){
			// A null list counts as empty rather than failing.
			return mList != null ? mList.size() : 0;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position){
			((ItemViewHolder)viewHolder).wifiSSID.setText(Utils.getString(mList.get(position).ssid));
			((ItemViewHolder)viewHolder).wifiSafe.setText(getEnctype(mList.get(position).enctype));
			((ItemViewHolder)viewHolder).wifiSignal.setText(mList.get(position).signal + "%");
			((ItemViewHolder)viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// setWifi reads the activity field, so the chosen network must be stored
					// before that call.
					wifi = mList.get(position);
					setWifi();
				}
			});	
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
			// Each holder's three TextViews are looked up once here and reused whenever the row is
			// bound again.
			View convertView = mInflater.inflate(R.layout.wifi_item, viewGroup, false);
			ItemViewHolder holder = new ItemViewHolder(convertView);
			holder.wifiSSID = (TextView) convertView.findViewById(R.id.wifi_ssid);
			holder.wifiSafe = (TextView) convertView.findViewById(R.id.wifi_safe);
			holder.wifiSignal = (TextView) convertView.findViewById(R.id.wifi_signal);
			return holder;			
		}

		/**
		 * Stores the list reference as it is, not a copy, and redraws every row.
		 */
		public void setData(List<SWifiAp> mWifiList) {
			mList = mWifiList;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Turns the device's encryption code into a label: 1 to 6 match securityTypes at index code-1,
	 * 0 is "Invalid", and anything else, e.g. 9, is "Unknown".
	 */
	private String getEnctype(int enctype){
		String security = null;
		if (enctype == 0) {
			security = "Invalid";
		} else if (enctype == 1) {
			security = "None";
		} else if (enctype == 2) {
			security = "WEP";
		} else if (enctype == 6) {
			security = "WPA2 AES";
		} else if (enctype == 5) {
			security = "WPA2 TKIP";
		} else if (enctype == 4) {
			security = "WPA AES";
		} else if (enctype == 3) {
			security = "WPA TKIP";
		} else {
			security = "Unknown";
		}
		return security;
	}
	
	/**
	 * Dialog for the network stored in wifi: it shows the network's SSID, signal and security, and
	 * on OK sends its SSID, mode and encryption with the typed password.
	 */
	private void setWifi()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.manage_device_wifi, null);		
			
		TextView  wiFiSSID = (TextView) view.findViewById(R.id.wifi_ssid);
		TextView  txtWiFiSignal = (TextView) view.findViewById(R.id.txtWiFiSignal);
		TextView  txtWiFiSecurity = (TextView) view.findViewById(R.id.txtWiFiSecurity);
		final EditText edtWiFiPassword = (EditText) view.findViewById(R.id.edtWiFiPassword);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		wiFiSSID.setText(Utils.getString(wifi.ssid));
		txtWiFiSignal.setText(getResources().getString(R.string.wifi_signal) + " : " + wifi.signal + "%");
		txtWiFiSecurity.setText(getResources().getString(R.string.security_type) + " : " + getEnctype(wifi.enctype));
		
		// With an empty list the SSID, checkbox and password input are disabled.
		if (mWifiList.size() == 0)
		{
			wiFiSSID.setEnabled(false);
			checkBox.setEnabled(false);
			edtWiFiPassword.setEnabled(false);
		}
		
		// Adds 5 dp of left padding converted to pixels, e.g. density 2.0 gives 10 px more.
		float scale = getResources().getDisplayMetrics().density;
		checkBox.setPadding(checkBox.getPaddingLeft() + (int) (5.0f * scale),
				checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton bv, boolean b) 
			{
				if (b == false)
				{
					edtWiFiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				else
				{
					edtWiFiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
			}
		});

		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final String pwd = edtWiFiPassword.getText().toString().trim();
				new AsyncTask(){

					@Override
					protected Object doInBackground(Object[] params) {
						// The SSID bytes, mode and encryption are sent exactly as the camera
						// reported them in the list reply; only the password comes from the user.
						mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
								SMsgAVIoctrlSetWifiReq.parseContent(wifi.ssid, pwd.getBytes(), wifi.mode, wifi.enctype));
						return null;
					}
					
				}.execute();
				// As with the add dialog, the screen closes after ten seconds unless a success
				// reply closes it first.
				handler.postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 10000);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
}
