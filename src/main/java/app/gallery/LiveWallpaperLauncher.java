/*
 * Saves the current image as wallpaper data and opens the system live wallpaper picker, preset to
 * this app's wallpaper service. It first polls the render view until its dirty flag is true, then
 * saves, then starts the picker. It sleeps while polling and posts its error toast through
 * runOnUiThread. The progress dialog is dismissed after success and after a save IOException.
 */
package app.gallery;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.quanevex.brilera.ImageViewActivity;
import com.quanevex.brilera.wallpaper.WindowWallpaperService;

import java.io.IOException;

public final class LiveWallpaperLauncher implements Runnable {
    public final ImageViewActivity activity;
    public final ProgressDialog progress;

    public LiveWallpaperLauncher(ImageViewActivity activity, ProgressDialog progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public final void run() {
        try {
            // wait until the renderer is ready
            while (!activity.renderView.dirty) {
                try {
                    // Polls every 100 ms; an interruption is swallowed, so the loop keeps waiting
                    // until dirty turns true.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            // Save finishes before the picker opens; an IOException skips the picker, is toasted
            // and still dismisses progress.
            activity.saveWallpaperImages();
            Intent intent = new Intent();
            intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            // The picker extra names the wallpaper service by its canonical class name, resolved
            // within this activity's package.
            String canonicalName = WindowWallpaperService.class.getCanonicalName();
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
                    new ComponentName(activity, canonicalName));
            activity.startActivity(intent);
        } catch (IOException e) {
            activity.runOnUiThread(() -> Toast.makeText(activity, "Wallpaper save failed", Toast.LENGTH_LONG).show());
        }
        // Reached after both success and a caught save failure.
        progress.dismiss();
    }
}
