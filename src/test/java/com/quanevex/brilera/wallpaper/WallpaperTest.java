/*
 * Tests the parallax wallpaper engine under Robolectric by driving it the way a wallpaper host
 * would, then reading the renderer's and engine's fields. Each test builds a fresh service and
 * engine and creates the surface. It then waits on the default shared preferences until the
 * "wallpaper_image_changed" flag is cleared and the renderer is dirty. Settings, saved frames and
 * the depth file are written before the engine is built so the first load sees them. Every test
 * ends with onDestroy so the engine's resources are released.
 */
package com.quanevex.brilera.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.DataOutputStream;
import java.util.List;

import app.photo.depth.DepthData;
import com.quanevex.brilera.AppStart;

/**
 * Fixes a 360x640 mdpi portrait screen, and uses native graphics so bitmaps hold real pixels that
 * getPixel can check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	public Context context;
	public SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Tests write settings into these default preferences, and waitForLoad polls the same
		// store.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Creates the engine as the wallpaper host does. */
	public static WindowWallpaperService.ParallaxWallpaperEngine engine() {
		// setupService builds the service and runs its onCreate; the engine is then created and
		// given its own surface holder, as the host would do.
		WindowWallpaperService service = Robolectric.setupService(WindowWallpaperService.class);
		WindowWallpaperService.ParallaxWallpaperEngine engine = (WindowWallpaperService.ParallaxWallpaperEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	/** The host's surface is created: the engine and its renderer are told so; waits for the load. */
	public void createSurface(WindowWallpaperService.ParallaxWallpaperEngine engine) throws Exception {
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		// The renderer's surface callback is called directly with null GL arguments, since no GL
		// thread runs here.
		engine.renderer.photoRenderer.onSurfaceCreated(null, null);
		waitForLoad(engine);
	}

	public void waitForLoad(WindowWallpaperService.ParallaxWallpaperEngine engine) throws Exception {
		// A missing flag counts as a load still pending, so this waits until the engine writes
		// false and the renderer is dirty, giving up after 200 settles.
		for (int i = 0; i < 200 && (prefs.getBoolean("wallpaper_image_changed", true) || !engine.renderer.dirty); i++) {
			AppStart.settle(20);
		}
	}

	public static Bitmap frame(int color) {
		// A 40x60 frame, so the loaded base image can be recognised by its width of 40.
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void serviceIsDeclaredAndItsEngineHasARenderer() {
		// 128 is PackageManager.GET_META_DATA, which is what makes serviceInfo.metaData non-null
		// below.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
				new Intent("android.service.wallpaper.WallpaperService").setPackage(context.getPackageName()), 128);
		assertEquals(WindowWallpaperService.class.getName(), services.get(0).serviceInfo.name);
		assertEquals("android.permission.BIND_WALLPAPER", services.get(0).serviceInfo.permission);
		assertNotNull(services.get(0).serviceInfo.metaData.get("android.service.wallpaper"));
		WindowWallpaperService.ParallaxWallpaperEngine engine = engine();
		assertNotNull(engine.renderer);
		// The renderer doubles as the GL view, and the parallax model is the renderer's photo
		// renderer, so checks on either name reach the same object.
		assertSame(engine.renderer, engine.mGlView);
		assertSame(engine.parallaxModel, engine.renderer.photoRenderer);
		engine.onDestroy();
	}

	@Test
	public void loadsTheSavedFramesAndDepth() throws Exception {
		// Saves a white frame under each index from -1 through 4, six in all.
		for (int i = -1; i < 5; i++) {
			WindowWallpaperService.saveWallpaper(context, frame(Color.WHITE), i);
		}
		// Writes the depth file as plain big-endian ints: two leading values, then eight more. The
		// test expects 6000 and 20000 to arrive as offsets 0.6 and 2.0, a scale of 1/10000.
		DataOutputStream out = new DataOutputStream(context.openFileOutput("brilera_wp.zinfo", 0));
		out.writeInt(3);
		out.writeInt(0);
		for (int value : new int[]{6000, 20000, 5000, 0, 0, 0, 0, 0}) {
			out.writeInt(value);
		}
		out.close();
		WindowWallpaperService.ParallaxWallpaperEngine engine = engine();
		createSurface(engine);
		assertFalse(prefs.getBoolean("wallpaper_image_changed", true));
		assertEquals(40, engine.renderer.baseImage.getWidth());
		for (int i = 0; i < 5; i++) {
			// Each of the five blur levels is expected to show the white frame as grey 192.
			assertEquals(Color.rgb(192, 192, 192), engine.renderer.blurLevels[i].getPixel(5, 5));
		}
		DepthData depth = engine.renderer.depthMap;
		assertEquals(0.6f, depth.offsetX, 1e-6);
		assertEquals(2.0f, depth.offsetY, 1e-6);
		engine.onDestroy();
	}

	@Test
	public void withNoSavedFrameItShowsTheBundledImages() throws Exception {
		WindowWallpaperService.ParallaxWallpaperEngine engine = engine();
		createSurface(engine);
		// With no saved frame, level 0 is 320 wide, level 2 is filled and level 1 stays null.
		assertEquals(320, engine.renderer.blurLevels[0].getWidth());
		assertNotNull(engine.renderer.blurLevels[2]);
		assertNull(engine.renderer.blurLevels[1]);
		engine.onDestroy();
	}

	@Test
	public void settingsTakeEffectAndAnImageSettingReloads() throws Exception {
		// Each setting is pushed to its extreme: blur 255 is expected to give an offset of 4,
		// focus off gives -1000, and sensor strength 255 gives 1.
		prefs.edit().putInt("wallpaper_blur", 255).putBoolean("wallpaper_focus", false)
				.putInt("wallpaper_sensor_strength", 255).commit();
		WindowWallpaperService.saveWallpaper(context, frame(Color.WHITE), 0);
		WindowWallpaperService.ParallaxWallpaperEngine engine = engine();
		createSurface(engine);
		assertEquals(4f, engine.renderer.blurOffset, 1e-6);
		assertEquals(-1000f, engine.focusStrength, 0);
		assertEquals(1f, engine.sensorStrength, 1e-6);
		prefs.edit().putInt("wallpaper_alpha", 100).commit();
		// Raising the flag after the alpha change gives waitForLoad a pending load to wait for.
		// After the reload, the white frame's sample pixel reads black.
		prefs.edit().putBoolean("wallpaper_image_changed", true).commit();
		waitForLoad(engine);
		assertEquals(Color.BLACK, engine.renderer.blurLevels[0].getPixel(5, 5));
		engine.onDestroy();
	}

	@Test
	public void pagesAndTiltMoveTheViewWhileVisible() throws Exception {
		WindowWallpaperService.ParallaxWallpaperEngine engine = engine();
		createSurface(engine);
		// The width by which the rendered image exceeds the display is the full range extraOffset
		// can shift.
		float overscan = engine.renderer.getScreenSize().width - engine.displayMetrics.widthPixels;
		// 5 pages: a step of 0.25 weighs the page offset fully; the last page shifts it all.
		engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
		engine.applyParallax();
		assertEquals(-overscan, engine.renderer.extraOffset, 1e-3);
		// Many pages: a step of 0.1 weighs it by 0.3 / 0.1, capped at 1; no paging centres it.
		engine.onOffsetsChanged(0.5f, 0, 0.1f, 0, 0, 0);
		engine.applyParallax();
		assertEquals(-overscan * 0.5f, engine.renderer.extraOffset, 1e-3);
		engine.onOffsetsChanged(0f, 0, 0f, 0, 0, 0);
		engine.applyParallax();
		assertEquals(-overscan * 0.5f, engine.renderer.extraOffset, 1e-3);
		// With offsets of 2 and -2, the rotation is expected to come out as 0.5 and -0.5.
		engine.offsetX = 2;
		engine.offsetY = -2;
		engine.applyParallax();
		assertEquals(0.5f, engine.renderer.rotation[0], 0);
		assertEquals(-0.5f, engine.renderer.rotation[1], 0);

		// Showing the wallpaper starts the update timer. The timer then moves offsetX toward
		// tiltX, so the loop polls for up to 100 steps of 20 ms.
		engine.onVisibilityChanged(true);
		assertNotNull(engine.updateTimer);
		engine.tiltX = 0.3f;
		engine.tiltY = -0.2f;
		for (int i = 0; i < 100 && Math.abs(engine.offsetX - 0.3f) > 1e-3; i++) {
			Thread.sleep(20);
		}
		assertEquals(0.3f, engine.offsetX, 1e-3);
		engine.onVisibilityChanged(false);
		assertNull(engine.updateTimer);
		engine.onDestroy();
	}

	@Test
	public void sensorAxesFollowTheDisplay() {
		WindowWallpaperService.ParallaxWallpaperEngine engine = engine();
		engine.sensorStrength = 0.5f;
		// An orientation sensor stands in the accelerometer field; readings of 0, -15 and 30 feed
		// every case below at strength 0.5.
		engine.accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		float[] values = {0, -15, 30};
		engine.displayRotation = Surface.ROTATION_0;
		engine.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(engine.accelerometer).setValues(values).build());
		assertEquals(-0.5f, engine.tiltX, 1e-6);
		assertEquals(-0.5f, engine.tiltY, 1e-6);
		// Turning the display by 180 changes the expected tilt to -0.25 and -1.25.
		engine.displayRotation = Surface.ROTATION_180;
		engine.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(engine.accelerometer).setValues(values).build());
		assertEquals(-0.25f, engine.tiltX, 1e-6);
		assertEquals(-1.25f, engine.tiltY, 1e-6);
		// Landscape metrics of 640x360 with ROTATION_90 are expected to give the same tilt as
		// ROTATION_180 gave in portrait.
		engine.displayMetrics = new DisplayMetrics();
		engine.displayMetrics.widthPixels = 640;
		engine.displayMetrics.heightPixels = 360;
		engine.displayRotation = Surface.ROTATION_90;
		engine.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(engine.accelerometer).setValues(values).build());
		assertEquals(-0.25f, engine.tiltX, 1e-6);
		assertEquals(-1.25f, engine.tiltY, 1e-6);
		engine.onDestroy();
	}
}
