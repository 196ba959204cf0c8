package com.calterel.doorbell;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Lists the recordings of the doorbell in the extras, DoorBellVideo/UID/ on external storage,
 * newest first, and plays the tapped one.
 */
public class LocalVideoActivity extends AppCompatActivity {
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_video);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.local_video));
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final File folder = new File(Environment.getExternalStorageDirectory(), "DoorBellVideo/" + getIntent().getStringExtra("dev_uid"));
		String[] names = folder.list();
		final String[] videos = names != null ? names : new String[0];
		// The names are the recording times, so the reverse order is newest first.
		Arrays.sort(videos, Collections.reverseOrder());
		videoView = (VideoView) findViewById(R.id.video_view);
		ListView list = (ListView) findViewById(R.id.video_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, videos));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				videoView.setVideoPath(new File(folder, videos[position]).getAbsolutePath());
				videoView.start();
			}
		});
	}
}
