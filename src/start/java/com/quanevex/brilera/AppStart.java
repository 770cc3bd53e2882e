/*
 * Two runs share one settle helper. gallery wires the photo service and billing before it launches
 * the gallery, then prints the screen's state and saves a screenshot. wallpaper drives the
 * wallpaper engine's lifecycle by hand and prints what its renderer built. Both read fields
 * straight off the activity or engine, so they depend on those fields staying reachable.
 */
package com.quanevex.brilera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.gallery.PhotoItem;
import app.photo.source.SourceRequest;
import com.quanevex.brilera.wallpaper.WindowWallpaperService;
import flickr.auth.AuthManager;
import stubs.play.PlayBillingStandIn;
import stubs.webservice.PhotoServiceReplacement;

/**
 * The start: does the host's part under Robolectric. It serves the web photo service's
 * replacement on loopback (seeded from stubs/host/seed, signed in as 12345678@N01), binds the Play
 * billing stand-in, launches the gallery as the launcher does, prints what the screen shows and
 * saves a screenshot to target/start/gallery.png. Not a test: the README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Idles the main looper while background work (AsyncTask, GL thread) finishes. */
	public static void settle(long millis) throws InterruptedException {
		// Runs on wall-clock time: each round sleeps 20 ms so other threads can work, so
		// settle(3000) makes at most 150 rounds, each letting the main looper run what falls due
		// in the next 20 ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	@Test
	public void gallery() throws Exception {
		PhotoServiceReplacement service = new PhotoServiceReplacement("12345678@N01");
		service.seed(new File("stubs/host/seed"));
		// Set before the gallery is built, so every ApiTask.request the gallery makes goes to this
		// service.
		AuthManager.baseUrl = service.start(0);
		Application application = RuntimeEnvironment.getApplication();
		// Bound before the activity is built, so it is in place when the gallery's setup runs.
		PlayBillingStandIn.bind(application);

		Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		// setup() takes the activity through create, start and resume with the launcher's intent.
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class, launcher).setup().get();
		// Running with -Dsignin=true also signs in through the gallery's login handler, given a
		// null view.
		if (Boolean.getBoolean("signin")) {
			activity.onClickLogin(null);
		}
		// Lets the gallery's background loads and sign-in post their results before anything is
		// printed.
		settle(3000);

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		for (PhotoItem category : activity.categories) {
			System.out.println("Category: " + category.title + (category == activity.currentCategory ? " (shown)" : ""));
		}
		for (int i = 0; i < activity.imageGallery.getAdapter().getCount(); i++) {
			SourceRequest item = (SourceRequest) activity.imageGallery.getAdapter().getItem(i);
			System.out.println("Gallery item " + i + ": " + item.key + " (" + item.source.getId() + ")");
		}
		System.out.println("User: " + (PhotoGalleryActivity.currentUser != null ? PhotoGalleryActivity.currentUser.userName : "not signed in")
				+ (((ImageView) activity.findViewById(R.id.profile_photo)).getDrawable() != null ? ", with its icon" : ""));
		TextView buy = activity.findViewById(R.id.buy_text);
		System.out.println("Buy button: " + (buy.getVisibility() == View.VISIBLE ? buy.getText() : "hidden"));
		System.out.println("Ad: " + (activity.adView != null ? activity.adView.getText() : "none"));

		View window = activity.getWindow().getDecorView();
		// Under the configured qualifiers, 360 by 640 dp at xxhdpi's factor of 3, the screen is
		// 1080 by 1920 pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The folder must exist before FileOutputStream opens the file.
		new File("target/start").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start/gallery.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start/gallery.png");
		service.stop();
	}

	@Test
	public void wallpaper() throws Exception {
		WindowWallpaperService service = Robolectric.setupService(WindowWallpaperService.class);
		WindowWallpaperService.ParallaxWallpaperEngine engine = (WindowWallpaperService.ParallaxWallpaperEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		// The engine is created and given its surface holder before the renderer's callbacks
		// below.
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		// The wallpaper host's surface: the renderer is told it was created and sized.
		engine.renderer.photoRenderer.onSurfaceCreated(null, null);
		// Gives loading a second before the renderer is sized to a 1080 by 1920 surface.
		settle(1000);
		engine.renderer.photoRenderer.onSurfaceChanged(null, 1080, 1920);
		engine.onVisibilityChanged(true);
		// Offset 0.75 with step 0.25 puts the wallpaper on the fourth of five home pages.
		engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, 0, 0);
		settle(500);

		System.out.println("Base frame: " + describe(engine.renderer.baseImage));
		for (int i = 0; i < engine.renderer.blurLevels.length; i++) {
			System.out.println("Frame " + i + ": " + describe(engine.renderer.blurLevels[i]));
		}
		System.out.println("Settings: overlay #" + Integer.toHexString(engine.overlayColor) + ", blur " + engine.renderer.blurOffset
				+ ", focus " + engine.focusStrength + ", sensor strength " + engine.sensorStrength);
		System.out.println("Screen: " + engine.renderer.getScreenSize().width + " x " + engine.renderer.getScreenSize().height
				+ ", image " + engine.renderer.getImageSize().width + " x " + engine.renderer.getImageSize().height);
		System.out.println("Offsets: page " + engine.renderer.extraOffset + ", tilt " + engine.renderer.rotation[0] + ", " + engine.renderer.rotation[1]);
		engine.onVisibilityChanged(false);
		engine.onDestroy();
	}

	public static String describe(Bitmap bitmap) {
		// A missing bitmap prints as "none"; otherwise it prints as width x height, such as "1080
		// x 1920".
		return bitmap == null ? "none" : bitmap.getWidth() + " x " + bitmap.getHeight();
	}
}
