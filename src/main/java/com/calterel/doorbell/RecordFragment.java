/*
 * Shows the device list held in MainActivity.deviceList as rows of snapshot, nickname, status and
 * UID, and opens a screen for a device when its row is tapped. The fragment keeps one RecyclerView
 * across view recreation: onCreateView builds it once, and onDestroyView detaches it from its
 * parent so the same view can be returned next time. The adapter keeps a reference to that shared
 * list rather than a copy, so refreshing is only notifyDataSetChanged. The refresh runs on every
 * resume and whenever a "data_update_receiver" broadcast arrives, and the receiver is registered
 * from onCreate to onDestroy.
 */
package com.calterel.doorbell;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.utils.MyLog;

import java.util.List;

public class RecordFragment extends Fragment {
	/**
	 * Null until the first onCreateView, then reused for the rest of the fragment's life.
	 */
	private RecyclerView recyclerViewRecord;
	/**
	 * Built together with recyclerViewRecord; onResume and dataReceiver call it, so both rely on
	 * onCreateView having run first.
	 */
	private RecordAdapter recordAdapter;

	private final String TAG = "AA";

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		MyLog.i(TAG, "RecordFragment  onAttach__________________________________________");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered on the host activity before super.onCreate, and paired with the unregister in
		// onDestroy; dropping either side leaves the receiver leaked or unregistered twice.
		IntentFilter filter = new IntentFilter();
		filter.addAction("data_update_receiver");
		getActivity().registerReceiver(dataReceiver, filter);
		super.onCreate(savedInstanceState);
		MyLog.i(TAG, "RecordFragment  onCreate__________________________________________");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.i(TAG, "RecordFragment  onCreateView__________________________________________");
		// Only the first call inflates; later calls return the same view, which onDestroyView has
		// already taken out of its old parent, since a view may have just one parent.
		if (recyclerViewRecord == null) {
			recyclerViewRecord = (RecyclerView) inflater.inflate(R.layout.record_fragment, container, false);
			recyclerViewRecord.setLayoutManager(new LinearLayoutManager(getActivity()));
			// The list is passed by reference, so changes made to MainActivity.deviceList
			// elsewhere appear after notifyDataSetChanged.
			recordAdapter = new RecordAdapter(getActivity(), MainActivity.deviceList);
			recyclerViewRecord.setAdapter(recordAdapter);
		}
		return recyclerViewRecord;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		MyLog.i(TAG, "RecordFragment  onStart___________________________________________");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws every row from the shared list, picking up changes made while the fragment was
		// not shown.
		recordAdapter.notifyDataSetChanged();
		// Marks this fragment as the one currently on screen.
		MainActivity.currFragTag = "record";
		MyLog.i(TAG, "RecordFragment  onResume___________________________________________");
	}

	@Override
	public void onPause() {
		super.onPause();
		MyLog.i(TAG, "RecordFragment  onPause___________________________________________");
	}

	@Override
	public void onStop() {
		super.onStop();
		MyLog.i(TAG, "RecordFragment  onStop___________________________________________");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MyLog.i(TAG, "RecordFragment  onDestroyView___________________________________________");
		// Removing the view here lets onCreateView add the same RecyclerView to a new container
		// without an already-has-a-parent error.
		if (recyclerViewRecord != null) {
			((ViewGroup) recyclerViewRecord.getParent()).removeView(recyclerViewRecord);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from the same activity it was registered on in onCreate.
		getActivity().unregisterReceiver(dataReceiver);
		MyLog.i(TAG, "RecordFragment  onDestroy___________________________________________");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		MyLog.i(TAG, "RecordFragment  onDetach___________________________________________");
	}

	/**
	 * Reads nothing from the intent; any broadcast with the registered action triggers a full
	 * redraw.
	 */
	private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			recordAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Binds each DeviceInfo to a record_item row; a null list counts as zero rows.
	 */
	public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<DeviceInfo> mList = null;
		private Context mContext = null;
		private LayoutInflater mInflater = null;

		public RecordAdapter(Context context, List<DeviceInfo> list) {
			mContext = context;
			mList = list;
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getItemCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			((ItemViewHolder) viewHolder).lastFrame.setImageBitmap(mList.get(position).Snapshot);
			((ItemViewHolder) viewHolder).devName.setText(mList.get(position).NickName);
			((ItemViewHolder) viewHolder).devStutas.setText(mList.get(position).Status);
			((ItemViewHolder) viewHolder).uid.setText(mList.get(position).UID);
			((ItemViewHolder) viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks the device up in MainActivity.deviceList at click time, using the
					// position the row was bound with. recordChoice picks the screen: 0 opens
					// ImcomingTelephamActivity, 1 opens AlarmEventRecordActivity, and any other
					// value starts nothing.
					DeviceInfo mDev = MainActivity.deviceList.get(position);
					// Set on every tap, before the recordChoice check, so it changes even when no
					// screen is started.
					App.isLeaveMainActivity = true;
					Bundle extras = new Bundle();
					// Both target screens get the device under these two keys.
					extras.putString("dev_uuid", mDev.UUID);
					extras.putString("dev_uid", mDev.UID);
					Intent intent = new Intent();
					if (MainActivity.recordChoice == 0) {
						intent.setClass(getActivity(), ImcomingTelephamActivity.class);
						intent.putExtras(extras);
						startActivity(intent);
					} else if (MainActivity.recordChoice == 1) {
						intent.setClass(getActivity(), AlarmEventRecordActivity.class);
						intent.putExtras(extras);
						startActivity(intent);
					}
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
			// Finds the four child views once per holder so that binding only sets their contents.
			View view = mInflater.inflate(R.layout.record_item, viewGroup, false);
			ItemViewHolder holder = new ItemViewHolder(view);
			holder.lastFrame = (ImageView) view.findViewById(R.id.img);
			holder.devName = (TextView) view.findViewById(R.id.devname);
			holder.devStutas = (TextView) view.findViewById(R.id.devstatus);
			holder.uid = (TextView) view.findViewById(R.id.uid);
			return holder;
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			private ImageView lastFrame;
			private TextView devName;
			private TextView devStutas;
			private TextView uid;

			public ItemViewHolder(View itemView) {
				super(itemView);
			}
		}
	}
}
