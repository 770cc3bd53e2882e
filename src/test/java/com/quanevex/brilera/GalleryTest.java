/*
 * Robolectric tests for the photo gallery activity and its adapter. They add device photos through
 * the picker flow, check that the photos persist across a restart and a reset, and check the
 * category drawer and how a session changes the categories. They also cover opening, removing and
 * limiting photos, and the about and settings buttons. The last tests exercise helpers directly:
 * the circular avatar crop, the choice of a free photo id, and the size-bounded thumbnail cache
 * with its saved index. Static session state is cleared before each test, so a signed-in user
 * never carries over.
 */
package com.quanevex.brilera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import app.brilera.meta.PhotoMeta;
import app.cache.FileCache;
import app.gallery.CircleTransform;
import app.gallery.PhotoItem;
import app.net.message.TextResponse;
import app.photo.gallery.adapter.PhotoAdapter;
import app.photo.source.FileImageSource;
import app.photo.source.SourceRequest;
import flickr.auth.AuthManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	public Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The session and current user are static, so they are cleared for each test; otherwise
		// the "Yours" category could appear unasked.
		AuthManager.session = null;
		PhotoGalleryActivity.currentUser = null;
		// Web calls go nowhere: only device photos are shown.
		AuthManager.baseUrl = "http://localhost:1/";
	}

	/**
	 * Returns a solid-colour JPEG at quality 90, used as picked image data and as a streamed
	 * source.
	 */
	public static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static ArrayList<String> titles(PhotoGalleryActivity activity) {
		ArrayList<String> titles = new ArrayList<String>();
		for (PhotoItem item : activity.categories) {
			titles.add(item.title);
		}
		return titles;
	}

	/** Taps the add button and answers the picker with a picked image. */
	public static void addPicked(PhotoGalleryActivity activity, int color) {
		// Each colour gives its own content URI, so two picks in one test do not replace each
		// other's registered stream.
		Uri uri = Uri.parse("content://media/picked/" + color);
		byte[] data = jpeg(400, 300, color);
		// The supplier makes a new stream on every open, so the activity can read the image more
		// than once.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
		activity.findViewById(R.id.add).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// The gallery expects request code 1001 for a pick; receiveResult sends the picked URI
		// back through onActivityResult under that code.
		assertEquals(1001, pick.requestCode);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void addedPhotoIsFirstInDeviceAndStaysAfterARestart() throws Exception {
		ActivityController<PhotoGalleryActivity> controller = Robolectric.buildActivity(PhotoGalleryActivity.class).setup();
		PhotoGalleryActivity activity = controller.get();
		// With no device photos, the first web category, "Staff Picks", is selected at start.
		assertEquals("Staff Picks", activity.getSupportActionBar().getTitle());
		addPicked(activity, Color.RED);
		addPicked(activity, Color.BLUE);
		assertEquals("Image added", ShadowToast.getTextOfLatestToast());
		assertEquals("Device", activity.getSupportActionBar().getTitle());
		assertEquals(activity.deviceAdapter, activity.imageGallery.getAdapter());
		// New photos go first: the second pick gets id 1, so "gallery1" is at position 0.
		assertEquals("gallery1", activity.deviceAdapter.getItem(0).source.getId());
		// Destroying the activity and building a new one checks that the device list is loaded
		// from saved settings, not kept in memory.
		controller.pause().stop().destroy();

		PhotoGalleryActivity again = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		// Once device photos exist, "Device" is the first category after a restart.
		assertEquals("Device", titles(again).get(0));
		assertEquals(2, again.deviceAdapter.getCount());
		assertEquals("gallery1", again.deviceAdapter.getItem(0).source.getId());
		// The gallery shows the thumbnail (and its reflection) of a device photo.
		assertNotNull(again.deviceAdapter.getView(0, null, again.imageGallery));
		assertNotNull(again.deviceAdapter.openThumbnail(again.deviceAdapter.getItem(0)));
	}

	@Test
	public void categoriesDrawerPicksACategoryAndBackClosesTheDrawer() {
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		// Without device photos or a session, only the three web categories are listed, in this
		// order.
		assertEquals(java.util.Arrays.asList("Staff Picks", "Popular", "Most Recent"), titles(activity));
		// Opening without animation, then measuring and laying out the list, creates the row views
		// that performClick needs.
		activity.drawerLayout.openDrawer(Gravity.LEFT, false);
		activity.drawerList.measure(300, 1000);
		activity.drawerList.layout(0, 0, 300, 1000);
		activity.drawerList.getChildAt(1).performClick();
		assertEquals("Popular", activity.getSupportActionBar().getTitle());
		// The selected category is stored in the activity's own preferences under
		// "last_image_category".
		assertEquals("Popular", activity.getPreferences(0).getString("last_image_category", null));
		assertEquals(activity.webAdapter, activity.imageGallery.getAdapter());

		assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
		// The drawer layout needs a size before its close animation can move; without one it could
		// never report the drawer as closed.
		activity.drawerLayout.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		activity.drawerLayout.layout(0, 0, 360, 600);
		activity.onBackPressed();
		// Forty 50 ms steps give two seconds of main-looper time, and computeScroll moves the
		// drawer's scroller forward at each step until the drawer is shut.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			activity.drawerLayout.computeScroll();
		}
		assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
		assertFalse(activity.isFinishing());
		// With the drawer already shut, Back goes to the activity and finishes it.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void categoriesWithAndWithoutASession() {
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		addPicked(activity, Color.GREEN);
		PhotoMeta.KeyValueEntry user = new PhotoMeta.KeyValueEntry("12345678@N01", "Alex");
		AuthManager.session = user;
		// Rebuilding after a change of session is what adds or drops the user's own category; only
		// a device photo keeps "Device" at the front.
		activity.rebuildCategories();
		assertEquals(java.util.Arrays.asList("Device", "Yours", "Staff Picks", "Popular", "Most Recent"), titles(activity));
		// The "Yours" category keeps the session's user id, so its web requests can be scoped to
		// that user.
		assertEquals("12345678@N01", activity.categories.get(1).userId);
		AuthManager.session = null;
		activity.rebuildCategories();
		assertEquals(java.util.Arrays.asList("Device", "Staff Picks", "Popular", "Most Recent"), titles(activity));
	}

	@Test
	public void addingIsRefusedAtFiftyPhotos() {
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		// Fifty entries, added straight to the adapter, reach the limit without going through the
		// picker.
		for (int i = 0; i < 50; i++) {
			activity.deviceAdapter.add(new SourceRequest(new FileImageSource("f" + i), i, null));
		}
		activity.findViewById(R.id.add).performClick();
		// At the limit, the add button starts no picker and only shows a toast.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("Too many images, remove one before adding more", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOpensTheImageViewWithThumbSourceAndId() {
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		addPicked(activity, Color.RED);
		// The single picked photo has id 0 and is named "gallery0"; its view is what the click
		// passes.
		activity.imageGallery.performItemClick(activity.deviceAdapter.getView(0, null, activity.imageGallery), 0, 0);
		ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ImageViewActivity.class.getName(), open.intent.getComponent().getClassName());
		// Code 1002 marks an image-view launch; its result comes back through the same
		// onActivityResult that handles picks.
		assertEquals(1002, open.requestCode);
		assertEquals("gallery0", open.intent.getBundleExtra("image").getString("filename"));
		assertEquals(0, open.intent.getIntExtra("id", -1));
		assertNotNull(open.intent.getByteArrayExtra("thumb"));
		// Opening a photo alone leaves no removal pending, so -1 stands for none.
		assertEquals(-1, activity.pendingRemoveIndex);

		// Result 1001 from the image view deletes the opened photo.
		shadowOf(activity).receiveResult(open.intent, 1001, null);
		assertEquals(0, activity.deviceAdapter.getCount());
	}

	@Test
	public void longPressThenRemoveMenuDeletesThePhoto() throws Exception {
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		addPicked(activity, Color.RED);
		addPicked(activity, Color.BLUE);
		// The settle lets the gallery lay out its children before one is picked by position.
		AppStart.settle(100);
		// A finger held on the second photo.
		View second = activity.imageGallery.getChildAt(1 - activity.imageGallery.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent. The one-second settle that follows passes the long-press
		// timeout, which opens the overflow menu with the remove item.
		activity.imageGallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, second.getLeft() + 5, second.getTop() + 5, 0));
		AppStart.settle(1000);
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertTrue(toolbar.isOverflowMenuShowing());
		assertEquals("Remove image", toolbar.getMenu().findItem(3).getTitle());
		toolbar.getMenu().performIdentifierAction(3, 0);
		// The held photo at position 1 was "gallery0", the older pick, so "gallery1" is what
		// remains.
		assertEquals(1, activity.deviceAdapter.getCount());
		assertEquals("gallery1", activity.deviceAdapter.getItem(0).source.getId());
		// A separate adapter reading the saved settings shows the removal was written to storage,
		// not just made in memory.
		PhotoAdapter saved = new PhotoAdapter(activity, 0, "", 10, 10, false, null);
		saved.loadSettings();
		assertEquals(1, saved.getCount());
	}

	@Test
	public void resetClearsTheGalleryOnce() {
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		addPicked(activity, Color.RED);
		// The "reset" flag in the default preferences is read when the next activity is created.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("reset", true).apply();
		PhotoGalleryActivity again = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		assertEquals(0, again.deviceAdapter.getCount());
		// The flag is removed after use, so the clearing happens once and not at every start.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("reset"));
		// With the device list emptied, "Device" is gone and the first web category leads again.
		assertEquals("Staff Picks", titles(again).get(0));
	}

	@Test
	public void drawerButtonsShowAboutAndOpenSettings() {
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		activity.onClickAbout(null);
		TextView help = ShadowDialog.getLatestDialog().findViewById(R.id.help_text);
		// The help text starts with the help string and adds further text after it, which the
		// second check samples.
		assertTrue(help.getText().toString().startsWith(context.getString(R.string.help)));
		assertTrue(help.getText().toString().contains("similar brightness. Tilt the device"));
		activity.onClickSettings(null);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(EditPreferences.class.getName(), settings.intent.getComponent().getClassName());
		// Settings is opened for a result under code 1003.
		assertEquals(1003, settings.requestCode);
	}

	@Test
	public void theUsersIconIsCutToACircleOfItsShorterSide() {
		Bitmap tall = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
		tall.eraseColor(Color.RED);
		// For a 100x200 bitmap the shorter side is 100, so the crop is a circle of radius 50
		// centred at (50, 100).
		Bitmap round = new CircleTransform(null, new TextResponse()).transform(tall);
		assertEquals(Color.RED, round.getPixel(50, 100));
		// The point (50, 40) lies 60 pixels above the centre, outside the radius of 50, so it must
		// be fully transparent.
		assertEquals(0, Color.alpha(round.getPixel(50, 40)));
	}

	@Test
	public void nextFreeIdIsTheSmallestUnusedLevel() {
		PhotoAdapter adapter = new PhotoAdapter(context, 0, "", 10, 10, false, null);
		// An empty adapter starts at 0. With ids 1, 0 and 3 in use, 2 is the smallest free one.
		assertEquals(0, adapter.nextFreeId());
		adapter.add(new SourceRequest(new FileImageSource("a"), 1, null));
		adapter.add(new SourceRequest(new FileImageSource("b"), 0, null));
		adapter.add(new SourceRequest(new FileImageSource("c"), 3, null));
		assertEquals(2, adapter.nextFreeId());
	}

	@Test
	public void thumbnailCacheEvictsTheLeastRecentlyUsedBySizeAndKeepsItsIndex() throws Exception {
		Bitmap thumb = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(Color.GRAY);
		PhotoAdapter probe = new PhotoAdapter(context, 0, "probe", 10, 10, false, null);
		SourceRequest first = new SourceRequest(new FileImageSource("first"), 0, null);
		// A probe adapter stores one thumbnail to measure its cost. The first index entry's
		// timestamp field is then used as one thumbnail's size.
		probe.storeThumbnail(first, thumb);
		int size = probe.thumbnailCache.index.entries.get(0).timestamp;

		PhotoAdapter adapter = new PhotoAdapter(context, 0, "web", 10, 10, false, null);
		// A cache capacity of exactly two thumbnails makes the third store evict one entry.
		adapter.thumbnailCache = new FileCache(context, "web", size * 2);
		SourceRequest second = new SourceRequest(new FileImageSource("second"), 1, null);
		SourceRequest third = new SourceRequest(new FileImageSource("third"), 2, null);
		adapter.storeThumbnail(first, thumb);
		adapter.storeThumbnail(second, thumb);
		// Opening the first thumbnail marks it as recently used, so the second becomes the least
		// recently used and is evicted.
		adapter.openThumbnail(first).close();
		adapter.storeThumbnail(third, thumb);
		assertNotNull(adapter.thumbnailCache.index.findEntry(adapter.thumbnailKey(first)));
		assertNull(adapter.thumbnailCache.index.findEntry(adapter.thumbnailKey(second)));

		adapter.saveIndex();
		// Reloading from the saved index keeps both surviving entries. The third's recorded value
		// matches the probe's, and the first keeps its file id, so its stored file is still found.
		FileCache reloaded = new FileCache(context, "web", size * 2);
		assertEquals(2, reloaded.index.entries.size());
		assertEquals(size, reloaded.index.findEntry(adapter.thumbnailKey(third)).timestamp);
		assertEquals(adapter.thumbnailCache.index.findEntry(adapter.thumbnailKey(first)).fileId,
				reloaded.index.findEntry(adapter.thumbnailKey(first)).fileId);
	}
}
