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

/**
 * Loads the wallpaper frame bitmaps and depth map, then queues the renderer to rebuild.
 */
public final class WallpaperImageLoader implements Runnable {

    public final WindowWallpaperService.ParallaxWallpaperEngine engine;

    public WallpaperImageLoader(WindowWallpaperService.ParallaxWallpaperEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {

        WindowWallpaperService.ParallaxWallpaperEngine e = engine;

        Log.d("Photo 3D", "read wp images..");

        e.readPreferences();

        boolean flag = false;

        // Frames -1 to 4 are loaded; a failed load sets that frame to null.
        for (int i = -1; i < 5; i++) {
            Bitmap bmp = null;
            try {
                bmp = e.service.loadWallpaper(i);
                if (i == 0) {
                    flag = true;
                }
            } catch (IOException ignored) {
            }

            e.setFrameBitmap(i, bmp);
        }

        // If frame 0 is missing, bundled images are used and no depth file is read.
        if (!flag) {
            e.setFrameBitmap(0, BitmapFactory.decodeResource(e.service.getResources(), R.drawable.wp_bg));
            e.setFrameBitmap(2, BitmapFactory.decodeResource(e.service.getResources(), R.drawable.wp_sample));
        } else {
            try {
                FileInputStream stream = e.service.openFileInput("brilera_wp.zinfo");
                // Width and height of 0 are passed because the stored size is not known here.
                DepthData depthData = DepthData.read(new DataInputStream(stream), 0, 0);
                stream.close();
                e.renderer.depthMap = depthData;
            } catch (IOException ignored) {
            }
        }

        // Clears the change flag so the same images are not reloaded.
        PreferenceManager.getDefaultSharedPreferences(e.service)
                .edit().putBoolean("wallpaper_image_changed", false).apply();

        e.renderer.queueEvent(new PageLoaderTask(e.renderer));

        e.renderer.renderer2.setFullBitmap(null);

        e.renderer.dirty = true;

        e.renderer.setFocusLevel(e.focusStrength);

        Log.d("Photo 3D", "..read wp images");
    }

}
