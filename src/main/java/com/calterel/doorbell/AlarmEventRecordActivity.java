/*
 * Shows one device's alarm log as a list and asks the device for that log. onCreate finds the
 * MyCamera and DeviceInfo whose UID and UUID match the intent extras in MainActivity's shared
 * lists. If a camera matches, it sends a page-1 alarm-log get request on a background thread. The
 * adapter keeps no list of its own and reads MainActivity.alarmInfos on every count and bind. The
 * broadcast receiver only redraws that list, so whichever code fills it and sends the broadcast
 * decides what rows appear.
 */
package com.calterel.doorbell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.constant.Constant;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.tutk.IOTC.Camera;

/**
 * Lists the alarm-log entries held in MainActivity.alarmInfos for one device. This screen only
 * sends the request; it redraws when a "data_update_receiver" broadcast arrives.
 */
public class AlarmEventRecordActivity extends AppCompatActivity {
	private String mDevUID = "";
	private String mDevUUID;
	private MyCamera mCamera;
	private DeviceInfo mDevice;
	private Toolbar toolbar;

	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private PhoneRecordAdapter mAdapter;
	private boolean isRefreshing = false;

	/**
	 * Registered without a handler, so onReceive runs on the main thread. It redraws the whole
	 * list because it is not told which rows changed, and clearing isRefreshing lets the next pull
	 * send a new request.
	 */
	private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
			isRefreshing = false;
			refreshLayout.setRefreshing(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.record_detail_list);

		IntentFilter intent = new IntentFilter();
		intent.addAction(Constant.DATA_UPDATE_RECEIVER);
		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so both calls must stay or go together.
		registerReceiver(dataReceiver,intent);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(this.getResources().getString(R.string.alarm_log_record));
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.contentView);

		recyclerView = (RecyclerView) findViewById(R.id.record_list);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// 设置适配器
		mAdapter = new PhoneRecordAdapter(this);
		recyclerView.setAdapter(mAdapter);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			mDevUID = bundle.getString("dev_uid");
			mDevUUID = bundle.getString("dev_uuid");
		}

		// The first camera whose UID and UUID both match, ignoring case, is used; with no match
		// mCamera stays null, no request is ever sent and the spinner never shows.
		for (MyCamera camera : MainActivity.cameraList) {
			if (mDevUID.equalsIgnoreCase(camera.getUID())&&mDevUUID.equalsIgnoreCase(camera.getUUID())) {
				mCamera = camera;
				break;
			}
		}

		// Same match rule as above, applied to the device records.
		for (DeviceInfo dev : MainActivity.deviceList) {
			if (mDevUID.equalsIgnoreCase(dev.UID)&&mDevUUID.equalsIgnoreCase(dev.UUID)) {
				mDevice = dev;
				break;
			}
		}

		// Queued on the main thread, so it runs after onCreate returns, which is after the request
		// below has been started.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.alarmInfos.clear();
				// The spinner shows only when a request went out.
				isRefreshing = mCamera != null;
				refreshLayout.setRefreshing(isRefreshing);
			}
		});

		// The request runs off the main thread, and only when a matching camera was found; the log
		// is requested from page 1. The shared list is emptied here, on the main thread.
		if (mCamera != null) {
			MainActivity.alarmInfos.clear();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The page number goes into the inner call-log payload, which is then wrapped
					// in the extension envelope with the get command and the alarm-log
					// sub-command.
					byte curPage = 1;
					mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ,
							ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_ALARMLOG, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent(curPage)));
				}
			}).start();
		}

		// isRefreshing blocks a second request while one is pending, and only the broadcast
		// receiver clears it. The shared list is emptied on every pull, even while a request is
		// pending; the spinner stays only while a request is pending.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh(){
				// Clearing and notifying together empties the screen at once, before any reply
				// arrives.
				MainActivity.alarmInfos.clear();
				mAdapter.notifyDataSetChanged();
				if (!isRefreshing && mCamera != null) {
					isRefreshing = true;
					Thread thr = new Thread(new Runnable() {
						@Override
						public void run() {
							byte curPage = 1;
							mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ,
									ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_ALARMLOG, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent(curPage)));
						}
					});
					thr.start();
				}
				refreshLayout.setRefreshing(isRefreshing);
			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// In landscape the same finish-on-navigation listener is attached again; the portrait
		// branch does nothing.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

		}
	}

	/**
	 * Maps the event code to a label: 0 gives alarm_io, 1 gives alarm_motion_detection, and any
	 * other value, for example 2 or -1, gives alarm_serial_port.
	 */
	private String getPhoneEvnetType(int evntType) {
		return (evntType == 0) ? this.getResources().getString(R.string.alarm_io)
				: (evntType == 1 ? this.getResources().getString(R.string.alarm_motion_detection)
				: this.getResources().getString(R.string.alarm_serial_port));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(dataReceiver);
	}

	/**
	 * Changes to MainActivity.alarmInfos reach the screen only after notifyDataSetChanged, because
	 * count and rows are read from that list at the moment of each call.
	 */
	public class PhoneRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private Context mContext = null;
		private LayoutInflater mInflater = null;

		public PhoneRecordAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * The view fields are left empty by the constructor and are filled in onCreateViewHolder.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			private ImageView lastFrame;
			private TextView  devName;
			private TextView  devStutas;
			private TextView  uid;

			public ItemViewHolder(View itemView) {
				super(itemView);
			}

		}

		@Override
		public int getItemCount() {
			// A null shared list shows as zero rows rather than failing.
			return MainActivity.alarmInfos != null ? MainActivity.alarmInfos.size() : 0;
		}

		/**
		 * Every row has the same door_alarm title, then the entry's date and its event label; for
		 * example an entry with eventType 1 shows the motion-detection string.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			((ItemViewHolder) viewHolder).devName.setText(R.string.door_alarm);
			((ItemViewHolder) viewHolder).devStutas.setText(MainActivity.alarmInfos.get(position).date);
			((ItemViewHolder) viewHolder).uid.setText(getPhoneEvnetType(MainActivity.alarmInfos.get(position).eventType));
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
			// attachToRoot is false because RecyclerView attaches the row itself, and passing the
			// parent still gives the row its layout params.
			View view = mInflater.inflate(R.layout.record_item, viewGroup, false);
			ItemViewHolder holder = new ItemViewHolder(view);
			holder.lastFrame = (ImageView) view.findViewById(R.id.img);
			holder.devName = (TextView) view.findViewById(R.id.devname);
			holder.devStutas = (TextView) view.findViewById(R.id.devstatus);
			holder.uid = (TextView) view.findViewById(R.id.uid);
			return holder;
		}
	}
}
