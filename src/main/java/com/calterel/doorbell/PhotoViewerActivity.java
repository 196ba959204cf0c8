/*
 * Shows one bucket's snapshot paths, passed in the intent, in a full-screen pager. The toolbar is
 * set up as an up button that only finishes the screen. A PagerAdapter builds one ImageView per
 * page from the file path and removes it when the pager drops that page. The start page comes from
 * a second extra, which is read only after the adapter is set.
 */
package com.calterel.doorbell;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.doorbell.bean.PhotoUpImageBucket;
import com.calterel.doorbell.bean.PhotoUpImageItem;

import java.util.List;

/**
 * Shows the pictures of the bucket in "imagelist" one at a time, starting at "imgItemPosition";
 * swiping reaches the others.
 */
public class PhotoViewerActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_viewer);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.photo));
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The "imagelist" extra must hold a PhotoUpImageBucket. If it is missing, the cast yields
		// null and getImageList throws.
		final List<PhotoUpImageItem> images = ((PhotoUpImageBucket) getIntent().getSerializableExtra("imagelist")).getImageList();
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Identity holds here because instantiateItem returns the ImageView itself as the
				// page key.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(PhotoViewerActivity.this);
				// The full file is decoded on the main thread each time a page is created.
				// decodeFile returns null for an unreadable file, which leaves that page blank.
				image.setImageBitmap(BitmapFactory.decodeFile(images.get(position).getImagePath()));
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// This must follow setAdapter, since the pager has no pages to move to before that. A
		// missing extra starts at page 0.
		pager.setCurrentItem(getIntent().getIntExtra("imgItemPosition", 0));
	}
}
