/*
 * Reloads the wallpaper state. It reads preferences, fetches frame bitmaps for indices -1 through
 * 4 from the service, and falls back to bundled drawables when frame 0 cannot be loaded. Otherwise
 * it attaches the saved depth map to the renderer. It then clears the image-changed flag, queues a
 * page loader on the renderer's thread, and marks the renderer dirty at the current focus
 * strength. The engine's renderer must already be set, since it is used without a null check.
 */
package app.brilera.glwallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import app.gallery.PageLoaderTask;
import app.photo.depth.DepthData;

import com.quanevex.brilera.R;
import com.quanevex.brilera.wallpaper.WindowWallpaperService;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public final class WallpaperImageLoader implements Runnable {

    public final WindowWallpaperService.ParallaxWallpaperEngine engine;

    public WallpaperImageLoader(WindowWallpaperService.ParallaxWallpaperEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {

        Log.d("Photo 3D", "read wp images..");

        engine.readPreferences();

        boolean frameLoaded = false;

        // A failed load leaves bmp null, and setFrameBitmap is still called with null for that
        // index.
        for (int i = -1; i < 5; i++) {
            Bitmap bmp = null;
            try {
                bmp = engine.service.loadWallpaper(i);
                if (i == 0) {
                    frameLoaded = true;
                }
            } catch (IOException ignored) {
            }

            engine.setFrameBitmap(i, bmp);
        }

        // Only index 0 decides the fallback; failures at other indices keep their null frames.
        if (!frameLoaded) {
            engine.setFrameBitmap(0, BitmapFactory.decodeResource(engine.service.getResources(), R.drawable.wp_bg));
            engine.setFrameBitmap(2, BitmapFactory.decodeResource(engine.service.getResources(), R.drawable.wp_sample));
        } else {
            try {
                // An unreadable or missing depth file leaves the renderer's current depthMap in
                // place.
                FileInputStream stream = engine.service.openFileInput("brilera_wp.zinfo");
                DepthData depthData = DepthData.read(new DataInputStream(stream), 0, 0);
                stream.close();
                engine.renderer.depthMap = depthData;
            } catch (IOException ignored) {
            }
        }

        PreferenceManager.getDefaultSharedPreferences(engine.service)
                .edit().putBoolean("wallpaper_image_changed", false).apply();

        // queueEvent hands PageLoaderTask to the GLSurfaceView's render thread, so it runs there
        // rather than inside this loader.
        engine.renderer.queueEvent(new PageLoaderTask(engine.renderer));

        engine.renderer.photoRenderer.setFullBitmap(null);

        engine.renderer.dirty = true;

        engine.renderer.setFocusLevel(engine.focusStrength);

        Log.d("Photo 3D", "..read wp images");
    }

}
