/*
 * Shows a grid of photos from one bucket passed in the launching Intent, lets the user tick them
 * with checkboxes, and deletes the ticked files in bulk from a toolbar popup. The bucket's image
 * list is shared by the grid adapter, the popup actions and the delete flow, which all read or
 * flip each item's isSelected flag. Deletion runs on a worker thread that collects removed items
 * in DELE_IMAGE_FILES. Then, on the UI thread, it strips them from the list and bucket, updates
 * the count, refreshes the grid and raises a MainActivity refresh flag. isDeleing, set before the
 * thread starts and cleared at the end, keeps the popup shut and checkboxes frozen meanwhile.
 */
package com.calterel.doorbell;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calterel.doorbell.bean.PhotoUpImageBucket;
import com.calterel.doorbell.bean.PhotoUpImageItem;
import com.calterel.doorbell.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridViewGalleryActivity extends AppCompatActivity {
    private static final int DEFAULT_LIST_SIZE = 20;//GridView显示的默认大小

    private String mFileName;
    private Toolbar toolbar;
    private ImageAdapter imageAdapter;
    private GridView gridview;
    private String imagesPath;
    /**
     * Assigned from the bucket's getImageList in onCreate; checkbox state in the grid is read from
     * this list by position.
     */
    public List<PhotoUpImageItem> IMAGE_FILES;
    private int Stutas = 0;

    /**
     * Filled on the worker thread with items whose file was deleted, then drained on the UI thread
     * after those items are removed from both lists.
     */
    public List<PhotoUpImageItem> DELE_IMAGE_FILES = new ArrayList<>();

    /**
     * True from the delete tap until the UI-thread cleanup; the toolbar button, controlPopDataRate
     * and each checkbox click check it.
     */
    private boolean isDeleing = false;
    PhotoUpImageBucket photoUpImageBucket;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();

        setContentView(R.layout.gridviewgalleryactivity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        ImageView file_opr = (ImageView) findViewById(R.id.file_opr);
        file_opr.setVisibility(View.VISIBLE);
        title.setText(getResources().getString(R.string.photo));
        toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The "imagelist" extra must hold a PhotoUpImageBucket, since its list is read right away.
        photoUpImageBucket = (PhotoUpImageBucket) getIntent().getSerializableExtra("imagelist");
        IMAGE_FILES = photoUpImageBucket.getImageList();
        // Clears every flag so the grid opens with nothing ticked, whatever the serialized bucket
        // carried.
        for (PhotoUpImageItem imageItem : IMAGE_FILES) {
            imageItem.isSelected = false;
        }

        // The adapter gets the same list reference, so later setData(IMAGE_FILES) calls just
        // trigger a redraw.
        imageAdapter = new ImageAdapter(GridViewGalleryActivity.this, IMAGE_FILES);
        gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(imageAdapter);//设置选择图片的适配器

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        file_opr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDeleing) {
                    controlPopDataRate();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape rebinds the navigation listener to the same finish action set in onCreate.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    private void controlPopDataRate() {
        if (!isDeleing) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // The visible display frame starts below the status bar, so its top equals the status
            // bar height.
            int statusBarHeight = frame.top;
            // Despite its name this is the vertical offset: it is passed as y to showAtLocation.
            // For example, a 72px status bar plus a 168px action bar places the popup 240px from
            // the top.
            int xOffset = statusBarHeight + getSupportActionBar().getHeight();
            // Passed as x; with Gravity.RIGHT it is measured in from the right edge, giving a 5dp
            // margin.
            int yOffset = Utils.Dp2Px(GridViewGalleryActivity.this, 5);
            View popv_stream = getLayoutInflater().inflate(R.layout.popup_file, null);
            final Button all = (Button) popv_stream.findViewById(R.id.all);
            final Button deselect = (Button) popv_stream.findViewById(R.id.deselect);
            final Button dele = (Button) popv_stream.findViewById(R.id.dele);

            final PopupWindow popupWindow_st = new PopupWindow(popv_stream,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow_st.dismiss();
                    Stutas = 1;
                    for (PhotoUpImageItem imageItem : IMAGE_FILES) {
                        imageItem.isSelected = true;

                    }
                    imageAdapter.setData(IMAGE_FILES);
                }
            });
            deselect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow_st.dismiss();
                    Stutas = 2;
                    // This action inverts each flag rather than clearing them. With items 0 and 2
                    // of four ticked, items 1 and 3 end up ticked.
                    for (PhotoUpImageItem imageItem : IMAGE_FILES) {
                        if (imageItem.isSelected) {
                            imageItem.isSelected = false;
                        } else {
                            imageItem.isSelected = true;
                        }

                    }
                    imageAdapter.setData(IMAGE_FILES);
                }
            });
            dele.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow_st.dismiss();
                    // Block further file operations until the background deletion finishes
                    isDeleing = true;
                    // File and MediaStore deletes run off the UI thread; the loop reads flags that
                    // checkbox taps cannot change while isDeleing is true.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (PhotoUpImageItem imageItem : IMAGE_FILES) {
                                if (imageItem.isSelected) {
                                    // The boolean result is not used. A file that fails to delete
                                    // stays ticked and stays in the grid, because only successes
                                    // enter DELE_IMAGE_FILES.
                                    deleteImageAtPosition(imageItem);
                                }

                            }
                            // List changes and adapter refresh must run on the UI thread. They
                            // come after the loop, so IMAGE_FILES is not altered while it is being
                            // iterated.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IMAGE_FILES.removeAll(DELE_IMAGE_FILES);
                                    List<PhotoUpImageItem> photoList = photoUpImageBucket.getImageList();
                                    // If getImageList returns the same object as IMAGE_FILES, this
                                    // removes nothing more; either way the bucket then lacks the
                                    // deleted items.
                                    photoList.removeAll(DELE_IMAGE_FILES);
                                    // Emptied so the next delete starts fresh and does not remove
                                    // the same items again.
                                    DELE_IMAGE_FILES.clear();
                                    // The count follows the list: ten photos with three deleted
                                    // gives seven.
                                    photoUpImageBucket.setCount(photoList.size());
                                    imageAdapter.setData(IMAGE_FILES);
                                    MainActivity.isRefreshPoto = true;
                                    isDeleing = false;
                                }
                            });

                        }
                    }).start();


                }
            });
            // Focusable plus outside-touchable with a background drawable lets a tap outside or
            // the back key dismiss the popup; color 0 is fully transparent.
            popupWindow_st.setFocusable(true);
            popupWindow_st.setOutsideTouchable(true);
            popupWindow_st.setBackgroundDrawable(new ColorDrawable(
                    0));
            popupWindow_st.showAtLocation(toolbar, Gravity.TOP | Gravity.RIGHT, yOffset
                    , xOffset);

        }
    }

    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Source for getCount, getItem and image paths; after setData(IMAGE_FILES) it is the same
         * list that checkbox state is read from.
         */
        private List<PhotoUpImageItem> imagePaths;

        private ImageLoader imageLoader;
        private DisplayImageOptions options;

        public ImageAdapter(Context c, List<PhotoUpImageItem> imgPaths) {
            mContext = c;
            imagePaths = imgPaths;


            imageLoader = ImageLoader.getInstance();

            // One placeholder covers loading, empty URI and failure; images are cached in memory
            // and on disk and decoded with integer subsampling.
            options = new DisplayImageOptions.Builder()
                    // 设置图片下载期间显示的图片
                    .showStubImage(R.drawable.album_default_loading_pic)
                            // 设置图片Uri为空或是错误的时候显示的图片
                    .showImageForEmptyUri(R.drawable.album_default_loading_pic)
                            // 设置图片加载/解码过程中错误时候显示的图片
                    .showImageOnFail(R.drawable.album_default_loading_pic)
                            // 设置下载的图片是否缓存在内存中
                    .cacheInMemory(true)
                            // 设置下载的图片是否缓存在SD卡中
                    .cacheOnDisc(true)
                            // 设置图片以如何的编码方式显示
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                            // 设置图片的解码类型
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return imagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift after a deletion.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // Inflates a cell only when no recycled view is offered, and keeps its child views in
            // a tagged holder to skip repeated lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.photo_layout, null);

                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.photo);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set on every call because a recycled cell still shows the previous item's state.
            holder.checkBox.setChecked(IMAGE_FILES.get(position).isSelected);


            // Rebound on every call so the listener captures this cell's current position,
            // replacing the one left on a recycled view.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.print("aaaaaaaaaaaaaaaaaaaaaaaa");
                    // The running deletion reads the selection, so it stays as it is until then.
                    if (isDeleing) {
                        return;
                    }
                    // Only the flag flips; the checkbox already shows the new state from its own
                    // click, so no redraw is needed.
                    if (IMAGE_FILES.get(position).isSelected) {
                        IMAGE_FILES.get(position).isSelected = false;
                    } else {
                        IMAGE_FILES.get(position).isSelected = true;
                    }

                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(GridViewGalleryActivity.this, PhotoViewerActivity.class);
                    // The viewer receives the index and the whole bucket, so the position must
                    // index the bucket's list.
                    intent.putExtra("imgItemPosition", position);
                    intent.putExtra("imagelist",
                            photoUpImageBucket);
                    startActivity(intent);
                }
            });

            imageLoader.displayImage("file://" + imagePaths.get(position).getImagePath(), holder.imageView,
                    options);

            return convertView;
        }

        public void setData(List<PhotoUpImageItem> imgPaths) {
            imagePaths = imgPaths;
            notifyDataSetChanged();
        }

        public class ViewHolder {
            ImageView imageView;
            CheckBox checkBox;
        }

    }

    /**
     * Deletes the file, then removes the MediaStore row whose DATA column matches this path, so
     * the gallery index drops it too. The item is recorded in DELE_IMAGE_FILES only when the file
     * delete succeeded.
     */
    public final boolean deleteImageAtPosition(PhotoUpImageItem imagePath) {
        File file = new File(imagePath.getImagePath());
        boolean deleted = file.delete();
        // On failure nothing is recorded and the MediaStore is left untouched.
        if (!deleted) {
            return false;
        }
        // Recorded before the MediaStore delete, so the item leaves the grid even if no matching
        // row exists.
        DELE_IMAGE_FILES.add(imagePath);
        // An "=" match takes this exact path; "like" would read "_" and "%" as wildcards.
        String where = MediaStore.Images.Media.DATA + " = ?";
        // The number of rows removed is not checked; the method returns the file-delete result,
        // which is true at this point.
        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                where,
                new String[]{
                        imagePath.getImagePath()
                });
        return deleted;
    }


}
