/*
 * Lists one row per device in MainActivity.deviceList, each with its name, UID, snapshot count and
 * the first snapshot as a thumbnail. When MainActivity.isRefreshPoto is set, onStart runs
 * PhotoUpAlbumHelper, whose callback passes a map of image buckets keyed by device UID to the
 * adapter through setmList. Tapping a row that has snapshots opens GridViewGalleryActivity with
 * that device's bucket; otherwise it shows a toast. The inflated view is kept in a field and
 * reused across onCreateView calls, so onDestroyView detaches it from its old parent.
 */
package com.calterel.doorbell;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.doorbell.bean.DeviceInfo;
import com.calterel.doorbell.bean.PhotoUpImageBucket;
import com.calterel.doorbell.bean.PhotoUpImageItem;
import com.calterel.doorbell.constant.Constant;
import com.calterel.doorbell.utils.MyLog;
import com.calterel.doorbell.utils.PhotoUpAlbumHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureFragment extends Fragment {
    private final String TAG = "PictureFragment";
    private View view;
    private RecyclerView recyclerView;
    private PhotoAdapter mAdapter;
    private PhotoUpAlbumHelper photoUpAlbumHelper;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MyLog.i(TAG, " PictureFragment  onAttach__________________________________________");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.DATA_UPDATE_RECEIVER);

        super.onCreate(savedInstanceState);
        MyLog.i(TAG, "PictureFragment onCreate__________________________________________");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.i(TAG, "PictureFragment onCreateView__________________________________________");
        /*
         * When the view is not null, means is not the first time to create,
		 * we don't have to inflate the layout
		 */
        if (view == null) {
            // Inflating only on the first call keeps the RecyclerView and adapter across view
            // recreation. The container supplies layout params, but attachToRoot is false because
            // the fragment manager adds the view itself.
            view = getActivity().getLayoutInflater().inflate(
                    R.layout.record_fragment, container, false);
            //初始化控件
            recyclerView = (RecyclerView) view.findViewById(R.id.record_list);
            // A LinearLayoutManager with no orientation argument stacks the rows vertically.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            //设置适配器
            mAdapter = new PhotoAdapter(getActivity(), MainActivity.deviceList);
            recyclerView.setAdapter(mAdapter);
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyLog.i(TAG, "PictureFragment   onActivityCreated__________________________________________");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before loading, so later starts skip the reload until other code
        // sets it again.
        if (MainActivity.isRefreshPoto) {
            MainActivity.isRefreshPoto = false;
            loadData();
        }
        MyLog.i(TAG, "PictureFragment   onStart___________________________________________");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment as the current one in shared static state, using the tag string
        // exactly as written.
        MainActivity.currFragTag = "pictuer";
        MyLog.i(TAG, "PictureFragment   onResume___________________________________________");
    }

    @Override
    public void onPause() {
        super.onPause();
        MyLog.i(TAG, "PictureFragment   onPause___________________________________________");
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLog.i(TAG, "PictureFragment   onStop___________________________________________");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyLog.i(TAG, "PictureFragment    onDestroyView___________________________________________");
        // Because onCreateView returns the same view object again, it must leave its old parent
        // first. Android rejects adding a child that still has a parent.
        if (view != null) {
            ViewGroup vg = (ViewGroup) view.getParent();
            vg.removeView(view);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.i(TAG, "PictureFragment   onDestroy___________________________________________");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyLog.i(TAG, "PictureFragment   onDetach___________________________________________");
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // The callback is registered before execute so the result reaches the adapter. It re-reads
        // MainActivity.deviceList together with the new bucket map.
        photoUpAlbumHelper = PhotoUpAlbumHelper.getHelper();
        photoUpAlbumHelper.init(getActivity());
        photoUpAlbumHelper.setGetAlbumList(new PhotoUpAlbumHelper.GetAlbumList() {
            @Override
            public void getAlbumList(Map<String, PhotoUpImageBucket> list) {
                mAdapter.setmList(MainActivity.deviceList, list);
            }
        });
        photoUpAlbumHelper.execute(true);
    }


    /*
    **************************************************  内部类  *************************************************************
    */

    public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Row data, held by reference; setmList and notifyData replace it.
         */
        private List<DeviceInfo> mList = null;
        /**
         * Buckets keyed by device UID. A device with no entry shows a count of 0 and an empty
         * thumbnail.
         */
        private Map<String, PhotoUpImageBucket> mImageBucketMap = new HashMap<>();
        private Context mContext = null;
        private ImageLoader imageLoader = ImageLoader.getInstance(); //图片加载器
        private LayoutInflater mInflater = null;
        private DisplayImageOptions options;

        public PhotoAdapter(Context context, List<DeviceInfo> list) {
            mContext = context;
            mList = list;
            this.mInflater = LayoutInflater.from(mContext);

            // Configures the shared ImageLoader singleton each time an adapter is built. LIFO
            // loads the most recently requested image first, and memory-cached bitmaps are limited
            // to 96 by 120 pixels.
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .discCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .memoryCacheExtraOptions(96, 120)
                    .build();
            imageLoader.init(configuration);
            // One placeholder drawable covers loading, an empty URI and failure. RGB_565 stores
            // two bytes per pixel, and IN_SAMPLE_INT subsamples by whole-number factors while
            // decoding.
            options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.album_default_loading_pic)
                    .showImageForEmptyUri(R.drawable.album_default_loading_pic)
                    .showImageOnFail(R.drawable.album_default_loading_pic)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of failing.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            ((ItemViewHolder) viewHolder).devName.setText(mList.get(position).NickName);
            // For example, a bucket with 5 images gives the status text "5(" plus the unit string
            // plus ")". A missing bucket gives "0(...)".
            PhotoUpImageBucket photoUpImageBucket = mImageBucketMap.get(mList.get(position).UID);
            ((ItemViewHolder) viewHolder).devStutas.setText((photoUpImageBucket != null ?
                    photoUpImageBucket.getCount() : 0) + "(" + getResources().getString(R.string.image_unit) + ")");
            ((ItemViewHolder) viewHolder).uid.setText(mList.get(position).UID);
            ((ItemViewHolder) viewHolder).itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The device is looked up in MainActivity.deviceList at the position
                            // captured during binding, not in mList. The row and the opened device
                            // match only while the adapter holds that same list.
                            DeviceInfo selectedDev = MainActivity.deviceList.get(position);
                            String mDevUID = selectedDev.UID;

                            PhotoUpImageBucket photoUpImageBucket = mImageBucketMap.get(mDevUID);
                            List<PhotoUpImageItem> photoUpImageItems = null;
                            if (photoUpImageBucket != null) {
                                photoUpImageItems = photoUpImageBucket.getImageList();
                            }
                            // With no bucket or an empty image list, the user gets a toast and
                            // nothing opens.
                            if (photoUpImageBucket == null || photoUpImageItems == null || photoUpImageItems.size() <= 0) {
                                String msg = getActivity().getText(R.string.tips_no_snapshot_found).toString();
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            App.isLeaveMainActivity = true;
                            Intent intent = new Intent(getActivity(), GridViewGalleryActivity.class);
                            // The gallery receives the UID under "snap" and the whole bucket under
                            // "imagelist". For that putExtra overload to apply, the bucket type
                            // must be Serializable or Parcelable.
                            intent.putExtra("snap", mDevUID);
                            intent.putExtra("imagelist", photoUpImageBucket);
                            startActivity(intent);
                        }
                    }
            );
            if (photoUpImageBucket != null) {
                imageLoader.displayImage("file://" + photoUpImageBucket.getImageList().get(0).getImagePath(),
                        ((ItemViewHolder) viewHolder).lastFrame, options);
            } else {
                // A recycled row drops the thumbnail of the device it showed before.
                imageLoader.cancelDisplayTask(((ItemViewHolder) viewHolder).lastFrame);
                ((ItemViewHolder) viewHolder).lastFrame.setImageDrawable(null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // The parent supplies layout params. RecyclerView attaches the row itself, so
            // attachToRoot is false.
            View view = mInflater.inflate(R.layout.record_item, viewGroup, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            return holder;
        }

        /**
         * Stores both references as given and redraws every row.
         */
        public void setmList(List<DeviceInfo> list, Map<String, PhotoUpImageBucket> map) {
            mList = list;
            mImageBucketMap = map;
            notifyDataSetChanged();
        }


        /**
         * Replaces only the device list; the bucket map from the last load stays in place.
         */
        public void notifyData(List<DeviceInfo> list) {
            mList = list;
            notifyDataSetChanged();
        }


    }

    /**
     * Finds the four child views by id once per row view, so binding does not search the view tree
     * again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView lastFrame;
        private TextView devName;
        private TextView devStutas;
        private TextView uid;

        public ItemViewHolder(View itemView) {
            super(itemView);
            lastFrame = (ImageView) itemView.findViewById(R.id.img);
            devName = (TextView) itemView.findViewById(R.id.devname);
            devStutas = (TextView) itemView.findViewById(R.id.devstatus);
            uid = (TextView) itemView.findViewById(R.id.uid);
        }
    }
}
