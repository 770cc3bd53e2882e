/*
 * Robolectric tests for the depth-photo viewer and the parts it uses. One helper writes a
 * half-black, half-white 132x220 photo and a depth map whose lower half sits at one level. Another
 * opens the viewer as the gallery would and waits until its layers have rendered. The tests drive
 * the viewer through sensor, touch and menu events: playback, depth painting with undo, horizon
 * and depth handles, pinch zoom, flood fill, saving, sharing, wallpaper and removal. The last
 * tests check DepthData's file versions, p3d import and cropping, RenderTask and EdgeFiller,
 * carousel parallax, and GrayscaleMap's claim rule directly.
 */
package com.quanevex.brilera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;

import app.billing.ErrorLogger;
import app.brilera.p3dio.P3dFile;
import app.gallery.GalleryCarousel;
import app.gallery.GrayscaleMap;
import app.gallery.ImageViewResetTask;
import app.gallery.ImageViewTransitionListener;
import app.gallery.PhotoRenderer;
import app.photo.depth.DepthData;
import app.photo.depth.DepthImage;
import app.photo.depth.Size;
import app.photo.gallery.adapter.PhotoAdapter;
import app.photo.render.EdgeFiller;
import app.photo.render.RenderTask;
import app.photo.source.DataStoreSource;
import app.photo.source.FileImageSource;
import app.render.gl.TexturedMesh;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w120dp-h200dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewTest {
	public Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// isActive is static, so it is cleared before each test so that one viewer's state does
		// not reach the next.
		ImageViewActivity.isActive = false;
	}

	/** A device photo: the left half black, the right half white. */
	public static void writePhoto(Context context, String name) throws Exception {
		// The size, 132x220, matches the depth maps built in saveDepth and the 132-wide indexing
		// used in the assertions; the black half covers columns 0 to 65.
		Bitmap bitmap = Bitmap.createBitmap(132, 220, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		new Canvas(bitmap).drawRect(0, 0, 66, 220, black);
		FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Opens photo "gallery0" (id 0) as the gallery does and waits for its layers. */
	public ImageViewActivity open(boolean imported) throws Exception {
		writePhoto(context, "gallery0");
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra("image", new FileImageSource("gallery0").toBundle());
		intent.putExtra("id", 0);
		intent.putExtra("imported", imported);
		ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
		// The shared-element transition ends.
		new ImageViewTransitionListener(activity).onTransitionEnd(null);
		// Waits up to 300 steps of 20 ms, six seconds in all, for the render view to be marked
		// dirty, then lets one more frame's work run.
		for (int i = 0; i < 300 && !activity.renderView.dirty; i++) {
			AppStart.settle(20);
		}
		AppStart.settle(100);
		// Stopping the animation timer keeps playback from changing rotation and phase while the
		// test makes its assertions.
		activity.animTimer.cancel();
		return activity;
	}

	public static void saveDepth(Context context, int id, int level) throws Exception {
		// Level 0 everywhere, then the fill from index 132*110 sets rows 110 to 219, the lower
		// half, to the given level.
		DepthData depth = new DepthData(new byte[132 * 220], 0.5f, 4);
		java.util.Arrays.fill(depth.data, 132 * 110, depth.data.length, (byte) level);
		P3dFile.saveData(context, id, depth);
	}

	/** The action bar's menu as the user would see it, its titles joined by commas. */
	public static String menu(ImageViewActivity activity) throws Exception {
		// The settle lets the toolbar rebuild its menu after state changes before the titles are
		// read.
		AppStart.settle(100);
		Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			// Every title, including the last, is followed by a comma, which is why the expected
			// strings end with one.
			titles.append(menu.getItem(i).getTitle()).append(',');
		}
		return titles.toString();
	}

	public static MotionEvent touch(int action, float x, float y, long down) {
		// The event time is 50 ms after the down time, and the same down time is passed for every
		// event of one gesture.
		return MotionEvent.obtain(down, down + 50, action, x, y, 0);
	}

	@Test
	public void openRendersTheLayersAndStartsPlayback() throws Exception {
		// Level 2 in the lower half means blur layers 0 and 2 have pixels and are rendered.
		saveDepth(context, 0, 2);
		ImageViewActivity activity = open(false);
		assertTrue(activity.hasDepth);
		assertEquals(132, activity.depthImage.bitmap.getWidth());
		assertEquals(220, activity.depthImage.bitmap.getHeight());
		assertNotNull(activity.renderView.blurLevels[0]);
		assertNotNull(activity.renderView.blurLevels[2]);
		assertEquals(View.GONE, activity.loadImageView.getVisibility());
		assertTrue(activity.animPhase > 0);
		// No full-resolution texture is loaded after opening; the layers come from the depth
		// rendering alone.
		assertNull(activity.renderView.photoRenderer.fullTexture);
		assertEquals(View.GONE, activity.waitIcon.getVisibility());
		assertEquals("Play,Edit,Share,Upload,Remove image,Set as wallpaper,", menu(activity));
	}

	@Test
	public void sensorDragAndTapsMoveAndFocusTheView() throws Exception {
		ImageViewActivity activity = open(false);
		// A shadow orientation sensor is installed, so onSensorChanged accepts the built event as
		// coming from the viewer's own sensor.
		activity.accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(activity.accelerometer)
				.setValues(new float[]{0, 15, 60}).build();
		activity.onSensorChanged(event);
		assertEquals(-0.5f, activity.sensorX, 1e-4);
		assertEquals(0.5f, activity.sensorY, 1e-4);

		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 100, t));
		activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 100, t));
		activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 115, 100, t));
		// The drag runs horizontally from x 10 to 115 and is expected to set the first rotation
		// component to 0.5.
		assertEquals(0.5f, activity.renderView.rotation[0], 1e-6);
		activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 115, 100, t));
		// A drag stops playback, leaving the animation phase at or below zero.
		assertTrue(activity.animPhase <= 0);

		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 190, t));
		activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 60, 190, t));
		// The first tap at (60, 190) focuses on the depth under the finger. The second tap at the
		// same spot clears the focus to -1000.
		assertTrue(activity.renderView.getFocusLevel() >= 0);
		activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 190, t));
		activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 60, 190, t));
		assertEquals(-1000f, activity.renderView.getFocusLevel(), 0);

		// Menu item 9 is the Play entry; it restarts playback stopped by the drag.
		shadowOf(activity).clickMenuItem(9);
		assertTrue(activity.animPhase > 0);
	}

	@Test
	public void editPaintsUndoesAndSavesTheDepthOnPause() throws Exception {
		ImageViewActivity activity = open(false);
		// Menu item 5 is Edit; it shows the depth tools with their seek bars and painter.
		shadowOf(activity).clickMenuItem(5);
		assertTrue(activity.isToolsVisible());
		AppStart.settle(100);
		activity.depthSeekBar.setProgress(3);
		assertEquals(3, activity.depthLevel);
		activity.sizeSeekBar.setProgress(10);
		View.OnTouchListener painter = shadowOf(activity.depthImageView).getOnTouchListener();
		// Painter coordinates are view pixels, so sx maps a point in the 132-wide depth map to the
		// view: bitmap (100, 50) is sent as (100*sx, 50*sx).
		float sx = activity.depthImageView.getWidth() / 132f;
		long t = SystemClock.uptimeMillis();
		painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_DOWN, 100 * sx, 50 * sx, t));
		painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_MOVE, 110 * sx, 60 * sx, t));
		painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_UP, 110 * sx, 60 * sx, t));
		// The stroke writes the current depth level, 3, at row 50, column 100 of the depth map.
		assertEquals(3, activity.renderView.depthMap.data[50 * 132 + 100]);
		assertTrue(activity.undoButton.isEnabled());

		// Undo goes back to the snapshot taken before the stroke, and the button is disabled once
		// only that snapshot remains.
		activity.undoButton.performClick();
		assertEquals(0, activity.renderView.depthMap.data[50 * 132 + 100]);
		assertFalse(activity.undoButton.isEnabled());
		// With only the first snapshot left, undo keeps it.
		activity.undo();
		assertEquals(1, activity.undoStack.size());

		painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_DOWN, 100 * sx, 50 * sx, t));
		painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_UP, 100 * sx, 50 * sx, t));
		// Back while editing closes the tools instead of leaving the viewer.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isToolsVisible());
		// Pausing writes the depth map to the photo's p3d depth file and stores the tool settings
		// in the "Preferences" file.
		activity.onPause();
		DepthData saved = DepthData.read(new DataInputStream(new FileInputStream(P3dFile.getFileFor(activity, 0))), 132, 220);
		assertEquals(3, saved.data[50 * 132 + 100]);
		assertEquals(3, activity.getSharedPreferences("Preferences", 0).getInt("Level", 0));
		assertEquals(14, activity.getSharedPreferences("Preferences", 0).getInt("Size", 0));

		// Clearing deletes the saved depth file and resets the map in memory, so the painted pixel
		// reads 0 again.
		activity.clearDepthButton.performClick();
		assertFalse(P3dFile.getFileFor(activity, 0).exists());
		assertEquals(0, activity.renderView.depthMap.data[50 * 132 + 100]);
	}

	@Test
	public void toolIconsDragTheHorizonAndDepthAndPinchZooms() throws Exception {
		ImageViewActivity activity = open(false);
		shadowOf(activity).clickMenuItem(5);
		AppStart.settle(100);
		// A thin bar, and the horizon line drawn on the photo's frame.
		assertTrue(activity.horizonMidBar.getWidth() < 10);
		View frame = activity.editImageFrame;
		// The horizon view is drawn into a bitmap. The pixel two to the right of the frame's left
		// edge, and one above the row at frame height times offsetX, must be opaque, so offsetX
		// places the horizon line vertically.
		Bitmap ground = Bitmap.createBitmap(activity.horizonView.getWidth(), activity.horizonView.getHeight(), Bitmap.Config.ARGB_8888);
		activity.horizonView.draw(new Canvas(ground));
		assertTrue(Color.alpha(ground.getPixel(frame.getLeft() + 2, frame.getTop() + (int) (frame.getHeight() * activity.renderView.depthMap.offsetX) - 1)) > 0);
		View horizon = activity.findViewById(R.id.near_icon);
		long t = SystemClock.uptimeMillis();
		float strength = activity.renderView.depthMap.strength;
		// In this layout, dragging the near_icon 20 px to the right raises strength by 20 divided
		// by the depth image view's width.
		horizon.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10, t));
		horizon.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 20, t));
		assertEquals(strength + 20f / activity.depthImageView.getWidth(), activity.renderView.depthMap.strength, 1e-4);
		horizon.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 20, t));
		// After the handle is released, touchMode stays at -2.
		assertEquals(-2f, activity.touchMode, 0);
		activity.depthSeekBar.setProgress(0);
		View depth = activity.findViewById(R.id.horizon_icon);
		depth.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10, t));
		// With the depth seek bar at 0, a downward drag of one twenty-fourth of the view's height
		// on horizon_icon is expected to set offsetY to 3.
		depth.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10 + activity.depthImageView.getHeight() / 24f, t));
		assertEquals(3f, activity.renderView.depthMap.offsetY, 1e-3);
		depth.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10, t));

		View.OnTouchListener painter = shadowOf(activity.depthImageView).getOnTouchListener();
		activity.depthSeekBar.setProgress(3);
		float sx = activity.depthImageView.getWidth() / 132f;
		painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_DOWN, 100 * sx, 50 * sx, t));
		painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_UP, 100 * sx, 50 * sx, t));
		// The undo depth after one painted stroke is the baseline that the pinches must not
		// change.
		int undoSteps = activity.undoStack.size();
		MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		fingers[1].id = 1;
		for (int pinch = 0; pinch < 3; pinch++) {
			painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_DOWN, 40, 80, t));
			for (float apart : new float[]{20, 40}) {
				MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
				MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
				a.x = 50 - apart / 2;
				b.x = 50 + apart / 2;
				a.y = b.y = 80;
				// Each pinch moves two pointers first 20 px apart, then 40 px apart; the spacing
				// doubling gives zoom 2.
				painter.onTouch(activity.depthImageView, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, fingers,
						new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			if (pinch == 0) {
				assertEquals(2f, activity.zoom, 1e-4);
				// While zoomed, the horizon overlay is hidden so it does not sit over the enlarged
				// image.
				assertEquals(View.GONE, activity.findViewById(R.id.horizon_view).getVisibility());
				// One finger lifts, the other pans; the pinch paints nothing.
				painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_MOVE, 70, 80, t));
				painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_MOVE, 60, 80, t));
				assertEquals(2f, activity.zoom, 1e-4);
			}
			// The later pinches lift both fingers together.
			painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_UP, 60, 80, t));
			// The pinch began with a single-finger down at (40, 80); the depth there must still be
			// 0, so the gesture painted nothing.
			assertEquals(0, activity.snapshotDepth()[(int) (80 / sx) * 132 + (int) (40 / sx)]);
		}
		// The stroke before the pinches and its undo step stay.
		assertEquals(3, activity.snapshotDepth()[50 * 132 + 100]);
		assertEquals(undoSteps, activity.undoStack.size());
	}

	@Test
	public void longPressFloodsTheRegionOfSimilarBrightness() throws Exception {
		ImageViewActivity activity = open(false);
		shadowOf(activity).clickMenuItem(5);
		AppStart.settle(100);
		activity.depthSeekBar.setProgress(4);
		View.OnTouchListener painter = shadowOf(activity.depthImageView).getOnTouchListener();
		float sx = activity.depthImageView.getWidth() / 132f;
		painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_DOWN, 20 * sx, 100 * sx, SystemClock.uptimeMillis()));
		// The long-press timer is cancelled and its task is run at once, so the flood mode starts
		// without waiting for real time.
		activity.cancelTouchTimer();
		new ImageViewResetTask(activity).run();
		// The finger then slides to set the strength, and lifts.
		painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_MOVE, 60 * sx, 100 * sx, SystemClock.uptimeMillis()));
		painter.onTouch(activity.depthImageView, touch(MotionEvent.ACTION_UP, 60 * sx, 100 * sx, SystemClock.uptimeMillis()));
		// Sliding 40 bitmap columns to the right after the long press raises the threshold past
		// 0.5 before the fill is applied.
		assertTrue(activity.threshold > 0.5f);
		byte[] depth = activity.snapshotDepth();
		// The press at (20, 100) lies in the black half. Black pixels at (5, 10) and (60, 200) get
		// level 4, while the white pixel at (100, 100) keeps 0.
		assertEquals(4, depth[10 * 132 + 5]);
		assertEquals(4, depth[200 * 132 + 60]);
		assertEquals(0, depth[100 * 132 + 100]);
	}

	@Test
	public void saveAddsAnImportedCopyToTheDeviceGallery() throws Exception {
		saveDepth(context, 0, 1);
		// The gallery's saved list, empty.
		new PhotoAdapter(context, 0, "", 10, 10, false, null).saveSettings();
		ImageViewActivity activity = open(true);
		// Menu item 10 saves the imported photo. It returns result 1002 and finishes, and the
		// gallery's first item becomes the imported file name for id 0.
		shadowOf(activity).clickMenuItem(10);
		assertEquals(1002, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		PhotoAdapter gallery = new PhotoAdapter(context, 0, "", 10, 10, false, null);
		gallery.loadSettings();
		assertEquals(P3dFile.importedFileName(0), gallery.getItem(0).source.getId());
		assertTrue(P3dFile.getFileFor(context, 0).exists());
	}

	@Test
	public void shareHandsTheExportedFileToAChooser() throws Exception {
		saveDepth(context, 0, 1);
		ImageViewActivity activity = open(false);
		// Menu item 4 is Share. The chooser wraps a send intent whose stream is the file-provider
		// URI of the exported shared/brilera.p3d.
		shadowOf(activity).clickMenuItem(4);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content://com.quanevex.brilera.fileprovider/shared/brilera.p3d", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		File exported = new File(context.getFilesDir(), "shared/brilera.p3d");
		// Importing the exported file under id 7 gives both an image file and a depth file, so the
		// export holds both parts.
		P3dFile.importStream(new FileInputStream(exported), context, 120, 200, 7);
		assertTrue(new File(context.getFilesDir(), P3dFile.importedFileName(7)).length() > 0);
		assertTrue(P3dFile.getFileFor(context, 7).exists());
	}

	@Test
	public void setAsWallpaperSavesTheLayersAndOpensThePicker() throws Exception {
		saveDepth(context, 0, 2);
		ImageViewActivity activity = open(false);
		// Menu item 11 is Set as wallpaper. The layers are saved before the picker starts, so the
		// loop polls up to 200 times at 20 ms for the picker intent.
		shadowOf(activity).clickMenuItem(11);
		Intent picker = null;
		for (int i = 0; i < 200 && picker == null; i++) {
			AppStart.settle(20);
			picker = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", picker.getAction());
		assertEquals("com.quanevex.brilera.wallpaper.WindowWallpaperService",
				((android.content.ComponentName) picker.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT")).getClassName());
		// Each rendered layer is saved; a level with no pixels has none.
		assertTrue(new File(context.getFilesDir(), "wallpaper0.png").exists());
		assertTrue(new File(context.getFilesDir(), "wallpaper2.png").exists());
		// Index -1 is the base image, and 0 to 4 are the blur levels; a wallpaper PNG must exist
		// exactly when that layer exists.
		for (int i = -1; i < 5; i++) {
			Bitmap layer = i < 0 ? activity.renderView.baseImage : activity.renderView.blurLevels[i];
			assertEquals(layer != null, new File(context.getFilesDir(), "wallpaper" + i + ".png").exists());
		}
		assertTrue(new File(context.getFilesDir(), "brilera_wp.zinfo").exists());
	}

	@Test
	public void removeConfirmedDeletesTheDeviceImage() throws Exception {
		ImageViewActivity activity = open(false);
		// Menu item 3 is Remove image. After confirming, the viewer returns 1001, the code the
		// gallery treats as a delete.
		shadowOf(activity).clickMenuItem(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the dialog's click, which sets the result
		// and finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1001, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Builds an older-format depth stream by hand: the version int, the packed length, the
	 * deflated depth bytes, then any extra ints the version reads.
	 */
	public static byte[] depthStream(int version, byte[] z, int... fields) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] packed = ErrorLogger.deflate(z, true);
		out.writeInt(version);
		out.writeInt(packed.length);
		out.write(packed);
		for (int field : fields) {
			out.writeInt(field);
		}
		return bytes.toByteArray();
	}

	@Test
	public void depthDataReadsEachFormatVersionAndChecksItsSize() throws Exception {
		DepthData depth = new DepthData(new byte[]{0, 1, 2, 3, 4, 5}, 0.25f, 2.5f);
		depth.strength = 0.75f;
		depth.curve[4] = 0.5f;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		depth.write(new DataOutputStream(bytes));
		// Reading back at the written 3x2 size keeps data, offsets, strength and curve. Asking for
		// 4x2 expects 8 bytes against 6 stored, so the read returns null.
		DepthData v3 = DepthData.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 3, 2);
		assertArrayEquals(depth.data, v3.data);
		assertEquals(0.25f, v3.offsetX, 0);
		assertEquals(2.5f, v3.offsetY, 0);
		assertEquals(0.75f, v3.strength, 0);
		assertEquals(0.5f, v3.curve[4], 0);
		assertNull(DepthData.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 4, 2));

		// Older versions store positive depths one lower; version 1 has no offsets.
		DepthData v1 = DepthData.read(new DataInputStream(new ByteArrayInputStream(depthStream(1, new byte[]{0, 1, 2}))), 3, 1);
		assertArrayEquals(new byte[]{0, 2, 3}, v1.data);
		assertEquals(0.9f, v1.offsetX, 0);
		// Version 2 reads two extra ints after the depth data; 30000 in the second field gives
		// offsetY 3.0.
		DepthData v2 = DepthData.read(new DataInputStream(new ByteArrayInputStream(depthStream(2, new byte[]{0, 1, 2}, 5000, 30000))), 3, 1);
		assertArrayEquals(new byte[]{0, 2, 3}, v2.data);
		assertEquals(3.0f, v2.offsetY, 0);
		// Version 4 is not a known format, so read returns null.
		assertNull(DepthData.read(new DataInputStream(new ByteArrayInputStream(depthStream(4, new byte[3]))), 3, 1));
	}

	@Test
	public void p3dImportsBothLayoutsAndCropsTheDepthToTheScreen() throws Exception {
		writePhoto(context, "photo");
		Bitmap photo = new FileImageSource("photo").loadThumbnail(context, 10);
		// A 20x10 depth map whose columns hold their x: the middle 10 columns fit a square screen.
		DepthData depth = new DepthData(new byte[200], 0.5f, 4);
		for (int i = 0; i < 200; i++) {
			depth.data[i] = (byte) (i % 20);
		}
		Bitmap wide = Bitmap.createScaledBitmap(photo, 20, 10, true);
		// Both orders of the p3d layout, depth first and image first, must import to the same
		// cropped depth.
		for (boolean depthFirst : new boolean[]{true, false}) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			P3dFile.writeP3d(context, out, depth, wide, new FileImageSource("photo"), 10, 10, depthFirst);
			// The import fits the depth to a 10x10 screen and stores it under id 3, and scaledSize
			// gives the size to read it back at.
			P3dFile.importStream(new ByteArrayInputStream(out.toByteArray()), context, 10, 10, 3);
			assertTrue(new File(context.getFilesDir(), P3dFile.importedFileName(3)).length() > 0);
			Size size = P3dFile.scaledSize(10, 10);
			DepthData fitted = DepthData.read(new DataInputStream(new FileInputStream(P3dFile.getFileFor(context, 3))), size.width, size.height);
			assertEquals(size.width * size.height, fitted.data.length);
			assertEquals(5, fitted.data[0]);
			assertEquals(14, fitted.data[size.width - 1]);
		}
		// A source that streams its own JPEG has it copied ahead of the depth data.
		final byte[] jpeg = GalleryTest.jpeg(20, 10, Color.GRAY);
		// The anonymous source serves its own JPEG from openStream, so the export copies those
		// bytes ahead of the depth data.
		DataStoreSource streamed = new DataStoreSource("1", "x", null, 1) {
			@Override
			public InputStream openStream(Context context) {
				return new ByteArrayInputStream(jpeg);
			}
		};
		assertNotNull(P3dFile.exportUri(context, depth, wide, streamed, 10, 10, false));
		P3dFile.importStream(new FileInputStream(new File(context.getFilesDir(), "shared/brilera.p3d")), context, 10, 10, 4);
		assertTrue(P3dFile.getFileFor(context, 4).exists());
	}

	@Test
	public void renderTaskKeepsEachLevelsPixels() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		// In each 40-pixel row the first 20 mask bytes are level 0 and the last 20 are level 3.
		byte[] mask = new byte[800];
		for (int i = 0; i < 800; i++) {
			mask[i] = (byte) (i % 40 < 20 ? 0 : 3);
		}
		final Bitmap[] levels = new Bitmap[4];
		final boolean[] done = new boolean[1];
		RenderTask task = new RenderTask(new RenderTask.Host() {
			public void loadingProgress(float progress) { }
			public void setLevelBitmap(int level, Bitmap b) { levels[level] = b; }
			public void finishedRendering() { done[0] = true; }
		}, 3, new Size(1, 1));
		DepthImage image = new DepthImage();
		image.bitmap = bitmap;
		task.start(image, mask, 20, 10);
		// The task renders off the test thread; the loop waits up to 200 steps of 20 ms for
		// finishedRendering.
		for (int i = 0; i < 200 && !done[0]; i++) {
			AppStart.settle(20);
		}
		assertTrue(done[0]);
		// Each level holds the pixels at its depth, with its edges blended.
		assertEquals(Color.RED, levels[0].getPixel(2, 10));
		assertEquals(Color.RED, levels[3].getPixel(38, 10));
		// A level holds only the pixels at its own depth: level 3 is transparent at the left,
		// level-0 side, and level 2, with no mask pixels, is transparent on the right.
		assertEquals(0, Color.alpha(levels[3].getPixel(2, 10)));
		assertEquals(0, Color.alpha(levels[2].getPixel(38, 10)));

		// A gap is filled from the level's own pixels, never from the pixel before them.
		task.mask = new byte[]{0, 0, 1, 2, 2, 2, 2};
		task.width = 7;
		task.height = 1;
		EdgeFiller filler = new EdgeFiller(task);
		filler.pixels = new int[]{Color.BLUE, Color.BLUE, Color.RED, 0, 0, 0, 0};
		// Only index 2 is level 1, and it is red; after spreading, index 4 must be red, not the
		// blue of the level-0 pixels before it.
		filler.spreadRun(1, 1, 0, 7, 10);
		assertEquals(Color.RED, filler.pixels[4]);
	}

	@Test
	public void eachPageMovesWithTheTiltByItsLevel() {
		final ArrayList<Float> drawnAt = new ArrayList<Float>();
		PhotoRenderer renderer = new PhotoRenderer() {
			@Override
			public void drawMeshWithMatrix(TexturedMesh mesh, float x, float y, float sx, float sy, float[] matrix) {
				drawnAt.add(x);
			}
		};
		// Five levels over a 100x100 screen, with one 10x10 page bitmap set at level 1.
		GalleryCarousel carousel = new GalleryCarousel(context, 5, renderer);
		carousel.setScreenSize(100, 100);
		renderer.setPageBitmap(1, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		renderer.onDrawFrame(null);
		// Setting the first rotation component to 1 between the two frames is the tilt; entries 0
		// and 2 are compared as the same draw in each frame.
		carousel.rotation[0] = 1;
		renderer.onDrawFrame(null);
		// Level 1 of 5 moves by a fifth of the image's 10 spare pixels.
		assertEquals(2f, drawnAt.get(2) - drawnAt.get(0), 1e-3);
	}

	@Test
	public void claimPixelNeedsEveryNeighbourWithinTolerance() {
		int g = Color.rgb(100, 100, 100);
		// A 3x3 block of gray 100 with the centre at gray 130, 30 levels brighter than every
		// neighbour.
		int[] pixels = {g, g, g, g, g, Color.rgb(130, 130, 130), g, g, g};
		GrayscaleMap map = new GrayscaleMap(pixels, 3, 3);
		// With tolerance 10, the centre's neighbours differ from it by 30, so the claim fails with
		// -1. x = 3 lies outside the 3-wide map, so that claim fails too.
		assertEquals(-1f, map.claimPixel(1, 1, 10, 100), 0);
		assertEquals(-1f, map.claimPixel(3, 1, 10, 100), 0);
		// A corner whose neighbours match claims and returns 100. The pixel is then taken, so a
		// second claim of it returns -1.
		assertEquals(100f, map.claimPixel(0, 0, 10, 100), 0);
		assertEquals(-1f, map.claimPixel(0, 0, 10, 100), 0);
		// Tolerance 40 covers the difference of 30, so the centre can now be claimed.
		assertEquals(100f, map.claimPixel(1, 1, 40, 100), 0);
	}
}
