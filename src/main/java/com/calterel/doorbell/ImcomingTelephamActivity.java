/*
 * Shows the door-call log of one device. onCreate finds the matching MyCamera and DeviceInfo in
 * MainActivity's shared lists by UID and UUID, then sends a call-log request for page 1 on a new
 * thread. The records are held in MainActivity.phoneRecords, which this class only clears and
 * reads through PhoneRecordAdapter. A broadcast with action Constant.DATA_UPDATE_RECEIVER redraws
 * the list and ends the refresh. isRefreshing ties the spinner to one pending request: it is set
 * when a request is sent and cleared by that broadcast.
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

public class ImcomingTelephamActivity extends AppCompatActivity {


    private Toolbar toolbar;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView recyclerView;
    private PhoneRecordAdapter mAdapter;
    private MyCamera mCamera;
    private DeviceInfo mDevice;

    private SwipeRefreshLayout refreshLayout;
    private String mDevUID = "";
    private String mDevUUID;
    /**
     * True from the moment a request is sent until the update broadcast arrives; swipe-to-refresh
     * sends nothing while it is true.
     */
    private boolean isRefreshing = false;
    /**
     * Any broadcast matching the filter is taken as the reply. The intent is not read: the adapter
     * recounts MainActivity.phoneRecords and the spinner is hidden.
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
        setContentView(R.layout.record_detail_list);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.DATA_UPDATE_RECEIVER);
        // Registered before any request is sent, so a quick reply still reaches the adapter.
        // onDestroy unregisters it, and the two calls must stay paired.
        registerReceiver(dataReceiver, filter);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.call_log_record));
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.contentView);
        recyclerView = (RecyclerView) findViewById(R.id.record_list);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new PhoneRecordAdapter(this);
        recyclerView.setAdapter(mAdapter);

        // The device is identified by the extras dev_uid and dev_uuid, and both must match in the
        // lookups below.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mDevUID = bundle.getString("dev_uid");
            mDevUUID = bundle.getString("dev_uuid");
        }

        // Both UID and UUID must match, ignoring case, and the first match wins. When no camera
        // matches, mCamera stays null, no request is sent and the spinner is never shown.
        for (MyCamera camera : MainActivity.cameraList) {
            if (mDevUID.equalsIgnoreCase(camera.getUID())
                    && mDevUUID.equalsIgnoreCase(camera.getUUID())) {
                mCamera = camera;
                break;
            }
        }
        for (DeviceInfo dev : MainActivity.deviceList) {
            if (mDevUID.equalsIgnoreCase(dev.UID)
                    && mDevUUID.equalsIgnoreCase(dev.UUID)) {
                mDevice = dev;
                break;
            }
        }
        // Posted to the view's queue so it runs after onCreate returns and the layout is attached,
        // which lets the spinner appear. It shows only when a request went out.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.phoneRecords.clear();
                isRefreshing = mCamera != null;
                refreshLayout.setRefreshing(isRefreshing);
            }
        });

        if (mCamera != null) {
            // Sent off the main thread. It asks for page 1 of the call log as IOCtrl type 39169,
            // wrapping command 9002 with sub-command 10. The shared list is emptied here, on the
            // main thread.
            MainActivity.phoneRecords.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte curPage = 1;
                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_CALLLOG, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent(curPage)));
                }
            }).start();
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared on every pull, even when no request follows because one is
                // still pending or no camera matched. The spinner stays only while a request is
                // pending.
                MainActivity.phoneRecords.clear();
                mAdapter.notifyDataSetChanged();
                // The isRefreshing check stops a second request while the first is still
                // unanswered. The flag is set before the thread starts, so a quick second pull is
                // already blocked.
                if (!isRefreshing && mCamera != null) {
                    isRefreshing = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte curPage = 1;
                            mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_CALLLOG, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent(curPage)));
                        }
                    }).start();
                }
                // Worked cases: a pull while a request is pending leaves isRefreshing true and
                // keeps the spinner. A pull with no camera leaves it false and hides the spinner
                // the gesture just showed.
                refreshLayout.setRefreshing(isRefreshing);
            }
        });
        // The up arrow only finishes the activity; the receiver is released later in onDestroy.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImcomingTelephamActivity.this.finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the same finish listener is attached again; the portrait branch changes
        // nothing.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImcomingTelephamActivity.this.finish();
                }
            });
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**
     * Holds no records of its own. The row count and contents are read from the shared
     * MainActivity.phoneRecords list each time, and a null list counts as zero rows.
     */
    public class PhoneRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext = null;
        private LayoutInflater mInflater = null;

        public PhoneRecordAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getItemCount() {
            return MainActivity.phoneRecords != null ? MainActivity.phoneRecords.size() : 0;
        }

        /**
         * Each row shows the fixed door-call label, the record's date and, in red, the text from
         * getPhoneEvnetType for its user name and status. The cast relies on every holder coming
         * from onCreateViewHolder below.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ((ItemViewHolder) viewHolder).devName.setText(R.string.door_call);
            ((ItemViewHolder) viewHolder).devStutas.setText(MainActivity.phoneRecords.get(position).date);
            ((ItemViewHolder) viewHolder).uid.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            ((ItemViewHolder) viewHolder).uid.setText(getPhoneEvnetType(MainActivity.phoneRecords.get(position).usename, MainActivity.phoneRecords.get(position).stutas));
        }

        /**
         * Its view fields are filled in onCreateViewHolder after construction, not by the
         * constructor.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private ImageView lastFrame;
            private TextView devName;
            private TextView devStutas;
            private TextView uid;

            public ItemViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = mInflater.inflate(R.layout.record_item, viewGroup, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            holder.lastFrame = (ImageView) view.findViewById(R.id.img);
            holder.devName = (TextView) view.findViewById(R.id.devname);
            holder.devStutas = (TextView) view.findViewById(R.id.devstatus);
            holder.uid = (TextView) view.findViewById(R.id.uid);
            return holder;
        }
    }

    /**
     * Only status 1 counts as answered; it joins the user name, a space and the answer_call text.
     * Any other status, 0 included, gives the missed_call text with no name.
     */
    private String getPhoneEvnetType(String name, int evntType) {
        if (1 == evntType)
            return name + " " + getResources().getString(R.string.answer_call);
        else
            return getResources().getString(R.string.missed_call);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dataReceiver);
    }
}
