/*
 * Shows the doorbell devices held in MainActivity's static deviceList and cameraList as a
 * RecyclerView list, and sends taps to the live view, edit, whitelist or settings screens. The two
 * lists are matched by index: row i describes deviceList entry i, and its camera is cameraList
 * entry i, and handlers that need both read them at the same index. A shared isEditStatus flag,
 * toggled from the options menu, switches the row icons and turns row and settings taps into edit
 * or delete actions. Refresh reconnects all cameras on a background task. Delete tears down one
 * camera, its push tokens, its snapshot files and its database rows. A broadcast receiver redraws
 * the list when data changes elsewhere.
 */
package com.calterel.doorbell;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.bean.WhiteListInfo;
import com.calterel.doorbell.constant.Constant;
import com.calterel.doorbell.db.DatabaseManager;
import com.calterel.doorbell.extcmd.ZILINKEXTCMD;
import com.calterel.doorbell.utils.MyLog;
import com.tencent.android.tpush.XGPushConfig;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;

import java.io.File;
import java.util.List;

public class DoorBellFragment extends Fragment {
    private RecyclerView listView;
    private BellListAdapter mAdapter;
    /**
     * Root view, inflated once in onCreateView and kept across view destruction, so the list and
     * adapter survive when the fragment's view is rebuilt.
     */
    private View view;
    private final String TAG = "AA";
    private App app;
    /**
     * Edit mode flag shared with the inner adapter, which reads and writes this field directly;
     * onOptionsItemSelected toggles it and onPrepareOptionsMenu forces it false when no cameras
     * remain.
     */
    private boolean isEditStatus = false;
    /**
     * Set before a refresh task starts and cleared in its onPostExecute on the UI thread, so
     * repeated taps on refresh cannot start overlapping reconnect passes.
     */
    private boolean isReConn = false;

    @Override
	public void onAttach(Activity context) {
		super.onAttach(context);
        MyLog.i(TAG, "DoorBellFragment   onAttach__________________________________________");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Needed for the framework to call onCreateOptionsMenu and onPrepareOptionsMenu, which
        // carry the edit toggle.
        setHasOptionsMenu(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.DATA_UPDATE_RECEIVER);
        // Registered with the activity here and unregistered in onDestroy, so the receiver lives
        // for the fragment's whole lifetime, not just while it is visible.
        getActivity().registerReceiver(dataReceiver, intentFilter);

		// Application object holding the shared iOTCListener that reconnDevice and deleteCam
		// register and unregister.
		app = (App)getActivity().getApplication();
        MyLog.i(TAG, "DoorBellFragment  onCreate__________________________________________");
	}

	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        MyLog.i(TAG, "DoorBellFragment  onCreateView__________________________________________");

        // Inflates and wires the layout only on the first call; later calls return the cached
        // view, which onDestroyView has detached from its old parent.
        if(view == null){
        view = getActivity().getLayoutInflater().inflate(R.layout.doorbell_fragment, container,
                false);
            Button addBell = (Button) view.findViewById(R.id.add_btn);
            Button refresh = (Button)view.findViewById(R.id.btnRefresh);
            listView = (RecyclerView) view.findViewById(R.id.list_item);
            listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            // The adapter ignores the list passed in and reads MainActivity.deviceList and
            // cameraList directly at bind and click time.
            mAdapter = new BellListAdapter(getActivity(),
                    MainActivity.deviceList);
            listView.setAdapter(mAdapter);
            addBell.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    // Adding is ignored while in edit mode; otherwise App.isLeaveMainActivity is
                    // set and the add screen is started through MainActivity's helper with
                    // REQUEST_CODE_CAMERA_ADD.
                    if (!isEditStatus) {
                        App.isLeaveMainActivity = true;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isEdit", false);
                        Intent intent = new Intent();
                        MainActivity mainActivity = ((MainActivity) getActivity());
                        mainActivity.startActivityForResult(intent, AddDeviceWayActivity.class, Constant.REQUEST_CODE_CAMERA_ADD);
                        getActivity().overridePendingTransition(R.anim.slide_bottom_in, R.anim.silde_bottom_out);
                    }
                }
            });

            refresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    System.out.println("isEditStatus = "+isEditStatus);
                    // Refresh does nothing in edit mode or while a previous reconnect pass is
                    // still running.
                    if (!isEditStatus) {
                        System.out.println("isReConn = "+isReConn);
                        if (!isReConn)
                        {
                            isReConn = true;
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // reconnDevice walks every camera; running it in
                                    // doInBackground keeps that work off the UI thread.
                                    reconnDevice();
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Runs on the UI thread after the pass finishes, reopening the
                                    // guard for the next tap.
                                    isReConn = false;
                                }
                            }.execute();
                        }
                    }
                }
            });
        }

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        MyLog.i(TAG, "DoorBellFragment   onActivityCreated__________________________________________");
	}

	@Override
	public void onStart() {
		super.onStart();
        MyLog.i(TAG, "DoorBellFragment  onStart___________________________________________");
	}

	@Override
	public void onResume() {
        // Redraws rows first so status changes made while another screen was in front show up on
        // return.
        mAdapter.notifyDataSetChanged();
        super.onResume();
        // Records this list as the current fragment in MainActivity's static tag.
        MainActivity.currFragTag= Constant.FRAGMENT_FLAG_CAMREA_LIST;
        MyLog.i(TAG,isEditStatus+ "   DoorBellFragment   onResume___________________________________________");
	}

	@Override
	public void onPause() {
		super.onPause();
        MyLog.i(TAG,isEditStatus+ "   DoorBellFragment  onPause___________________________________________");
	}

	@Override
	public void onStop() {
		super.onStop();
        MyLog.i(TAG, "DoorBellFragment  onStop___________________________________________");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        MyLog.i(TAG, "DoorBellFragment  onDestroyView___________________________________________");
		// The cached view is reused by the next onCreateView; removing it from its old parent
		// avoids the error Android raises when a view that already has a parent is added again.
		if(view != null){
	 		ViewGroup vg = (ViewGroup) view.getParent();
	 		vg.removeView(view);
	 	}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(dataReceiver);
        MyLog.i(TAG, "DoorBellFragment   onDestroy___________________________________________");
	}

	@Override
	public void onDetach() {
		super.onDetach();
        MyLog.i(TAG, "DoorBellFragment   onDetach___________________________________________");
	}

    /**
     * Any DATA_UPDATE_RECEIVER broadcast redraws all rows from the static lists; the intent's
     * extras are not read.
     */
    final private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Whatever is built here is cleared and rebuilt by onPrepareOptionsMenu, which the
        // framework calls before the menu is shown.
        getActivity().getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.add(getResources().getString(
                R.string.edit));
        MenuItemCompat.setShowAsAction(item,
                        MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item toggles edit mode, but only when at least one camera exists;
        // invalidateOptionsMenu then makes onPrepareOptionsMenu swap the menu resource.
        if (MainActivity.cameraList.size() > 0) {
            isEditStatus = !(isEditStatus);
            mAdapter.setEditStatus(isEditStatus);
            getActivity().invalidateOptionsMenu();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // In edit mode with cameras the main menu is inflated, otherwise the edit menu; for
        // example, after the last camera is deleted, a size of 0 forces isEditStatus back to false
        // so the list returns to normal mode.
        if (isEditStatus && MainActivity.cameraList.size() > 0) {
            getActivity().getMenuInflater().inflate(R.menu.main, menu);
        } else {
            if (MainActivity.cameraList.size() <= 0)
                isEditStatus = false;
            getActivity().getMenuInflater().inflate(R.menu.edit, menu);
            // Leaving edit mode rebinds the rows so delete icons turn back into settings icons.
            mAdapter.notifyDatas();
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    /**
     * Caches the views of one device_item row, looked up once per inflated row and reused on each
     * rebind.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.layout);
            lastFrame = (ImageView) itemView.findViewById(R.id.img);
            devName = (TextView) itemView.findViewById(R.id.devname);
            devStutas = (TextView) itemView.findViewById(R.id.devstatus);
            uid = (TextView) itemView.findViewById(R.id.uid);
            setting = (FrameLayout) itemView.findViewById(R.id.dell_set);
            setImg = (ImageView) itemView.findViewById(R.id.set_img);
            safeSetting = (FrameLayout) itemView.findViewById(R.id.safe_set);
            safeSetImg = (ImageView) itemView.findViewById(R.id.safe_img);

        }

        private LinearLayout layout;
        private ImageView lastFrame;
        private TextView devName;
        private TextView devStutas;
        private TextView uid;
        private FrameLayout setting;
        private ImageView setImg;
        private FrameLayout safeSetting;
        private ImageView safeSetImg;

    }

    /**
     * Inner, non-static class so it can reach the fragment's isEditStatus, getActivity and
     * mAdapter.
     */
    public class BellListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext = null;
        private LayoutInflater mInflater = null;

        public BellListAdapter(Context context, List<DeviceInfo> deviceInfoList) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);

        }

        @Override
        public int getItemCount() {
            return MainActivity.cameraList != null ? MainActivity.deviceList.size()
                    : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // Row data is read from deviceList at the holder's current adapter position, while the
            // click listeners below use the position captured at bind time.
            final DeviceInfo mDev = MainActivity.deviceList.get(viewHolder.getAdapterPosition());
            ((ItemViewHolder) viewHolder).lastFrame.setImageBitmap(mDev.Snapshot);
            ((ItemViewHolder) viewHolder).devName.setText(mDev.NickName);
            // Status holds a string resource id, with -1 meaning no status text; for example, -1
            // blanks the label instead of calling getString.
            if (mDev.Status != -1)
                ((ItemViewHolder) viewHolder).devStutas.setText(getActivity()
                        .getResources().getString(mDev.Status));
            else
                ((ItemViewHolder) viewHolder).devStutas.setText("");
            ((ItemViewHolder) viewHolder).uid.setText(mDev.UID);

            // Edit mode swaps the settings icon for a delete icon; setEditStatus rebinds every row
            // so the swap shows at once.
            if (isEditStatus) {
                ((ItemViewHolder) viewHolder).setImg
                        .setImageResource(R.drawable.delete);
            } else {
                ((ItemViewHolder) viewHolder).setImg
                        .setImageResource(R.drawable.dell_set_bt);
            }
            // The whitelist button shows only for devices not marked isSafe.
            if (!mDev.isSafe) {
                ((ItemViewHolder) viewHolder).safeSetting.setVisibility(View.VISIBLE);
            } else {
                ((ItemViewHolder) viewHolder).safeSetting.setVisibility(View.GONE);
            }

            ((ItemViewHolder) viewHolder).layout
                    .setOnClickListener(new View.OnClickListener() {

                        // Reads the device and camera at the bound position and packs the
                        // connection details into a bundle used by the edit and live branches.
                        public void onClick(View v) {
                            DeviceInfo mDev = MainActivity.deviceList
                                    .get(position);
                            MyCamera camera = MainActivity.cameraList.get(position);
                            Bundle bundle = new Bundle();
                            bundle.putString("dev_uid", mDev.UID);
                            bundle.putString("dev_uuid", mDev.UUID);
                            bundle.putString("dev_nickname", mDev.NickName);
                            bundle.putString("view_acc", mDev.View_Account);
                            bundle.putString("view_pwd", mDev.View_Password);
                            bundle.putInt("camera_channel", mDev.ChannelIndex);

                            // Three outcomes: edit mode opens AddBellActivity with isEdit true for
                            // REQUEST_CODE_CAMERA_EDIT; an offline device is reconnected in place;
                            // an online one opens LiveActivity.
                            if (isEditStatus) {
                                App.isLeaveMainActivity = true;
                                Intent intent = new Intent();
                                bundle.putBoolean("isEdit", true);
                                intent.putExtras(bundle);
                                MainActivity mainActivity = ((MainActivity) getActivity());
                                mainActivity.startActivityForResult(intent, AddBellActivity.class, Constant.REQUEST_CODE_CAMERA_EDIT);
                                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            } else if (!mDev.Online) {
                                // Cleared here, whereas reconnDevice sets it true for every device
                                // during a refresh.
                                mDev.isGetUserListInfo = false;
                                // Drops any old session, then reconnects by UID, starts the
                                // default AV channel with the view credentials, and asks for
                                // device info, supported streams and the doorbell user config;
                                // this branch does not leave the list.
                                camera.disconnect();
                                camera.connect(mDev.UID);
                                camera.start(Camera.DEFAULT_AV_CHANNEL, mDev.View_Account, mDev.View_Password);
                                camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                                camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                                camera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_USERCFG, null));
                                return;
                            } else if (mDev.Online) {
                                App.isLeaveMainActivity = true;
                                Intent itent = new Intent();
                                itent.putExtras(bundle);
                                MainActivity mainActivity = ((MainActivity) getActivity());
                                // Starts LiveActivity as the root of a new task kept out of
                                // recents, clearing whatever task it would land in.
                                itent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                mainActivity.startActivity(itent, LiveActivity.class);
                                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        }
                    });

            ((ItemViewHolder) viewHolder).safeSetting
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DeviceInfo mDev = MainActivity.deviceList.get(position);
                            // Whitelist settings open only for online devices, with request code 2
                            // on the activity; offline taps are ignored.
                            if(mDev.Online){
                                Bundle bundle = new Bundle();
                                Intent intent = new Intent();
                                bundle.putString("dev_uid", mDev.UID);
                                bundle.putString("dev_uuid", mDev.UUID);
                                intent.putExtras(bundle);
                                intent.setClass(getActivity(),WhiteListSetActivity.class);
                                getActivity().startActivityForResult(intent, 2);
                                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        }
                    });

            ((ItemViewHolder) viewHolder).setting
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            DeviceInfo mDev = MainActivity.deviceList
                                    .get(position);
                            MyCamera camera1 = MainActivity.cameraList.get(position);
                            // First entry of the device's user list, compared with the view
                            // account to decide admin rights.
                            WhiteListInfo userInfo = mDev.userInfos[0];
                            // Outside edit mode on an online device, settings open only when the
                            // view account equals the name of the first user entry; for example,
                            // account "admin" against a first entry "guest" shows the admin-rights
                            // toast. Offline taps outside edit mode do nothing.
                            if (!isEditStatus && mDev.Online) {
                                if (userInfo != null && mDev.View_Account.equals(userInfo.name)) {
                                    App.isLeaveMainActivity = true;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("dev_uid", mDev.UID);
                                    bundle.putString("dev_uuid", mDev.UUID);
                                    Intent itent = new Intent();
                                    itent.putExtras(bundle);
                                    MainActivity mainActivity = ((MainActivity) getActivity());
                                    mainActivity.startActivityForResult(itent, SetBellActivity.class, 0);
                                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                }else{
                                    Toast.makeText(getActivity(),getResources().getString(R.string.tips_need_administrator_rights),Toast.LENGTH_LONG).show();
                                }
                            } else if (isEditStatus) {

                                // In edit mode the same button deletes the device, after a Yes/No
                                // confirmation built below.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Yes button clicked
                                                final DeviceInfo mDev = MainActivity.deviceList.get(position);

                                                final MyCamera camera = MainActivity.cameraList.get(position);
                                                // deleteCam does network sends, a sleep and database
                                                // work, so it runs in doInBackground; onPostExecute
                                                // then redraws the list.
                                                new AsyncTask<Void, Void, Void>() {
                                                    @Override
                                                    protected Void doInBackground(Void... params) {
                                                        deleteCam(camera, mDev);
                                                        return null;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(Void aVoid) {
                                                        super.onPostExecute(aVoid);
                                                        mAdapter.notifyDataSetChanged();
                                                    }
                                                }.execute();

                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // No button clicked
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getResources().getString(
                                        R.string.dlgAreYouSureToDeleteThisCamera))
                                        .setPositiveButton(getResources()
                                                .getString(R.string.dlgDeleteCameraYes), dialogClickListener)
                                        .setNegativeButton(getResources()
                                                .getString(R.string.dlgDeleteCameraNo), dialogClickListener)
                                        .show();
                            }
                        }
                    });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            // The second parameter is the view type RecyclerView passes, not a position; it is
            // ignored because every row uses device_item.
            View view = mInflater.inflate(R.layout.device_item, viewGroup, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            return holder;
        }

        /**
         * Writes the fragment's isEditStatus and rebinds all rows, which is how the menu toggle
         * reaches row icons and click behaviour.
         */
        public void setEditStatus(boolean isEditSt) {
            isEditStatus = isEditSt;
            notifyDataSetChanged();
        }

        /**
         * Used by onPrepareOptionsMenu to rebind rows without changing the edit flag.
         */
        public void notifyDatas() {
            notifyDataSetChanged();
        }

    }

    /**
     * Runs on a background thread: sends delete-token requests for both push services, tears the
     * camera down, removes the pair from the static lists on the UI thread, then deletes its
     * snapshot files and database rows.
     */
    public void deleteCam(final MyCamera selectedCamera, final DeviceInfo selectedDevice) {
        // Asks the camera to drop this phone's XGPushConfig token, tagged with the device
        // nickname; the next line does the same for the JPushInterface registration ID.
        selectedCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_PUSH_DEL_TOKEN, 0, ZILINKEXTCMD.ZILINKPUSHTOKENCONFIGBUF.parseContent(Constant.MOBILETYPE, XGPushConfig.getToken(getActivity().getApplication()), "YOUR_XG_ACCESS_ID", "YOUR_XG_ACCESS_KEY", "YOUR_XG_SECRET_KEY", Constant.DELEXINGGE, selectedDevice.NickName)));
        selectedCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_PUSH_DEL_TOKEN, 0, ZILINKEXTCMD.ZILINKPUSHTOKENCONFIGBUF.parseContent(Constant.MOBILETYPEJPUSH, JPushInterface.getRegistrationID(getActivity().getApplicationContext()), "YOUR_JPUSH_APP_KEY", "YOUR_JPUSH_APP_KEY", "YOUR_JPUSH_MASTER_SECRET", Constant.DELEXINGGE, selectedDevice.NickName)));
        try {
            // Waits 200 ms after queueing the two token requests so they go out before the channel
            // is stopped and the session closed.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Stops the channel, closes the session and detaches the shared listener, so no more
        // callbacks arrive for this camera.
        selectedCamera.stop(Camera.DEFAULT_AV_CHANNEL);
        selectedCamera.disconnect();
        selectedCamera.unregisterIOTCListener(app.iOTCListener);
        // Both lists are changed together to keep cameraList and deviceList aligned by index, on
        // the UI thread, where the adapter reads them. Once the last camera is removed, rebuilding
        // the menu lets onPrepareOptionsMenu switch edit mode off.
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.cameraList.remove(selectedCamera);
                MainActivity.deviceList.remove(selectedDevice);
                mAdapter.notifyDataSetChanged();
                if(MainActivity.cameraList.size()==0)
                {
                    activity.invalidateOptionsMenu();
                }
            }
        });
        DatabaseManager manager = new DatabaseManager(this.getActivity());
        SQLiteDatabase db = manager.getReadableDatabase();
        // Column index 2 read below is file_path, the third name in this projection.
        Cursor cursor = db.query("snapshot", new String[]{"_id", "dev_uid", "file_path", "time"},"dev_uid = ?", new String[]{String.valueOf(selectedDevice.UID)}, null, null, null);
        // Deletes each snapshot image on disk before its rows are removed, since those rows are
        // the only record of the paths here.
        while (cursor.moveToNext()) {
            String file_path = cursor.getString(2);
            File file = new File(file_path);
            if (file.exists()) file.delete();
        }
        cursor.close();
        db.close();
        // The snapshot rows and then the device row are removed by UID through DatabaseManager,
        // after the files are gone.
        manager.removeSnapshotByUID(selectedDevice.UID);
        manager.removeDeviceByUID(selectedDevice.UID);
    }

    /**
     * Runs on the refresh task's background thread; every camera is disconnected and unhooked
     * first, then each is reconnected in list order.
     */
    public void reconnDevice() {
        for (MyCamera camera : MainActivity.cameraList) {
            camera.disconnect();
            camera.unregisterIOTCListener(app.iOTCListener);
        }
        for (int i = 0; i < MainActivity.cameraList.size(); i++) {
            MyCamera selectedCamera = MainActivity.cameraList.get(i);
            // Camera i is paired with device i, so the two static lists must be the same length
            // and in the same order.
            DeviceInfo selectedDevice = MainActivity.deviceList.get(i);
            // Set true here, unlike the single-device reconnect in the row click, which sets it
            // false.
            selectedDevice.isGetUserListInfo = true;
            // The listener is registered again before connect so callbacks from the new session
            // reach the app's shared handler.
            selectedCamera.registerIOTCListener(app.iOTCListener);
            selectedCamera.connect(selectedDevice.UID);
            selectedCamera.start(Camera.DEFAULT_AV_CHANNEL, selectedDevice.View_Account, selectedDevice.View_Password);
            // Same three requests as the row-click reconnect, with the stream and device info
            // requests in swapped order.
            selectedCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
            selectedCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
            selectedCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.ZILINK_DBELL_GET_PARAMS, ZILINKEXTCMD.ZILINK_DBELL_PARAMS_USERCFG, null));
        }
    }
}
