/*
 * Covers the pictures and videos tabs of the main screen, using files written straight into
 * external storage under DoorBellSnapshot and DoorBellVideo for each doorbell UID. The picture
 * tests go from the per-doorbell counts to the grid gallery and photo viewer, and through the
 * gallery's select, invert and delete menu. The video test goes from the tab to the video list and
 * its player. In both galleries the newer file is listed first.
 */
package com.calterel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import com.calterel.doorbell.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

public class PicturesAndVideosTest extends AppHost {

	/**
	 * Writes a 16x12 bitmap through the app's own save routine and then sets the modification
	 * time. In each test the second call gets both the later name and the later time, so it is the
	 * newer file.
	 */
	private File snapshot(String name, long time) {
		File folder = new File(Environment.getExternalStorageDirectory(), "DoorBellSnapshot/" + BELL);
		folder.mkdirs();
		File file = new File(folder, name);
		Utils.saveImage(context, file.getPath(), Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
		file.setLastModified(time);
		return file;
	}

	/**
	 * The gallery's file menu opens as the application's latest popup, so its choices are clicked
	 * there.
	 */
	private static void choose(int button) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
	}

	@Test
	public void thePicturesTabCountsEachDoorbellsSnapshotsAndOpensTheGallery() {
		File older = snapshot("20261201_080000_000.jpg", 1000000000000L);
		File newer = snapshot("20261202_080000_000.jpg", 1100000000000L);
		store("Front", BELL);
		store("Back", OTHER);
		MainActivity main = startMain();
		final RecyclerView doorbells = tab(main, R.id.tab_picture);
		waitFor(() -> "2(pictures)".equals(text(row(doorbells, 0), R.id.devstatus)));
		assertEquals("0(pictures)", text(row(doorbells, 1), R.id.devstatus));
		// Binding the holder of row 0 to row 1, whose doorbell has no snapshots, must clear the
		// thumbnail so no stale image is shown; it is bound back to row 0 before the rows are
		// clicked.
		RecyclerView.ViewHolder recycled = doorbells.findViewHolderForAdapterPosition(0);
		assertNotNull(((ImageView) recycled.itemView.findViewById(R.id.img)).getDrawable());
		doorbells.getAdapter().bindViewHolder(recycled, 1);
		assertNull(((ImageView) recycled.itemView.findViewById(R.id.img)).getDrawable());
		doorbells.getAdapter().bindViewHolder(recycled, 0);
		row(doorbells, 1).performClick();
		assertEquals(context.getString(R.string.tips_no_snapshot_found), ShadowToast.getTextOfLatestToast());

		row(doorbells, 0).performClick();
		GridViewGalleryActivity gallery = next(main, GridViewGalleryActivity.class);
		GridView grid = (GridView) gallery.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// Index 0 of IMAGE_FILES is the newer snapshot.
		assertEquals(newer.getPath(), gallery.IMAGE_FILES.get(0).getImagePath());

		View second = grid.getAdapter().getView(1, null, grid);
		second.performClick();
		Intent shown = shadowOf(gallery).getNextStartedActivity();
		// The viewer gets the tapped position and opens on it. Paging to 0 loads a bitmap into the
		// first page, and viewing leaves the files in place.
		assertEquals(1, shown.getIntExtra("imgItemPosition", -1));
		PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, shown).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(0);
		assertEquals(0, pager.getCurrentItem());
		assertNotNull(((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap());
		assertTrue(older.exists());
	}

	@Test
	public void theGallerySelectsAllInvertsAndDeletes() {
		File older = snapshot("20261201_080000_000.jpg", 1000000000000L);
		File newer = snapshot("20261202_080000_000.jpg", 1100000000000L);
		store("Front", BELL);
		MainActivity main = startMain();
		final RecyclerView doorbells = tab(main, R.id.tab_picture);
		waitFor(() -> "2(pictures)".equals(text(row(doorbells, 0), R.id.devstatus)));
		row(doorbells, 0).performClick();
		final GridViewGalleryActivity gallery = next(main, GridViewGalleryActivity.class);
		final GridView grid = (GridView) gallery.findViewById(R.id.gridview);

		gallery.findViewById(R.id.file_opr).performClick();
		// Select all marks both items, tapping item 1's check clears it, and deselect inverts the
		// selection; that leaves only item 1, the older file, selected.
		choose(R.id.all);
		assertTrue(gallery.IMAGE_FILES.get(0).isSelected && gallery.IMAGE_FILES.get(1).isSelected);
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.check).performClick();
		gallery.findViewById(R.id.file_opr).performClick();
		choose(R.id.deselect);
		assertFalse(gallery.IMAGE_FILES.get(0).isSelected);
		assertTrue(gallery.IMAGE_FILES.get(1).isSelected);

		// Cleared first so the check after deleting proves the delete set the flag.
		MainActivity.isRefreshPoto = false;
		gallery.findViewById(R.id.file_opr).performClick();
		choose(R.id.dele);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertFalse(older.exists());
		assertTrue(newer.exists());
		assertTrue(MainActivity.isRefreshPoto);
	}

	@Test
	public void theVideosTabListsTheRecordingsAndPlaysTheTappedOne() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "DoorBellVideo/" + BELL);
		folder.mkdirs();
		// Empty files are enough because only names and paths are checked.
		assertTrue(new File(folder, "20261201_080000.mp4").createNewFile());
		assertTrue(new File(folder, "20261202_080000.mp4").createNewFile());
		store("Front", BELL);
		MainActivity main = startMain();
		row(tab(main, R.id.tab_video), 0).performClick();
		LocalVideoActivity videos = next(main, LocalVideoActivity.class);
		ListView list = (ListView) videos.findViewById(R.id.video_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("20261202_080000.mp4", list.getAdapter().getItem(0));
		// Position 1 is the older recording; the player must get its absolute path and be started.
		list.performItemClick(null, 1, 1);
		ShadowVideoView player = shadowOf((VideoView) videos.findViewById(R.id.video_view));
		assertEquals(new File(folder, "20261201_080000.mp4").getAbsolutePath(), player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
	}
}
