/*
 * Lets the user pick a ring sound from a fixed list, plays a preview of it, and saves the choice
 * under "music" in the "musicPath" preferences. ringNames and ringID are parallel arrays: the list
 * shows the names, the preference stores the raw resource id, and onCreate turns the stored id
 * back into a row index in pos. Tapping a different row updates pos, plays the sound or stops
 * playback for "None", commits the new id and redraws so the check mark moves. A single
 * MediaPlayer is released before each new preview and again in onDestroy.
 */
package com.calterel.doorbell;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class RingSetupActivity extends AppCompatActivity {
	private final String TAG = "AddBellActivity";
	private Toolbar toolbar;
	private RecyclerView recyclerView;
	private RingAdapter mAdapter;

	private SharedPreferences musicPath;
	/**
	 * Index i here matches index i in ringID; index 0, "None", pairs with -1 because it has no
	 * sound.
	 */
	private String[] ringNames = { "None", "alarmsos.wav", "china.wav", "dj.wav", "happy.wav", "notify.wav",
			"phone2.wav", "shix.mp3", "sound.mp3", "water.wav" };
	private int[] ringID = { -1, R.raw.alarmsos, R.raw.china, R.raw.dj, R.raw.happy, R.raw.notify, R.raw.phone2,
			R.raw.shix, R.raw.sound, R.raw.water };

	private MediaPlayer player;

	/**
	 * Row index of the selection in ringNames once onCreate has converted it from the stored id.
	 */
	private int pos = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_setup);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.ring_set));
		toolbar.setNavigationIcon(R.drawable.ic_ab_up_white);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		musicPath = getSharedPreferences("musicPath", MODE_PRIVATE);
		// Still the stored resource id at this point, not an index.
		pos = musicPath.getInt("music", 7);

		// Maps the id to its row, e.g. a stored R.raw.dj gives pos 3 and a stored -1 gives 0. If
		// no entry matches, the value is used unchanged as an index, which is how the default 7
		// selects row 7, "shix.mp3".
		for (int i = 0; i < ringID.length; i++) {
			if (pos == ringID[i]) {
				pos = i;
				break;
			}
		}

		recyclerView = (RecyclerView) findViewById(R.id.ring_list);
		// 1 is LinearLayoutManager's vertical orientation.
		recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
		mAdapter = new RingAdapter(this);
		recyclerView.setAdapter(mAdapter);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In landscape the navigation button is bound again to finish the activity.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	public class RingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private Context mContext = null;
		private LayoutInflater mInflater = null;

		public RingAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getItemCount() {
			return ringNames != null ? ringNames.length : 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			((ItemViewHolder) viewHolder).ringName.setText(ringNames[position]);
			((ItemViewHolder) viewHolder).choice.setVisibility(View.INVISIBLE);

			// Every row is reset to hidden first because recycled holders keep the look of their
			// last item; only the row at pos gets the check mark and the primary colour.
			if (pos == position) {
				((ItemViewHolder) viewHolder).choice.setVisibility(View.VISIBLE);
				((ItemViewHolder) viewHolder).ringName.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
			} else {
				((ItemViewHolder) viewHolder).ringName.setTextColor(getResources().getColor(android.R.color.darker_gray));
			}

			((ItemViewHolder) viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the row already selected does nothing, so the preview is not
					// replayed.
					if (pos != position) {
						pos = position;
						SharedPreferences.Editor editor = musicPath.edit();
						// Row 0 stops any preview instead of playing one, and stores -1.
						if (position != 0) {
							playMusic(ringID[position]);
						}else{
							resetPlayer();
						}
						// Saves the resource id, not the row index; onCreate reverses this
						// mapping.
						editor.putInt("music", ringID[position]);
						// commit writes synchronously, before the list is redrawn.
						editor.commit();
						notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
			View view = mInflater.inflate(R.layout.ring_item, viewGroup, false);
			ItemViewHolder holder = new ItemViewHolder(view);
			holder.choice = (ImageView) view.findViewById(R.id.choice);
			holder.ringName = (TextView) view.findViewById(R.id.ring_name);
			return holder;
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {

			private ImageView choice;
			private TextView ringName;

			public ItemViewHolder(View itemView) {
				super(itemView);
			}
		}
	}

	private void playMusic(int resid) {
		// Releases the previous preview first so only one player exists at a time.
		resetPlayer();
		player = MediaPlayer.create(this, resid);
		player.setLooping(false);
		player.start();
	}

	/**
	 * Does nothing if no preview was started; afterwards player is always null.
	 */
	private void resetPlayer() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	@Override
	protected void onDestroy() {
		resetPlayer();
		super.onDestroy();
	}
}
