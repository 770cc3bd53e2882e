/*
 * Timer step that eases the engine's parallax offsets toward the current tilt and reapplies
 * parallax once a renderer exists.
 */
package app.brilera.glwallpaper;

import com.quanevex.brilera.wallpaper.WindowWallpaperService;

import java.util.TimerTask;

public class ViewSmoothingTask extends TimerTask {

    public final WindowWallpaperService.ParallaxWallpaperEngine engine;

    public ViewSmoothingTask(WindowWallpaperService.ParallaxWallpaperEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {

        // Each run closes 15% of the remaining gap, e.g. offset 0 toward tilt 1 gives 0.15, then
        // 0.2775, approaching 1 without overshoot.
        engine.offsetX = engine.offsetX + (engine.tiltX - engine.offsetX) * 0.15f;
        engine.offsetY = engine.offsetY + (engine.tiltY - engine.offsetY) * 0.15f;

        if (engine.renderer != null) engine.applyParallax();
    }
}
