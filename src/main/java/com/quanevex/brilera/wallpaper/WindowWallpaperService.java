/*
 * Runs a live wallpaper that draws stored photos with a parallax effect, driven by the launcher's
 * page offset and the device's tilt. The static saveWallpaper writes one private PNG per index and
 * sets the "wallpaper_image_changed" flag, and the engine queues a WallpaperImageLoader on its
 * renderer when that flag or an image setting changes while its surface exists. readPreferences
 * turns the settings into an overlay colour, a blur offset, a focus strength and a sensor
 * strength. Orientation readings set tiltX and tiltY, and applyParallax pushes the page offset and
 * the clamped offsetX/offsetY into the renderer. The sensor listener and a ViewSmoothingTask timer
 * firing every 20 ms are set up when the wallpaper becomes visible and torn down when it is
 * hidden.
 */
package com.quanevex.brilera.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.util.helpers.Helpers;
import app.gallery.GalleryCarousel;
import app.gallery.PhotoRenderer;
import app.brilera.glwallpaper.GlWallpaperService;
import app.brilera.glwallpaper.ViewSmoothingTask;
import app.brilera.glwallpaper.WallpaperImageLoader;

import com.quanevex.brilera.ImageViewActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;

public class WindowWallpaperService extends GlWallpaperService {

    public static final int DEFAULT_MODE = 0;

    /**
     * The file name is "wallpaper" plus the index plus ".png", so index 2 gives "wallpaper2.png",
     * the same name loadWallpaper opens. A null bitmap deletes that file instead of writing it. In
     * both cases the "wallpaper_image_changed" flag is set to true, and the engine reads that flag
     * to decide whether to reload.
     */
    public static void saveWallpaper(Context context, Bitmap bitmap, int index) throws IOException {
        final String name = "wallpaper" + index + ".png";
        if (bitmap != null) {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Log.d("Photo 3D", "Wrote wallpaper " + index);
        } else {
            context.deleteFile(name);
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("wallpaper_image_changed", true).apply();
    }

    /**
     * Reads back the file that saveWallpaper wrote for the same index. If no such file exists, for
     * example after a null save deleted it, openFileInput throws a FileNotFoundException, which is
     * an IOException.
     */
    public Bitmap loadWallpaper(int index) throws IOException {
        Log.d("Photo 3D", "Read wallpaper " + index);
        FileInputStream in = openFileInput("wallpaper" + index + ".png");
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap;
    }

    public WindowWallpaperService() {
        super();
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new ParallaxWallpaperEngine();
    }

    /**
     * Holds the view state for one wallpaper instance: the page offset, the tilt, the values
     * derived from settings, and the renderer they are pushed into. surfaceVisible gates image
     * reloads, and updateTimer exists only between a visible callback and the next hidden callback
     * or onDestroy.
     */
    public class ParallaxWallpaperEngine extends GlEngine implements SensorEventListener {

        public DisplayMetrics displayMetrics;
        public int displayRotation;

        /**
         * 0.5 stands for the centre page until the launcher reports offsets. A pageStep of 0 means
         * no step is known, and applyParallax then uses a factor of 0.
         */
        public float pageOffset = 0.5f;
        public float pageStep = 0.0f;
        public float sensorStrength = 0.5f;
        public int overlayColor;
        public boolean surfaceVisible;

        public PhotoRenderer parallaxModel = new PhotoRenderer();
        public WindowWallpaperService service = WindowWallpaperService.this;

        public float tiltX;
        public float tiltY;
        public float offsetX;
        public float offsetY;
        public float focusStrength;

        /**
         * Looked up when the engine is constructed. This is the default TYPE_ORIENTATION sensor,
         * whose values[1] and values[2] give pitch and roll in degrees.
         */
        public SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        public Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        public WallpaperSurfaceRenderer renderer;

        public Timer updateTimer;

        /**
         * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
         * listener with no other reference could be collected.
         */
        public SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Settings that change the rendered image are reloaded while the surface exists;
                // anything else only re-reads the settings.
                Log.d("Photo 3D", "Wp prefs changed");
                if (surfaceVisible && (key.equals("wallpaper_image_changed") || key.equals("wallpaper_alpha") || key.equals("wallpaper_blur") || key.equals("wallpaper_focus") || key.equals("wallpaper_focus_level")))
                    reloadWallpaper();
                else
                    readPreferences();
            }
        };


        @Override
        public void onCreate(final SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The rotation is read only here, so onSensorChanged maps its axes using the rotation
            // the engine had when it was created.
            displayRotation = ImageViewActivity.getDisplayRotation(WindowWallpaperService.this);

            readPreferences();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WindowWallpaperService.this);
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }

        @Override
        public void onDestroy() {
            // detach passes the renderer its onDetachedFromWindow callback.
            if (renderer != null)
                renderer.detach();
            if (updateTimer != null) {
                updateTimer.cancel();
                updateTimer = null;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WindowWallpaperService.this);
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }

        @Override
        public void onOffsetsChanged(float xOffset,
                                     float yOffset,
                                     float xOffsetStep,
                                     float yOffsetStep,
                                     int xPixelOffset,
                                     int yPixelOffset) {
            Log.d("Photo 3D", "offset x " + xOffset + ", step " + xOffsetStep);
            // The offsets are only stored here, and they take effect the next time applyParallax
            // runs.
            pageOffset = xOffset;
            pageStep = xOffsetStep;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.d("Photo 3D", "wp visibility.. " + (visible ? "visible" : "invisible"));
            super.onVisibilityChanged(visible);
            if (visible) {
                // Reloads only if the flag is set and the surface exists. Without a surface, the
                // renderer's own setPaused(true) callback performs the first load.
                if (PreferenceManager.getDefaultSharedPreferences(WindowWallpaperService.this).getBoolean("wallpaper_image_changed", false) && surfaceVisible)
                    reloadWallpaper();
                // With the "wallpaper_sensor" setting off, the tilt is zeroed so the last reading
                // does not stay applied.
                if (PreferenceManager.getDefaultSharedPreferences(WindowWallpaperService.this).getBoolean("wallpaper_sensor", true))
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                else {
                    tiltY = 0;
                    tiltX = 0;
                }
                applyParallax();

                // The null check stops a second visible callback from starting a second timer. The
                // first run comes after 1 ms, then one run every 20 ms, about 50 per second.
                if (updateTimer == null) {
                    updateTimer = new Timer();
                    updateTimer.scheduleAtFixedRate(new ViewSmoothingTask(this), 1, 20);
                }
            } else {
                if (updateTimer != null) {
                    updateTimer.cancel();
                    updateTimer = null;
                }
                sensorManager.unregisterListener(this, accelerometer);
            }
            Log.d("Photo 3D", "..wp visibility");
        }

        public void reloadWallpaper() {
            updateDisplaySize();
            // The display size is refreshed first so that the loader works with the current screen
            // size.
            renderer.queueEvent(new WallpaperImageLoader(this));
        }

        public void readPreferences() {
            Log.d("Photo 3D", "read wp prefs..");

            updateDisplaySize();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WindowWallpaperService.this);
            // Integer math turns the 0–100 setting into a grey level. The default of 25 gives 255
            // - 6375/100 = 255 - 63 = 192, so overlayColor is 0xFFC0C0C0.
            int alpha = 255 - prefs.getInt("wallpaper_alpha", 25) * 255 / 100;
            overlayColor = 0xff000000 | alpha << 16 | alpha << 8 | alpha << 0;
            // The blur setting is scaled from 0–255 to 0–4, so the default of 64 gives about 1.0.
            // Focus gives 4 × (1 - level/100), which is 4 at level 0 and 2 at level 50, or -1000
            // when focus is off. Sensor strength 128 gives about 0.5.
            renderer.blurOffset = prefs.getInt("wallpaper_blur", 64) / 255f * 4;
            focusStrength = prefs.getBoolean("wallpaper_focus", true) ? 4 * (1 - prefs.getInt("wallpaper_focus_level", 0) / 100f) : -1000;
            sensorStrength = prefs.getInt("wallpaper_sensor_strength", 128) / 255f;

            Log.d("Photo 3D", "..read wp prefs");
        }

        public void setFrameBitmap(int index, Bitmap bitmap) {
            if (bitmap != null) {
                // The copy is drawn on, so the caller's bitmap is left unchanged, and ARGB_8888
                // with the mutable flag makes it drawable through a Canvas.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                // Multiplying by the grey overlay scales each colour channel by grey/255. With
                // 192, every pixel keeps about 75% of its brightness. The top byte of overlayColor
                // is 0xFF, so the paint is fully opaque.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                paint.setColor(overlayColor);
                paint.setAlpha(overlayColor >>> 24);
                Log.d("Photo 3D", "alpha" + (overlayColor >>> 24));
                canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
            }
            renderer.setLevelBitmap(index, bitmap);
        }

        public void updateDisplaySize() {
            displayMetrics = getResources().getDisplayMetrics();
            Log.d("Photo 3D", "Wallpaper size " + displayMetrics.widthPixels + " x " + displayMetrics.heightPixels);
            int displayWidth = displayMetrics.widthPixels, displayHeight = displayMetrics.heightPixels;
            // In portrait the width is widened to height²/width, which leaves room for horizontal
            // scrolling. For example, 1080 × 1920 gives 3686400 / 1080 = 3413. In landscape the
            // width is left as it is.
            if (displayHeight > displayWidth)
                displayWidth = displayHeight * displayHeight / displayWidth;
            renderer.setScreenSize(displayWidth, displayHeight);
        }

        public final void applyParallax() {
            // Before the image, the renderer or the display metrics exist, this returns without
            // doing anything, so early calls from visibility or surface changes are harmless.
            if (renderer == null || renderer.getImageSize() == null || displayMetrics == null)
                return;
            float xoff;
            // The factor is 0.3/pageStep, capped at 1. For example, pageStep 0.25 gives 1.2, which
            // is capped to 1, and pageStep 1 gives 0.3.
            if (pageStep > 0) {
                xoff = Math.min(1, 0.3f / pageStep);
            } else
                xoff = 0;
            xoff = Helpers.lerp(pageOffset, 0.5f, xoff, 0.5f);
            // This is the renderer's screen width beyond the real display width, for example 3413
            // - 1080 = 2333 px in portrait. The interpolated factor shifts the image by up to that
            // amount.
            float MAX_OVERSCALE = renderer.getScreenSize().width - displayMetrics.widthPixels;
            renderer.extraOffset = -MAX_OVERSCALE * xoff;
            // An offset of 0.8 becomes 0.5, and one of -0.9 becomes -0.5.
            float clampedX = Math.max(Math.min(.5f, offsetX), -.5f);
            float clampedY = Math.max(Math.min(.5f, offsetY), -.5f);
            renderer.rotation[0] = clampedX;
            renderer.rotation[1] = clampedY;
            // A render is requested only while renderer.dirty is set.
            if (renderer.dirty)
                renderer.requestRender();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor == accelerometer && renderer != null && displayMetrics != null) {
                // The default strength of about 0.5 gives s ≈ 0.0167 per degree.
                final float s = sensorStrength / 30;
                boolean wide = displayMetrics.widthPixels > displayMetrics.heightPixels;
                if (displayRotation == Surface.ROTATION_180) {
                    tiltX = (wide ? -sensorEvent.values[2] : sensorEvent.values[1]) * s;
                    // tiltY equals -(45 + angle) × s, so it is 0 when the chosen pitch or roll
                    // reads -45°. The wide layout swaps which angle drives each axis, and
                    // ROTATION_180 flips the signs of the mapping.
                    tiltY = -(45 - -(wide ? sensorEvent.values[1] : sensorEvent.values[2])) * s;
                } else {
                    tiltX = (wide ? sensorEvent.values[1] : -sensorEvent.values[2]) * s;
                    tiltY = -(45 - -(wide ? sensorEvent.values[2] : sensorEvent.values[1])) * s;
                }
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            applyParallax();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // surfaceVisible is true only between surface creation and destruction, and it gates
            // every reload that the listener and onVisibilityChanged trigger.
            surfaceVisible = true;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            surfaceVisible = false;
        }

        /**
         * A GalleryCarousel that draws into the wallpaper engine's surface rather than its own.
         */
        public class WallpaperSurfaceRenderer extends GalleryCarousel {
            public ParallaxWallpaperEngine engine;

            public WallpaperSurfaceRenderer(ParallaxWallpaperEngine engine, Context context, int levels, PhotoRenderer parallaxModel) {
                super(context, levels, parallaxModel);
                this.engine = engine;
            }

            /**
             * Returns the engine's surface holder, so the carousel draws into the wallpaper
             * surface.
             */
            @Override
            public SurfaceHolder getHolder() {
                return ParallaxWallpaperEngine.this.getSurfaceHolder();
            }

            /**
             * true triggers a full image reload, and false only re-reads the settings.
             */
            @Override
            public void setPaused(final boolean firstCreated) {
                Log.d("Photo 3D", "wp surface " + (firstCreated ? "created" : "changed"));
                if (firstCreated)
                    engine.reloadWallpaper();
                else
                    engine.readPreferences();
            }

            public void detach() {
                onDetachedFromWindow();
            }
        }

        /**
         * Touch events are ignored by this engine.
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
        }
    }
}
