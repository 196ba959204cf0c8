/*
 * Lists the devices in MainActivity.deviceList, each row showing its snapshot, nickname, status
 * and UID, and opens LocalVideoActivity for the row tapped. The adapter holds the very list object
 * that MainActivity exposes, so changes only need a redraw: one happens on every resume and on
 * each "data_update_receiver" broadcast. The receiver is registered from onCreate until onDestroy.
 * The RecyclerView is built once, returned again by each later onCreateView, and detached from its
 * old parent in onDestroyView so it can be reused.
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

public class VideoFragment extends Fragment {
	
	private final String TAG = "AA";
	/**
	 * Survives view destruction, so the same list view and adapter serve every onCreateView after
	 * the first.
	 */
	private RecyclerView recyclerViewVideo;
	private VideoAdapter videoAdapter;
	
	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		MyLog.i(TAG, "VideoFragment  onAttach__________________________________________");
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Registered before super.onCreate; getActivity is already set because onAttach runs
		// first. The matching unregister is in onDestroy, not onDestroyView, so broadcasts are
		// still handled while the view is gone.
		IntentFilter filter = new IntentFilter();
  		filter.addAction("data_update_receiver");
  		getActivity().registerReceiver(dataReceiver, filter);
		
		super.onCreate(savedInstanceState);
		MyLog.i(TAG, "VideoFragment  onCreate__________________________________________");
	}
	
	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		MyLog.i(TAG, "VideoFragment  onCreateView__________________________________________");
		// Only the first call builds the view; later calls return the stored one, which
		// onDestroyView has detached from its previous parent.
		if(recyclerViewVideo == null) {
			
			recyclerViewVideo = (RecyclerView) inflater.inflate(R.layout.record_fragment, container, false);
			recyclerViewVideo.setLayoutManager(new LinearLayoutManager(getActivity()));
			
			// Passes the shared list itself, so notifyDataSetChanged is enough to show items
			// MainActivity adds, removes or edits.
			videoAdapter = new VideoAdapter(getActivity(), MainActivity.deviceList);
			
			recyclerViewVideo.setAdapter(videoAdapter);
		}
		 
		 return recyclerViewVideo;
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	public void onStart() {
		
		super.onStart();
		MyLog.i(TAG, "VideoFragment  onStart___________________________________________");
	}
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		// videoAdapter exists here because onCreateView runs before onResume in the fragment
		// lifecycle.
		videoAdapter.notifyDataSetChanged();
		// Records which tab is showing in a static that other code can read.
		MainActivity.currFragTag = "video";
		MyLog.i(TAG, "VideoFragment  onResume___________________________________________");
	}


	@Override
    public void onPause() {
        
    	super.onPause();
        MyLog.i(TAG, "VideoFragment  onPause___________________________________________");
    }


	@Override
    public void onStop() {
        
    	super.onStop();
        MyLog.i(TAG, "VideoFragment  onStop___________________________________________");
    }


	@Override
	public void onDestroyView() {

		super.onDestroyView();
		MyLog.i(TAG, "VideoFragment  onDestroyView___________________________________________");
		
		// A view that still has a parent cannot be added to another container, so the view is
		// detached here to allow it to be returned again.
		if (recyclerViewVideo != null) {
	        ((ViewGroup)recyclerViewVideo.getParent()).removeView(recyclerViewVideo);
	    }
	}


	@Override
	public void onDestroy() {

		super.onDestroy();
		// Pairs with the register call in onCreate.
		getActivity().unregisterReceiver(dataReceiver);
		MyLog.i(TAG, "VideoFragment  onDestroy___________________________________________");
	}

	
	@Override
	public void onDetach() {
		super.onDetach();
		MyLog.i(TAG, "VideoFragment  onDetach___________________________________________");
	}
	
	
	public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<DeviceInfo> mList = null;
		private Context mContext = null;
		private LayoutInflater mInflater = null;
		
		public VideoAdapter(Context context, List<DeviceInfo> data) {
			
			mContext = context;
			mList = data;
			mInflater = LayoutInflater.from(mContext);
		}
		
		
		@Override
		public int getItemCount() {
			
			// A null list shows as an empty list rather than failing.
			return (mList != null) ? mList.size() : 0;
		}

		@Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        	
			// Captured for the click listener. A new listener is set on every bind, so a recycled
			// row opens the device it currently shows.
			final int itemPosition = position;
			((ItemViewHolder) viewHolder).lastFrame.setImageBitmap(mList.get(position).Snapshot);
        	((ItemViewHolder) viewHolder).devName.setText(mList.get(position).NickName);
        	((ItemViewHolder) viewHolder).devStutas.setText(mList.get(position).Status);
        	((ItemViewHolder) viewHolder).uid.setText(mList.get(position).UID);
        	
        	((ItemViewHolder) viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	// Set before leaving the list screen, so code elsewhere can tell that the main
                	// activity is being left on purpose.
                	App.isLeaveMainActivity = true;
        	    	// Reads from MainActivity.deviceList, the same object as mList, at the
        	    	// position captured when the row was bound.
        	    	DeviceInfo mDev=MainActivity.deviceList.get(itemPosition);
        	    	Bundle bundle = new Bundle();
        			// The target screen identifies the device by this UUID and UID pair;
        			// VoiceActivity reads the same two keys and matches both.
        			bundle.putString("dev_uuid", mDev.UUID);
        			bundle.putString("dev_uid", mDev.UID);
        			
        			Intent intent = new Intent();
        			intent.setClass(getActivity(), LocalVideoActivity.class);
        			intent.putExtras(bundle);
        			startActivity(intent);
    			}
        	});
        }

		@Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            
        	// Child views are looked up once per holder here, not on every bind. onBindViewHolder
        	// relies on every holder being an ItemViewHolder.
        	View view = mInflater.inflate(R.layout.record_item, viewGroup, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            holder.lastFrame=(ImageView) view.findViewById(R.id.img);
        	holder.devName=(TextView) view.findViewById(R.id.devname);
        	holder.devStutas=(TextView) view.findViewById(R.id.devstatus);
        	holder.uid=(TextView) view.findViewById(R.id.uid);
        	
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
	
	private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context local, Intent intent) {

			// Only redraws; the list contents themselves are changed elsewhere.
			videoAdapter.notifyDataSetChanged();
		}
	};
}
