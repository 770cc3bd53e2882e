/*
 * Wallpaper service base whose GL engine, once the base engine is created, casts itself to
 * WindowWallpaperService.ParallaxWallpaperEngine and builds that engine's
 * WallpaperSurfaceRenderer. The one renderer instance is stored both in the engine's renderer
 * field and in mGlView, so code reaching either field works on the same view.
 */
package app.brilera.glwallpaper;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.quanevex.brilera.wallpaper.WindowWallpaperService;

public abstract class GlWallpaperService extends WallpaperService {

    public abstract class GlEngine extends WallpaperService.Engine {

        public GLSurfaceView mGlView;

        @Override
        public void onCreate(final SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // The cast throws ClassCastException for any GlEngine subclass that is not a
            // ParallaxWallpaperEngine.
            WindowWallpaperService.ParallaxWallpaperEngine engine = (WindowWallpaperService.ParallaxWallpaperEngine) this;

            mGlView = engine.renderer = engine.new WallpaperSurfaceRenderer(engine, engine.service, 5, engine.parallaxModel);

        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.d("Photo 3D", "gl visibility..");
            super.onVisibilityChanged(visible);
            Log.d("Photo 3D", "..gl visibility");
        }
    }

}
