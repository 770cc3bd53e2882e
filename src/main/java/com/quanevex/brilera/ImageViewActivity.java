/*
 * Shows one photo as a layered 3D view driven by a per-pixel depth map and lets the user paint
 * that map. onCreate takes the image from the intent's extras and either downloads a web image or
 * loads a local file, where loadImage builds the GalleryCarousel and its DepthData and
 * setupRenderer starts a RenderTask whose LoadProgressListener feeds level bitmaps back and then
 * starts play. Finger drags and a 20 ms timer move renderView.rotation; the timer blends
 * orientation-sensor tilt with an automatic sway and shares the signed play state animPhase with
 * setPlaying under the activity's lock. In edit mode depthBitmap overlays the image in level
 * colors and flood fills paint it; snapshotDepth folds painted pixels back into depthMap.data, and
 * an undo stack keeps deflated copies. onPause stores brush settings and writes changed depth to
 * disk.
 */
package com.quanevex.brilera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;

import app.billing.ErrorLogger;
import app.gallery.ConfirmClickListener;
import app.gallery.GrayscaleMap;
import app.gallery.ImageClickListener;
import app.gallery.ImageLoadCallback;
import app.gallery.ImageViewTransitionListener;
import app.gallery.LiveWallpaperLauncher;
import app.gallery.AlphaUpdater;
import app.gallery.GalleryCarousel;
import app.gallery.PageLoaderTask;
import app.gallery.PhotoActivityBase;
import app.gallery.PhotoRenderer;
import app.gallery.PhotoTouchListener;
import app.gallery.UploadResultListener;
import app.gallery.ResetClickListener;
import app.gallery.ScrollTouchListener;
import app.gallery.StringPair;
import app.gallery.UploadDialog;
import app.gallery.ZoomTouchListener;
import app.photo.gallery.adapter.PhotoAdapter;
import app.photo.depth.DepthData;
import app.photo.depth.DepthImage;
import app.photo.depth.Size;
import app.photo.render.RenderTask;
import app.photo.source.DataStoreSource;
import app.photo.source.FileImageSource;
import app.photo.source.ImageSource;
import app.brilera.p3dio.P3dFile;
import flickr.auth.AuthManager;
import flickr.auth.task.ApiTask;
import flickr.auth.task.DownloadTask;

import com.quanevex.brilera.wallpaper.WindowWallpaperService;
import com.quanevex.brilera.web.WebService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ImageViewActivity extends PhotoActivityBase implements SensorEventListener {
	/**
	 * Menu item ids, matched in onOptionsItemSelected; each only has to differ from the others and
	 * from android.R.id.home, which the same switch handles.
	 */
	private static final int M_REMOVE = 3;
	private static final int M_SHARE = 4;
	private static final int M_EDIT = 5;
	private static final int M_DONE = 6;
	private static final int M_CLEAR = 7;
	private static final int M_PLAY = 9;
	private static final int M_DOWNLOAD = 10;
	private static final int M_WALLPAPER = 11;
	private static final int M_UPLOAD = 12;
	private static final int M_PREFS = 14;
	private static final int M_IMPORT = 15;

    /**
     * Static flag raised in onCreate and lowered in onDestroy, so it reads true while an instance
     * sits between those two calls.
     */
    public static boolean isActive;
    public FrameLayout editImageFrame;
    public AbsoluteLayout editAbsFrame;
	public LinearLayout toolsFrame;
	public FrameLayout viewFrame;
	public HorizonView horizonView;
    
	/**
	 * Six ARGB colors indexed by depth level 0..5; colorFor uses them for the current level and
	 * depthColorsAlt for every other level.
	 */
	public final int[] depthColors = new int[6];
	public final int[] depthColorsAlt = new int[6];
	public boolean depthChanged = false;
	public GalleryCarousel renderView;
	/**
	 * Deflated depth snapshots, oldest first, capped at 30 by pushUndo; undo never removes the
	 * last remaining entry.
	 */
	public ArrayList<byte[]> undoStack;
	/**
	 * Current brush level 0..5 from the depth seek bar; level 0 is tuned through depthMap.offsetY,
	 * levels 1..5 through curve[depthLevel - 1].
	 */
	public byte depthLevel;
	public Timer touchTimer;
	public GrayscaleMap grayscaleMap;
	public ActionBar actionBar;
	public boolean dirty = false;
    public ImageSource imageSource;
	public ImageSource thumbSource;
    public RenderTask renderTask;
    public boolean needsProcess = true;
    public Timer animTimer;
    public long animStartTime;
    public View horizonBar;
    public View horizonMidBar;
    public int screenWidth;
    public int screenHeight;
    public int imageId;
    public View clearDepthButton;
    public View undoButton;
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public boolean landscape;
    public ImageView loadImageView;
    public ImageView bottomLoadImageView;
    public boolean hasDepth;
    public float touchStartX;
    public float touchStartY;
    public float offsetX = 0;
    public float offsetY = 0;
    public float zoom = 1.0f;
    /**
     * Drag mode: -2 is idle, and -3 and -4 come from onDepthTouch's level argument; onTouchEvent
     * rotates the view only while this is negative.
     */
    public float touchMode = -2;
    public DepthImage depthImage;
    public ImageView depthImageView;
    public Paint maskPaint;
    public Paint strokePaint;
    /**
     * -1 means no finger is down; onSensorChanged and the timer's tilt blend act only then.
     */
    public float lastTouchX;
    public float lastTouchY;
    public Bitmap depthBitmap;
    public ProgressBar waitIcon;
    /**
     * Passed unchanged to GrayscaleMap.claimPixel on each step of a fill, so it decides how far a
     * fill spreads.
     */
    public float threshold;
    public PointF strokeStartPoint;
    public PointF lastStrokePoint;
    public int brushSize;
    public SeekBar depthSeekBar;
    public SeekBar sizeSeekBar;
    public byte[] levelAlphas;
    /**
     * Eased by the timer toward 1.0 when no focus level is set, and up to 1.3 at focus level 4.
     */
    public float animAmount = 1.0f;
    public float layoutOffsetX;
    public float layoutOffsetY;
    /**
     * Magnitude 0..1 is the play ramp and the sign is the play state; the timer thread and
     * setPlaying read and write it under the activity's lock.
     */
    public float animPhase;
    /**
     * Tilt targets for the rotation, written by onSensorChanged and blended in by the timer.
     */
    public float sensorX;
    public float sensorY;
	
	/**
	 * Shared by the upload dialog and the image preferences dialog.
	 */
	public UploadDialog.UploadListener uploadListener = new UploadResultListener(this);
	
    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
		Log.d("Photo 3D", "ImageView onCreate..");
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(
			    WindowManager.LayoutParams.FLAG_FULLSCREEN,
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		disablePermanentMenuKey();
		
		isActive = true;
		undoStack = new ArrayList<byte[]>();

		// t runs 0, 0.2 ... 1, so entry 0 is the start color and entry 5 the end, e.g. level 5
		// gets red 208, green 240, blue 128; alpha is 60 for every entry, which snapshotDepth
		// relies on to find freshly painted pixels.
		for (int i=0; i<6; ++i) {
            float t = i / 5.0f;
            int a = lerpInt(60, 60, t);
            int r = lerpInt(128, 208, t);
            int g = lerpInt(160, 240, t);
            int b = lerpInt(240, 128, t);
            depthColors[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }

		// These alphas fall from 140 to 120 in steps of 4, so none equals 60 and snapshotDepth
		// never takes an other-level pixel for a new stroke.
		for (int i=0; i<6; ++i) {
			float t = i / 5.0f;
			int a = lerpInt(140, 120, t);
			int r = lerpInt(32, 176, t);
			int g = lerpInt(64, 128, t);
			int b = lerpInt(208, 32, t);
			depthColorsAlt[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		// Integer math maps index 0..20 to 5..0: index 0 gives 20*5/20 = 5, index 10 gives 50/20 =
		// 2, index 20 gives 0.
		levelAlphas = new byte[21];
		for (int i=0; i<levelAlphas.length; ++i) {
			levelAlphas[i] = (byte)((levelAlphas.length - 1 - i) * 5 / (levelAlphas.length - 1));
		}
    	
        setContentView(R.layout.view);
        
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        
        strokePaint = new Paint();
        strokePaint.setAntiAlias(false);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        
        depthSeekBar = findViewById(R.id.tools_depth);
        depthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Also fires from setProgress in onCreate, when refreshDepthPixels returns at once
				// because depthImage is still null.
				depthLevel = (byte)progress;
                refreshDepthPixels();
			}
		});
        
        sizeSeekBar = findViewById(R.id.tools_size);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Offset by 4 so the smallest brush is 4 px; onCreate sets progress to brushSize -
				// 4 to invert it, e.g. a stored 24 shows progress 20.
				brushSize = progress + 4;
			}
		});
        
        waitIcon = findViewById(R.id.wait_icon);
        
        horizonBar = findViewById(R.id.horizon_bar);
        horizonMidBar = findViewById(R.id.horizon_mid_bar);

        findViewById(R.id.horizon_icon).setOnTouchListener(new ScrollTouchListener(this));
        findViewById(R.id.near_icon).setOnTouchListener(new ZoomTouchListener(this));
        
        undoButton = findViewById(R.id.undo);
        undoButton.setOnClickListener(new ImageClickListener(this));
        
        clearDepthButton = findViewById(R.id.clear_depth);
        clearDepthButton.setOnClickListener(new ResetClickListener(this));

        updateUndoButton();

		// Requires extras with an "image" bundle holding dataStoreId or filename; the title call
		// below reads imageSource, which neither branch sets otherwise.
		Bundle params = getIntent().getExtras();
		Bundle iargs = params.getBundle("image");
        String storeId = iargs.getString("dataStoreId");
        if (storeId != null) {
        	// The permission rank is the enum ordinal plus one, so the first constant gives 1.
        	imageSource = new DataStoreSource(storeId,
            		iargs.getString("dataStoreName"),
            		(StringPair)iargs.getSerializable("dataStoreUser"),
            		WebService.Permission.valueOf(iargs.getString("dataStorePerm")).ordinal() + 1);
        } else {
            String filename = iargs.getString("filename");
            if (filename != null) {
            	imageSource = new FileImageSource(filename);
            }
        }
        // Starts as the same object as imageSource; export, download and loadImage read
        // thumbSource.
        thumbSource = imageSource;
        
		actionBar = getSupportActionBar();
		actionBar.setTitle(imageSource.getName());
		actionBar.setDisplayOptions(14);
		actionBar.hide();
		
		// imageId keys the depth file through P3dFile.getFileFor and names the shared-element
		// transition.
		imageId = params.getInt("id");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        
        loadImageView = findViewById(R.id.load_image);
        bottomLoadImageView = findViewById(R.id.bottom_load_image);

        editImageFrame = findViewById(R.id.edit_image_frame);
        editImageFrame.getViewTreeObserver().addOnGlobalLayoutListener(this::updateLayout);
        horizonView = findViewById(R.id.edit_view_ground);

        editAbsFrame = findViewById(R.id.edit_abs_frame);
		toolsFrame = findViewById(R.id.tools_frame);
		viewFrame = findViewById(R.id.view_frame);

		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // Orientation sensor, whose values are angles in degrees; onSensorChanged reads values[1]
        // and values[2].
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // Name built from the image id, so the shared-element transition can pair this view with a
        // view of the same name.
        ViewCompat.setTransitionName(loadImageView, "Photo " + imageId);
		dataSource = new AuthManager(new ImageLoadCallback(this));
		SharedPreferences preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // Restored here and written back in onPause; setting the progress below runs the seek bar
        // listeners above.
        brushSize = preferences.getInt("Size", 24);
        depthLevel = (byte)preferences.getInt("Level", 2);
       	sizeSeekBar.setProgress(brushSize - 4);
       	depthSeekBar.setProgress(depthLevel);

        waitIcon.setVisibility(View.VISIBLE);
		
		// Optional thumbnail bytes from the caller, shown at 1.1 scale while the full image loads.
		byte[] thumb = params.getByteArray("thumb");
		if (thumb != null) {
			Bitmap b = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            if (b != null) {
			    loadImageView.setImageBitmap(b);
			    loadImageView.setScaleX(1.1f); loadImageView.setScaleY(1.1f);
            }
		}
		
		if (imageSource instanceof DataStoreSource) {
			DataStoreSource dss = (DataStoreSource)this.imageSource;
    		Log.d("Photo 3D", "id=" + dss.id);

    		AuthManager authManager = (AuthManager)dataSource;
    		// A web image is fetched through DownloadTask with ImageLoadCallback as receiver;
    		// renderTask is still null, so setEditMode(false) reaches processImage's else branch,
    		// which hides the load image and starts play.
    		authManager.new ServiceTask(null).execute(new ApiTask[]{new DownloadTask(authManager, dss.id, 5)});
			setEditMode(false);
		} else {
            // From Lollipop on, loading is handed to ImageViewTransitionListener on the enter
            // transition; older versions load at once and start rendering only if loadImage
            // decoded a bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getSharedElementEnterTransition().addListener(new ImageViewTransitionListener(this));
            } else {
                if (loadImage()) {
                    setupRenderer();
                }
            }
		}

		Log.d("Photo 3D", "ImageView ..onCreate");
    }

	@Override public void onDestroy() {
		Log.d("Photo 3D", "ImageView onDestroy..");
		super.onDestroy();
		
		// running is cleared first, then the task's monitor, the same one processImage takes, is
		// held while the bitmaps are recycled and the view reset.
		RenderTask rt = this.renderTask;
		if (rt != null) {
			rt.running = false;
			synchronized (rt) {
				if (depthImage != null) {
					depthImage.bitmap.recycle();
					depthImage.bitmap = null;
				}
				if (depthBitmap != null) {
					depthBitmap.recycle();
					depthBitmap = null;
				}
				
				renderView.reset(null);
			}
		}
		renderTask = null;
		animPhase = 0;
		
		isActive = false;
		Log.d("Photo 3D", "ImageView ..onDestroy");
	}
	
	@Override public void onStop() {
		super.onStop();

        Log.d("Photo 3D", "ImageView onStop");
	}
	
	@Override public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		updateLayout();
	}
	
	@Override public void onBackPressed() {
		setLoadImageVisible(true);
		viewFrame.setVisibility(View.GONE);

		if (renderView != null) {
			renderView.setVisibility(View.GONE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			finishAfterTransition();
		} else {
			finish();
		}

	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && isToolsVisible()) {
			setEditMode(false);
			return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override public void onPause() {
		super.onPause();
		Log.d("Photo 3D", "ImageViewActivity onPause..");
		
		// The sensor listener and the timer are both recreated in onResume, so they run only while
		// the activity is resumed.
		sensorManager.unregisterListener(this, accelerometer);
		if (animTimer != null) {
			animTimer.cancel();
			animTimer = null;
		}

		SharedPreferences preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("Size", brushSize);
		editor.putInt("Level", depthLevel);
		editor.apply();
		
		// Strokes still on the overlay are folded into the data before saving; an exception leaves
		// depthChanged set so the next pause tries again.
		if (depthChanged) {
			renderView.depthMap.data = snapshotDepth();
			try {
				P3dFile.saveData(this, imageId, renderView.depthMap);
            	depthChanged = false;
			} catch (Exception e) {}
		}
		Log.d("Photo 3D", "ImageView ..onPause");
	}

	@Override
	public void onResume() {
		super.onResume();

		// getDisplayRotation returns 2 when rotation and configured orientation disagree;
		// onSensorChanged then swaps the sensor axes.
		landscape = getDisplayRotation(this) == 2;
		lastTouchX = -1;
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_GAME);
		// Zero makes the timer take a new start time on its first animated tick, so the sway
		// restarts from t = 0.
		animStartTime = 0;
		animTimer = new Timer();
        // Runs every 20 ms on the timer's own thread; rotation is animated only after
        // finishedRendering sets renderView.dirty.
        animTimer.scheduleAtFixedRate(new TimerTask() {
        	@Override public void run() {
        		GalleryCarousel v = renderView;
	            if (v != null) {
	            	if (v.dirty) {
		            	synchronized (ImageViewActivity.this) {
		            	float phase = animPhase;
						// The sign of animPhase carries the play state. A positive value ramps
						// toward 1 at 0.005 per tick, which takes about 4 s at 20 ms a tick. A
						// negative value ramps toward 0 at 0.01 per tick, which takes about 2 s.
						// setPlaying flips the sign under the same lock.
						animPhase = (phase > 0)? Math.min(phase + 0.005f, 1) : Math.min(phase + 0.01f, 0);
		            	}
            			if (animStartTime == 0) animStartTime = SystemClock.elapsedRealtime();
            			long sinceStart = SystemClock.elapsedRealtime() - animStartTime;

        				// sinceStart is in milliseconds, so one second gives t = 10.
        				double t = sinceStart * 0.01;
		            	float p = Math.abs(animPhase);
		            	// smooth in/out easing of the animation phase
		            	float f = (p < 0.5f)? (1-(0.5f-p)*2)*p : 1-(1-(p-0.5f)*2)*(1-p);
		            	// With p = 0.25, f = 0.5 * 0.25 = 0.125; p = 0.5 gives 0.5 and p = 1 gives
		            	// 1, so f is the weight that blends the current rotation into the sway.
		            	float lx = (v.rotation[0]);
		            	float ly = (v.rotation[1]);
		            	// Tilt is blended in only with no finger down and play stopped or ramping
		            	// down; at f = 0 each tick covers a quarter of the remaining distance to
		            	// the sensor target.
		            	if ((lastTouchX < 0) && (animPhase <= 0)) {
		            		lx += (sensorX - lx) * (1-f) * 0.25f;
		            		ly += (sensorY - ly) * (1-f) * 0.25f;
		            	}
		            	// x swings by ±0.5 at 1.2 rad per second, a period near 5.2 s; y swings by
		            	// ±0.35 at 0.7 rad per second, a period near 9 s.
		            	double tx = Math.cos(t * 0.12) * 0.5;
		            	double ty = Math.sin(t * 0.07) * 0.7f * 0.5;
		            	// The result lerps from the current rotation to the sway by f; setRotation
		            	// clamps it to ±0.5 and asks for a render.
		            	setRotation((float)(tx - lx) * f + lx, (float)(ty - ly) * f + ly);
	        		}
	        		
	            	// No focus level (negative) aims at 1.0 and level 4 aims at 1 + 0.3*5/5 = 1.3;
	            	// each tick closes 2% of the gap.
	            	float lvl = renderView.getFocusLevel();
	            	double aim = 1.0 + ((lvl < 0)? 0 : 0.3 * (lvl + 1) / 5);
	            	animAmount += (aim - animAmount) * 0.02f;
	            }
        	}
        }, 1, 20);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Items depend on mode, ownership and depth; in edit mode only the superclass's items
		// remain.
		if (!isToolsVisible()) {
			if (hasDepth) {
				menu.add(0, M_PLAY, 0, R.string.play).setIcon(R.drawable.ic_action_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			// Only a local file that the caller didn't mark as imported counts as the user's own.
			boolean mine = false;
	        if (!getIntent().getExtras().getBoolean("imported")) {
	        	mine = !(imageSource instanceof DataStoreSource);
	        }
	        if (mine) {
	    		menu.add(0, M_EDIT, 0, R.string.edit).setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (hasDepth) {
	    			menu.add(0, M_SHARE, 1, R.string.share_image).setIcon(R.drawable.ic_action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    			menu.add(0, M_UPLOAD, 1, R.string.upload).setIcon(R.drawable.ic_action_upload).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    		}
	        }
	        
			boolean userImage = false;
	        if (imageSource instanceof DataStoreSource) {
	            DataStoreSource dss = (DataStoreSource)imageSource;
	            AuthManager authManager = (AuthManager)dataSource;
	            // A web image is the user's only when a session with a key exists and that key
	            // equals the owner's key; any missing part leaves it false.
	            if ((dss.user == null) || (authManager.getSession() == null) || (authManager.getSession().key == null) || (!authManager.getSession().key.equals(dss.user.key))) {
	            	userImage = false;
	            } else {
	            	userImage = true;
	            }
	        }
	        if (mine || userImage) {
				menu.add(0, M_REMOVE, 1, R.string.remove_image).setIcon(R.drawable.ic_action_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        }
	        if (userImage) {
				menu.add(0, M_PREFS, 1, R.string.image_prefs).setIcon(R.drawable.ic_action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	        }
	        if (hasDepth) {
	        	if (!mine) {
		        	// Images not owned locally get Download for web images or Save for imported
		        	// files, both handled by M_DOWNLOAD.
		        	menu.add(0, M_DOWNLOAD, 0, (imageSource instanceof DataStoreSource)? R.string.download : R.string.save)
		        		.setIcon((imageSource instanceof DataStoreSource)? R.drawable.ic_action_download : R.drawable.ic_action_save)
		        		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	}
				menu.add(0, M_WALLPAPER, 1, R.string.wallpaper).setIcon(android.R.drawable.ic_menu_set_as).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	        }
		}
		
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up finishes without the shared-element transition that onBackPressed uses.
		case android.R.id.home:
            finish();
            return true;
		case M_EDIT:
			setEditMode(true);
			break;
		case M_DONE:
			setEditMode(false);
			break;
		case M_SHARE:
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            
            // Exports depth and image to a content Uri; a null Uri skips sharing without any
            // message.
            Uri uri = P3dFile.exportUri(this, renderView.depthMap, depthImage.bitmap, thumbSource, screenWidth, screenHeight, true);
            if (uri != null) {
                try {
     	            sharingIntent.setType("com.quanevex.brilera/photo");
     	            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
    	            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared Photo 3D");
    	            sharingIntent.putExtra(Intent.EXTRA_TEXT, "To view the photo please download app from the Google Play" +
    			     " https://play.google.com/store/apps/details?id=com.quanevex.brilera");
    	            startActivity(Intent.createChooser(sharingIntent,"Share 3D photo"));
                } catch (Exception e) {
                    Toast.makeText(this, "Share failed", Toast.LENGTH_LONG).show();
                }
            }
			break;
		case M_PLAY:
			setPlaying(true);
			break;
		case M_DOWNLOAD:
			// Copies the shown image into local storage: PhotoAdapter loads its saved list, hands
			// out the next free id and stores the new entry.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			PhotoAdapter adapter = new PhotoAdapter(this, 0, "", metrics.widthPixels / 3, metrics.heightPixels / 3, false, null);
        	try {
				adapter.loadSettings();
		        // imageId is replaced, so saveData and any later save in onPause write under the
		        // new id.
		        imageId = adapter.nextFreeId();
		        try {
		        	String fileName = P3dFile.importedFileName(imageId);
		        	P3dFile.writePhotoJpeg(this, openFileOutput(fileName, Context.MODE_PRIVATE), thumbSource.loadThumbnail(this, screenWidth), thumbSource, screenWidth, screenHeight);
	            	adapter.addImage(new FileImageSource(fileName), imageId, null, false, true);
		    		// A depth map that can't be saved fails the download, so the image isn't listed
		    		// without it.
					P3dFile.saveData(this, imageId, renderView.depthMap);
	            	// Cleared so the onPause that follows finish() doesn't write the depth a
	            	// second time.
	            	depthChanged = false;
		    		adapter.saveSettings();
					Toast.makeText(this, "Image saved", Toast.LENGTH_SHORT).show();
		        } catch (IOException e) {
					Toast.makeText(this, "Image save failed", Toast.LENGTH_SHORT).show();
		        }
			} catch (ClassNotFoundException | IOException e) {
				// A failure in loadSettings skips the copy, but the result code and finish below
				// still run.
				e.printStackTrace();
			}
        	// Result code 1002 reports a saved download to the caller, and 1001 in onImageDeleted
        	// reports a deleted image.
        	setResult(1002);
			finish();
			break;
		case M_REMOVE:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.remove_image);
            builder.setNegativeButton("Cancel", null);
            // ConfirmClickListener gets the source to delete; the message depends on whether the
            // image is local or on the web service.
            builder.setPositiveButton("Delete", new ConfirmClickListener(this, imageSource));
            boolean imported = !(imageSource instanceof DataStoreSource);
            builder.setMessage(imported? "Delete image from the device?" : "Delete image from the web service?");
            builder.show();
			break;
		case M_CLEAR:
        	// The current state is snapshotted before the reset so undo can bring it back;
        	// needsProcess makes leaving edit mode render again.
        	pushUndo();
			resetDepth();
        	needsProcess = true;
			depthImageView.postInvalidate();
			updateUndoButton();
			Toast.makeText(this, "Depth map cleared", Toast.LENGTH_SHORT).show();
			break;
		case M_WALLPAPER:
			// The user can't dismiss the dialog; LiveWallpaperLauncher receives it and runs on a
			// new thread.
			final ProgressDialog progress = ProgressDialog.show(this, "Setting wallpaper", "Please wait...", true);
			progress.setCancelable(false);
			new Thread(new LiveWallpaperLauncher(this, progress)).start();
			break;
		case M_IMPORT:
			// Request code 109 is matched in onActivityResult.
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 109);
			break;
		case M_UPLOAD:
            // Uploading needs a session; without one only a toast is shown.
            if (((AuthManager)dataSource).getSession() == null) {
                Toast.makeText(this, "Log in first to upload the image", Toast.LENGTH_LONG).show();
                break;
            }
            // Unlike sharing, export is asked for with false as its last argument, and the
            // resulting stream is opened for the upload dialog.
            Uri tempUri = P3dFile.exportUri(this, renderView.depthMap, depthImage.bitmap, thumbSource, screenWidth, screenHeight, false);
            if (tempUri != null) {
                try {
                    InputStream inputStream = getContentResolver().openInputStream(tempUri);
                    new UploadDialog(this, inputStream, thumbSource, uploadListener).show();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            break;
		case M_PREFS:
			// Opened with a null stream and imageSource rather than thumbSource.
			new UploadDialog(this, null, imageSource, uploadListener).show();
			break;
		}
		// Every item except home also falls through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAccuracyChanged(Sensor s, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only events from the stored orientation sensor count, and only while no finger drives
		// the rotation.
		if (event.sensor == accelerometer) {
			if (lastTouchX < 0) {
				if (renderView != null) {
					// In the swapped orientation the two axes trade places and one changes sign.
					float gx = landscape ? event.values[2] : event.values[1];
					float gy = landscape ? -event.values[1] : event.values[2];
					// 30 degrees of tilt maps to 1.0 and 45 degrees on the second axis is neutral:
					// gy = 60 gives sensorY = -(45 - 60)/30 = 0.5; setRotation later clamps to
					// ±0.5.
					sensorX = -gx / 30.0f;
					sensorY = -(45.0f - gy) / 30.0f;
				}
			}
		}
	}
	
	public void saveWallpaperImages() throws IOException {
		// i = -1 is the base image and 0..4 are the blur levels, matching the index passed to
		// saveWallpaper.
		for (int i=-1; i<5; ++i) {
	    	Bitmap bitmap = (i < 0)? renderView.baseImage : renderView.blurLevels[i];
        	// Wider images are scaled to 1280 wide with the same aspect, e.g. 2560x1440 to
        	// 1280x720; a null level is passed on unchanged.
        	if ((bitmap != null) && (bitmap.getWidth() > 1280)) {
        		bitmap = Bitmap.createScaledBitmap(bitmap, 1280, bitmap.getHeight() * 1280 / bitmap.getWidth(), true);
        	}
        	WindowWallpaperService.saveWallpaper(this, bitmap, i);
		}
		
		DepthData dd = renderView.depthMap;
		float offsetX = dd.offsetX;
		float offsetY = dd.offsetY;
		float strength = 0.5f;
		float[] levels = new float[5];

		// Record: int 3, metadata length and bytes (length 0 when deflate returns null), then
		// offsetX, offsetY, strength and five levels, each as an int scaled by 10000, e.g. 0.75
		// becomes 7500.
		FileOutputStream os = openFileOutput("brilera_wp.zinfo", Context.MODE_PRIVATE);
        DataOutputStream dos = new DataOutputStream(os);
        byte[] metaBytes = ErrorLogger.deflate(null, true);
		dos.writeInt(3);
		if (metaBytes != null) {
			dos.writeInt(metaBytes.length);
			dos.write(metaBytes);
		} else {
			dos.writeInt(0);
		}
        dos.writeInt((int)(offsetX * 10000));
        dos.writeInt((int)(offsetY * 10000));
        dos.writeInt((int)(strength * 10000));
		for (int i=0; i<levels.length; ++i) {
			dos.writeInt((int)(levels[i] * 10000));
		}
        os.close();
	}

	@Override
	public void onImageDeleted() {
		setResult(1001);
		finish();
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		
        // The picked image is decoded within the screen size and stored as JPEG quality 95 under
        // the imported name for imageId; IO errors are ignored.
        if (requestCode == 109 && resultCode == RESULT_OK) {
	        try {
				Bitmap bitmap = ErrorLogger.decodeBitmap(this, result.getData(), screenWidth, screenHeight);
				
				OutputStream b = openFileOutput(P3dFile.importedFileName(imageId), Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, b);
				b.flush();
				b.close();
	        } catch (IOException e) {
			}
        }
	}
	
	public void updateLayout() {
		// The layout listener and focus changes can run before loadImage creates renderView, and
		// nothing is done then.
		if ((horizonView == null) || (renderView == null)) {
			return;
		}
		horizonView.setDepthData(renderView.depthMap);
		horizonView.invalidate();
		int w = editImageFrame.getWidth();
		int h = editImageFrame.getHeight();
		// x comes from strength less 0.03 of the width and y from offsetX as a fraction of the
		// height; w = 1000 and strength 0.5 give left + 470.
		int x = (int)(editImageFrame.getLeft() + w * (renderView.depthMap.strength - 0.03f));
		int y = (int)(editImageFrame.getTop() + h * renderView.depthMap.offsetX);

		horizonBar.setPadding(x, y, 0, 0);
		// Mid bar weight: level 0 uses 5 - offsetY, so offsetY 0..4 gives 5..1; levels 1..5 use 5
		// times their curve value 0..1.
		float sc = (depthLevel == 0)? 5 - renderView.depthMap.offsetY : 5 * renderView.depthMap.curve[depthLevel - 1];
		// Only a changed weight is set: new layout params ask for a layout, which calls this again.
		if (((LinearLayout.LayoutParams) horizonMidBar.getLayoutParams()).weight != sc)
			horizonMidBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, sc));
	}

	/**
	 * Fills the region around a point, given in depthImage bitmap pixels, with the current level's
	 * color on the overlay.
	 */
	public final void drawStrokeAt(float mx, float my) {
		GrayscaleMap gm = grayscaleMap;
		// The grayscale map is built once, halving the image until it is no wider than 400 but
		// never below 400: 1600 becomes 800 then 400, 1000 becomes 500 then 400.
		if (gm == null) {
			Bitmap bitmap = depthImage.bitmap;
			if (bitmap != null) {
				int maxSize = 400;
				while (bitmap.getWidth() > maxSize) {
					int newWidth = bitmap.getWidth() / 2;
					if (newWidth < maxSize) newWidth = maxSize;
					// The height keeps the aspect ratio of the bitmap being halved.
					bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newWidth * bitmap.getHeight() / bitmap.getWidth(), true);
				}
			} else {
				bitmap = null;
			}
			if (bitmap != null) {
				int w = bitmap.getWidth(), h = bitmap.getHeight();
				int[] pixels = new int[w * h];
				bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
				gm = grayscaleMap = new GrayscaleMap(pixels, w, h);
			} else {
				gm = null;
			}
		}
		if (gm == null) return;
		
		int w = gm.width;
		// visited is cleared for each stroke so a new fill can claim pixels that earlier fills
		// took.
		gm.visited = new byte[w * gm.height];
		// scale maps bitmap to map pixels: 1600 to 400 gives 0.25, and a line width of 1.5/0.25 =
		// 6 bitmap pixels covers one map row with some overlap.
		float scale = (float)w / depthImage.bitmap.getWidth();
    	int ix = (int)(mx * scale);
    	int iy = (int)(my * scale);
    	float v = gm.valueAt(ix, iy);
    	int col = depthColors[depthLevel];

    	// SRC mode overwrites overlay pixels, so a fill replaces any earlier color with the
    	// alpha-60 current-level color.
    	Canvas canvas = new Canvas(depthBitmap);
        strokePaint.setColor(col);
        strokePaint.setStrokeWidth(1.5f / scale);

        // The fill starts only if the seed pixel can be claimed against its own value.
        if (gm.claimPixel(ix, iy, threshold, v) >= 0) {
        	floodFill(ix, iy, canvas, scale);
        }

        depthImageView.postInvalidate();
	}
	
	/**
	 * Scanline fill: claims the run left and right of the seed, recurses into each claimable pixel
	 * above and below the run, then draws the run as one line. claimPixel returns a negative value
	 * when it refuses a pixel and otherwise a value that is passed to the next step along the row.
	 */
	public void floodFill(int x, int y, Canvas canvas, float scale) {
		float v;
		v = grayscaleMap.values[x + grayscaleMap.width * y];
        float vl = v;
		int run1 = x;
		while ((vl = grayscaleMap.claimPixel(run1 - 1, y, threshold, vl)) >= 0) {
			--run1;
		}
		int run2 = x;
		while ((v = grayscaleMap.claimPixel(run2 + 1, y, threshold, v)) >= 0) {
			++run2;
		}
        for (int col=run1; col<=run2; ++col) {
        	float nv = grayscaleMap.valueAt(col, y);
        	if (grayscaleMap.claimPixel(col, y - 1, threshold, nv) >= 0) floodFill(col, y - 1, canvas, scale);
        	if (grayscaleMap.claimPixel(col, y + 1, threshold, nv) >= 0) floodFill(col, y + 1, canvas, scale);
        }
		// Adding 0.5 centres on map pixels before scaling back: run 10..20 on row 5 at scale 0.25
		// draws from x 42 to 82 at y 22.
		float fy = (y + 0.5f) / scale;
        canvas.drawLine((run1 + 0.5f) / scale, fy, (run2 + 0.5f) / scale, fy, strokePaint);
	}
	
	public final float vectorLength(float x, float y) {
		return (float)Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Only the current level uses an alpha-60 color, which is how snapshotDepth tells new strokes
	 * from stored levels.
	 */
	public final int colorFor(int d) {
		return (depthLevel == d)? depthColors[d] : depthColorsAlt[d];
	}

	/**
	 * The result is truncated, not rounded: lerpInt(128, 208, 0.4) is 160 and lerpInt(32, 176,
	 * 0.2) is 60.
	 */
	public int lerpInt(int a, int b, float t) {
		return (int)(a + (b - a) * t);
	}

	/**
	 * Returns false only when the thumbnail can't be decoded; on success depthImage, renderView
	 * and depth data are all set up.
	 */
	public boolean loadImage() {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        System.gc();
		Bitmap fullBitmap = ErrorLogger.decodeSampled(thumbSource.loadThumbnail(this, screenWidth), screenWidth, screenHeight);
		if (fullBitmap == null) {
			return false;
		}
		imageView.setImageBitmap(fullBitmap);
		Log.d("Photo 3D", "image size=" + fullBitmap.getWidth() + "x" + fullBitmap.getHeight());
		imageView.setAdjustViewBounds(true);
		// Inserted at index 0 so the overlay that setEditMode adds later is drawn above the photo.
		editImageFrame.addView(imageView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
		depthImage = new DepthImage();
		depthImage.bitmap = fullBitmap;

    	// Five levels, matching the five blur levels that saveWallpaperImages and the tap search
    	// read.
    	GalleryCarousel renderView = new GalleryCarousel(this, 5, new PhotoRenderer());
    	this.renderView = renderView;
    	renderView.setScreenSize(screenWidth, screenHeight);
    	viewFrame.addView(renderView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	
    	// Cleared so the null check below tells whether the depth file supplied data.
    	renderView.depthMap.data = null;
    	
    	int width = depthImage.bitmap.getWidth();
    	int height = depthImage.bitmap.getHeight();
		DepthData loaded = null;
		File f = P3dFile.getFileFor(this, imageId);
		try {
    		InputStream is = new FileInputStream(f);
			DataInputStream dis = new DataInputStream(is);
    		DepthData dd;
    		try {
    			// read is given the bitmap size; a missing or unreadable file is only logged and
    			// the image starts with a fresh depth map.
    			dd = DepthData.read(dis, width, height);
    		} finally {
    			dis.close();
    		}
			if (dd != null) {
				loaded = dd;
			}
		} catch (Exception e) {
		        Log.e("Photo 3D", "Z load failed:" + e.getMessage());
		}
		if (loaded != null) {
			renderView.depthMap = loaded;
			// The horizon goes through setVerticalOffset so the bar layout follows it.
			setVerticalOffset(loaded.offsetX);
			renderView.depthMap.offsetY = loaded.offsetY;
			updateLayout();
		}

		hasDepth = false;

		// Without stored data the map is reset to level 0 everywhere and hasDepth stays false.
		if (renderView.depthMap.data == null) {
        	resetDepth();
		} else {
            hasDepth = renderView.hasDepthData();
        }
		
		return true;
	}
	
	/**
	 * With changed depth and a task, stops the task and, under its monitor, resets the view to the
	 * image, shows the bottom placeholder and restarts the task with the current depth bytes;
	 * otherwise it only hides the placeholder and plays.
	 */
	public final void processImage() {
		RenderTask rt = this.renderTask;
		if (needsProcess && (rt != null)) {
	    	// Cleared before restarting so repeated calls render once per change; it starts true,
	    	// so the first call renders.
	    	needsProcess = false;
	    	rt.running = false;

    		System.gc();
			synchronized (rt) {
		    	final Bitmap bitmap = depthImage.bitmap;
				renderView.reset(bitmap);
				bottomLoadImageView.setImageBitmap(bitmap);
				bottomLoadImageView.setScaleX(1.1f); bottomLoadImageView.setScaleY(1.1f);
				requestRedraw();
				rt.start(depthImage, renderView.depthMap.data, screenWidth, screenHeight);
			}
		} else {
			setLoadImageVisible(false);
			setPlaying(true);
		}
	}

	/**
	 * Returns 2 when rotation and configured orientation disagree (0 or 180 with landscape, 90 or
	 * 270 with portrait) and 1 otherwise.
	 */
	public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();
        int rotation = wm.getDefaultDisplay().getRotation();
        Log.d("Photo 3D", "Display rotation:" + rotation);

        if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) &&
            			(config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
            ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
            			config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return 2;
        } else {
            return 1;
        }
	}

	public void setupRenderer() {
    	// Size is the negated offset of level 4, truncated: a point of (-12.7, -8.2) gives 12 by
    	// 8. processImage then starts rendering while needsProcess is set.
    	PointF lowest = renderView.levelToPoint(4.0f);
    	final Size size = new Size((int)-lowest.x, (int)-lowest.y);
    	renderTask = new RenderTask(new LoadProgressListener(this), 5, size);
    	processImage();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In edit mode touches go to the overlay's own listener, so this consumes and ignores
		// them.
		if (isToolsVisible()) {
			return true;
		}
		
	    float mx = event.getX(); 
	    float my = event.getY();

		// Rotation follows drags only while no depth drag is active.
		if (!(touchMode >= 0) && (renderView != null)) {
		    // Each move rotates by the finger's travel times 10/screenWidth, so a drag of a
		    // twentieth of the width reaches the 0.5 clamp; it is skipped once play has fully
		    // ramped up.
		    if ((lastTouchX >= 0) && (animPhase < 1)) {
	            float f = 10.0f / screenWidth;
	            float lx = renderView.rotation[0] - (lastTouchX - mx) * f;
	            float ly = renderView.rotation[1] - (lastTouchY - my) * f;
		            setRotation(lx, ly);
			}

		    switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN:
		        touchStartX = mx;
		        touchStartY = my;
		        lastTouchX = mx;
		        lastTouchY = my;
		        break;
		    case MotionEvent.ACTION_MOVE:
		        lastTouchX = mx;
		        lastTouchY = my;
		        // Moving out of the near-start box turns the gesture from a tap into a drag for
		        // good.
		        if (!isNearStart(mx, my)) {
		            touchStartX = -1;
		        }
		        break;
		    case MotionEvent.ACTION_UP:
		        lastTouchX = -1;
		        // A tap lasts under 300 ms, ends near its start, happens with play stopped or
		        // ramping down, and needs a finished render.
		        if ((animPhase <= 0) && (event.getEventTime() - event.getDownTime() < 300) && isNearStart(mx, my) && renderView.dirty) {
		            float level = renderView.getFocusLevel();
		            // -1000 means no focus level is set; a tap sets one, the next tap clears it
		            float newLevel = -1000;
		            if (level == newLevel) {
	    		        GalleryCarousel rv = renderView;
	    		        int levelCount = rv.blurLevels.length;
		            	// The touch position is scaled from the screen image size to level-0
		            	// bitmap pixels.
		            	int x = (int)mx * rv.blurLevels[0].getWidth() / rv.imageSize.width;
		            	int y = (int)my * rv.blurLevels[0].getHeight() / rv.imageSize.height;
		    	        // Searches from the top level down to 1 for the first one with a
		    	        // non-transparent pixel under the touch, each offset by levelToPoint; no
		    	        // hit leaves levelCount at 0.
		    	        while (--levelCount > 0) {
			                if (rv.blurLevels[levelCount] == null) continue;
			                
		                	PointF pt = rv.levelToPoint(levelCount);
	                		int relX = (int)(x - pt.x);
	                		int relY = (int)(y - pt.y);
			                int h = rv.blurLevels[levelCount].getHeight();
			                if ((relX >= 0) && (relX < rv.blurLevels[levelCount].getWidth()) && (relY >= 0) && (relY < h)) {
			        	    	int pixel = rv.blurLevels[levelCount].getPixel(relX, relY);
			            		int a = (pixel >> 24) & 0xff;
			            		if (a > 0) break;
			                }
		    	        }
		    	        
				        // On the base level, points below the horizon row offsetX*h get a level
				        // that grows toward the bottom: h = 1000, offsetX 0.6, offsetY 4 and y =
				        // 800 give (int)(0.5 + 200*4/400) = 2.
				        if (levelCount == 0) {
				        	int h = rv.blurLevels[levelCount].getHeight();
					        float max = rv.depthMap.offsetX * h;
					        if (y > max) {
					        	levelCount = (int)(0.5f + (y - max) * rv.depthMap.offsetY / (h - max));
					        }
				        }
	            		newLevel = levelCount;
		            }
		            renderView.setFocusLevel(newLevel);
		        }
		        // Every lift stops play and shows the action bar, tap or not.
		        setPlaying(false);
		        if (!actionBar.isShowing()) {
		        	actionBar.show();
		        }
		        touchMode = -2;
		        break;
		    }
		}

	    return true;
	}
	
	public final boolean isToolsVisible() {
		return toolsFrame.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Near means within screenWidth/80 on both axes, 13.5 px on a 1080 px wide screen; a
	 * touchStartX of -1 means the touch has already left.
	 */
	public final boolean isNearStart(float mx, float my) {
		float threshold = screenWidth / 80.0f;
		return (touchStartX >= 0) && (Math.abs(touchStartX - mx) < threshold) && (Math.abs(touchStartY - my) < threshold);
	}
	
	/**
	 * Both axes are clamped to ±0.5 before the carousel sees them.
	 */
	public void setRotation(float x, float y) {
		x = Math.min(Math.max(-0.5f, x), 0.5f);
		y = Math.min(Math.max(-0.5f, y), 0.5f);
		renderView.rotation[0] = x;
        renderView.rotation[1] = y;
		requestRedraw();
	}
	
	/**
	 * Renders are skipped while the tools are shown, since the carousel's frame is hidden in edit
	 * mode.
	 */
	public void requestRedraw() {
		if ((renderView != null) && !isToolsVisible()) {
			renderView.requestRender();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	public final void setEditMode(boolean enter) {
		if (enter) {
			actionBar.hide();
			setLoadImageVisible(false);
			zoom = 1.0f;
			layoutImage(0.0f, 0.0f);
			toolsFrame.setVisibility(View.VISIBLE);
			findViewById(R.id.edit_frame).setVisibility(View.VISIBLE);
			editImageFrame.setVisibility(View.VISIBLE);
			viewFrame.setVisibility(View.GONE);
			if (depthBitmap == null) {
				depthImageView = new ImageView(this);
				depthImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				editImageFrame.addView(depthImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
				// Same size as the image bitmap, so pixel (x, y) matches depth byte y*w + x in
				// refreshDepthPixels and snapshotDepth.
				depthBitmap = Bitmap.createBitmap(depthImage.bitmap.getWidth(), depthImage.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				refreshDepthPixels();
				depthImageView.setImageBitmap(depthBitmap);
				depthImageView.setAdjustViewBounds(true);
				depthImageView.setOnTouchListener(new PhotoTouchListener(this));
			}
			// The baseline is the entry undo keeps, so updateUndoButton still leaves undo disabled
			// after it.
			if (undoStack.size() == 0) {
	        	pushUndo();
				updateUndoButton();
			}
        	updateLayout();
		} else {
			setLoadImageVisible(true);
			processImage();
			toolsFrame.setVisibility(View.GONE);
			findViewById(R.id.edit_frame).setVisibility(View.GONE);
			editImageFrame.setVisibility(View.GONE);
			viewFrame.setVisibility(View.VISIBLE);
		}

		// onCreateOptionsMenu reads isToolsVisible, so the menu is rebuilt for the new mode.
		invalidateOptionsMenu();
	}

	/**
	 * Sizes the edit frame to the height left above the tools with the screen's aspect ratio,
	 * scaled by zoom and centred horizontally; a 1080x1920 screen with 480 px of tools gives h =
	 * 1440, w = 810 and a left edge of offsetX + 135.
	 */
	public void layoutImage(float x, float y) {
		toolsFrame.measure(screenWidth, screenHeight);
		int h = screenHeight - toolsFrame.getMeasuredHeight();
		int w = screenWidth * h / screenHeight;
		Log.d("Photo 3D", editAbsFrame.getWidth() + " " + editAbsFrame.getHeight());
		Log.d("Photo 3D", w + " " + h + " " + toolsFrame.getHeight() + " " + depthImage.bitmap.getHeight() + " " + screenHeight);
		
		// x and y shift the offset relative to layoutOffsetX and layoutOffsetY.
		offsetX = (x - layoutOffsetX + offsetX);
		offsetY = (y - layoutOffsetY + offsetY);
		// The offset stays in [-limit - (zoom - 1)*size, limit] with limit = zoom*w/100: at zoom 1
		// and w = 810 that is ±8.1.
		float limit = zoom * w / 100;
		offsetX = Math.min(offsetX, limit);
		offsetX = Math.max(offsetX, -limit - (zoom - 1) * w);
		offsetY = Math.min(offsetY, limit);
		offsetY = Math.max(offsetY, -limit - (zoom - 1) * h);
		
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams((int)(w * zoom), (int)(h * zoom), (int)offsetX + (screenWidth - w) / 2, (int)offsetY);
		editImageFrame.setLayoutParams(params);
        editImageFrame.invalidate();
	}
	
	public void setVerticalOffset(float level) {
		renderView.depthMap.offsetX = level;
		updateLayout();
	}
	
	/**
	 * Repaints the whole overlay from depthMap.data one row at a time with colorFor, replacing
	 * anything drawn on it; needs depthBitmap and data sized to the image bitmap.
	 */
	public final void refreshDepthPixels() {
		DepthImage di = depthImage;
		if (di == null) {
			return;
		}
		int w = di.bitmap.getWidth();
		int h = di.bitmap.getHeight();
		int[] buffer = new int[w];
		int index = 0;
		for (int y=0; y<h; ++y) {
			for (int x=0; x<w; ++x) {
		        buffer[x] = colorFor(renderView.depthMap.data[index++]);
			}
	        depthBitmap.setPixels(buffer, 0, w, 0, y, w, 1);
		}
	}
	
	/**
	 * bottomLoadImageView follows the same visibility, but its alpha is left as it is.
	 */
	public void setLoadImageVisible(boolean visible) {
		if (visible) {
	        loadImageView.setVisibility(View.VISIBLE);
	        loadImageView.setAlpha(1.0f);
		} else {
	        loadImageView.setVisibility(View.GONE);
	        loadImageView.setAlpha(0.0f);
		}
		bottomLoadImageView.setVisibility(visible? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Nulling the field makes a second call do nothing.
	 */
	public void cancelTouchTimer() {
		if (touchTimer != null) {
			touchTimer.cancel();
			touchTimer = null;
		}
	}

	/**
	 * Raw coordinates keep deltas steady while the frame moves; drags act only at zoom 1, and the
	 * level argument becomes touchMode on down.
	 */
	public boolean onDepthTouch(MotionEvent event, float level) {
	    float mx = event.getRawX(); 
	    float my = event.getRawY();
	    int action = event.getAction();
	    if (zoom == 1) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			    touchStartX = mx;
			    touchStartY = my;
		        lastTouchX = mx;
		        lastTouchY = my;
		        touchMode = level;
				break;
			case MotionEvent.ACTION_MOVE:
		        // Deltas are fractions of the overlay view's size.
		        float dx = (mx - lastTouchX) / depthImageView.getWidth();
		        float dy = (my - lastTouchY) / depthImageView.getHeight();
		        lastTouchX = mx;
		        lastTouchY = my;
		        // -3 drags the horizon, -4 changes the depth of the current level
		        if (touchMode == -3) {
			        // Strength follows horizontal drags and the horizon follows vertical ones,
			        // both clamped to 0..1, and both mark the depth for rendering and saving.
			        renderView.depthMap.strength = Math.min(1, Math.max(0, renderView.depthMap.strength + dx));
					updateLayout();
			        
			        float offset = Math.min(1, Math.max(0, renderView.depthMap.offsetX + dy));
					setVerticalOffset(offset);
					
					needsProcess = true;
					depthChanged = true;
				} else if (touchMode == -4) {
					if (depthLevel == 0) {
				        // Level 0's offsetY moves against the drag, 24 units per view height,
				        // clamped to 0..4: dragging up a twenty-fourth of the height adds 1.
				        renderView.depthMap.offsetY = Math.min(4, Math.max(0, renderView.depthMap.offsetY - dy * 4 * 6));
						updateLayout();
					} else {
				        // Other levels move with the drag, 4 units per view height, clamped to
				        // 0..1: dragging down a quarter of the height adds 1.
				        float lev = Math.min(1, Math.max(0, dy * 4 + renderView.depthMap.curve[depthLevel - 1]));
				        renderView.depthMap.curve[depthLevel - 1] = lev;
						updateLayout();
					}
					needsProcess = true;
					depthChanged = true;
				}
				break;
			}
	    }
	    // Lifting ends any drag mode at any zoom.
	    if (action == MotionEvent.ACTION_UP) {
	        lastTouchX = -1;
	        touchMode = -2;
	    }
	    return true;
	}
	
	/**
	 * Deletes the saved depth file, sets every pixel to level 0, and sets strength 0.5, horizon
	 * 1.0 and offsetY 4.
	 */
	public final void resetDepth() {
    	P3dFile.getFileFor(this, imageId).delete();
    	Bitmap bitmap = depthImage.bitmap;
    	byte[] edata = new byte[bitmap.getWidth() * bitmap.getHeight()];
		renderView.depthMap.data = edata;
		Arrays.fill(edata, (byte)0);

		// The overlay exists only after edit mode was entered once.
		if (depthBitmap != null) {
        	refreshDepthPixels();
		}
		renderView.depthMap.strength = 0.5f;
		updateLayout();
		setVerticalOffset(1.0f);
		renderView.depthMap.offsetY = 4.0f;
		
		hasDepth = false;
	}
    
	/**
	 * Folds pending strokes into the data first, so the snapshot holds what the overlay shows;
	 * past 30 entries the oldest go.
	 */
	public final void pushUndo() {
		renderView.depthMap.data = snapshotDepth();
		undoStack.add(ErrorLogger.deflate(renderView.depthMap.data, true));
    	while (undoStack.size() > 30) {
    		undoStack.remove(0);
    	}
	}

	/**
	 * Converts view coordinates to overlay bitmap pixels: a 540-wide view over a 1080-wide bitmap
	 * doubles x.
	 */
	public final PointF scalePoint(PointF pt) {
		return new PointF(pt.x * depthBitmap.getWidth() / depthImageView.getWidth(), pt.y * depthBitmap.getHeight() / depthImageView.getHeight());
	}

	/**
	 * With two or more entries the second from the top is restored and the top dropped; with one,
	 * that entry is restored and kept, so the baseline stays.
	 */
	public final void undo() {
		final int cnt = undoStack.size();
		if (cnt > 0) {
			byte[] undoBuffer = undoStack.get((cnt > 1)? cnt - 2 : cnt - 1);
			renderView.depthMap.data = ErrorLogger.deflate(undoBuffer, false);
			needsProcess = true;
	        if (cnt > 1) {
	        	undoStack.remove(cnt - 1);
	        }
			
	        refreshDepthPixels();
	        depthImageView.postInvalidate();
	        updateUndoButton();
		}
	}

	/**
	 * Acts only when no drag is active; the top snapshot is taken off the stack and made current,
	 * and depthChanged makes onPause save it.
	 */
	public void redo() {
		if ((touchMode == -2) && (undoStack.size() > 0)) {
			lastStrokePoint = null;
			renderView.depthMap.data = ErrorLogger.deflate(undoStack.remove(undoStack.size() - 1), false);
			needsProcess = true;
			depthChanged = true;

	        refreshDepthPixels();
	        depthImageView.postInvalidate();
		}
	}
	
	public final void updateUndoButton() {
		// Enabled only above one entry, because the last entry is the baseline that undo won't
		// remove.
		undoButton.setEnabled(undoStack.size() > 1);
	}
	
	/**
	 * Reads the overlay back into levels: pixels whose alpha is 60 take depthLevel, and all others
	 * keep their stored byte.
	 */
	public final byte[] snapshotDepth() {
    	int w = depthBitmap.getWidth();
    	int h = depthBitmap.getHeight();
    	byte[] buffer = new byte[w * h];
    	int[] cols = new int[w];
	    int idx = 0;
	    
    	for (int y=0; y<h; ++y) {
    		depthBitmap.getPixels(cols, 0, w, 0, y, w, 1);
    		for (int x=0; x<w; ++x) {
    		    int p = cols[x];
    		    // p >> 24 keeps the sign, so alphas of 128 and above come out negative and can't
    		    // equal 60.
    		    int a = p >> 24;
    		    // alpha 60 marks pixels drawn with the color of the current level
    		    if (a == 60) {
    			    buffer[idx] = depthLevel;
    		    } else {
    			    buffer[idx] = renderView.depthMap.data[idx];
    		    }
    		    ++idx;
    		}
    	}
    	
    	return buffer;
	}

	/**
	 * Shares the activity's lock with the timer. Play makes a negative phase positive with the
	 * same magnitude, or starts 0 at a tiny positive value so the timer treats it as playing; stop
	 * negates a positive phase, e.g. 0.6 becomes -0.6 and ramps to 0 in 60 ticks.
	 */
	public synchronized void setPlaying(boolean play) {
		float phase = animPhase;
		if (play) {
			if (phase < 0) {
				animPhase = -phase;
			} else if (phase == 0) {
				animPhase = 1e-05f;
			}
			actionBar.hide();
		} else {
			if (phase > 0) {
				animPhase = -phase;
			}
			actionBar.show();
		}
		if (renderView != null) {
			// The screen is kept on only while playing.
			renderView.setKeepScreenOn(play);
		}
	}
	

	/**
	 * Receives RenderTask's progress, levels and end; the progress fades the load image on the UI
	 * thread.
	 */
	public static class LoadProgressListener implements RenderTask.Host {
		public final ImageViewActivity activity;

		public LoadProgressListener(ImageViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void loadingProgress(float progress) {
			// Progress may arrive off the UI thread, so the alpha change is posted there.
			activity.runOnUiThread(new AlphaUpdater(this, progress));
		}

		@Override
		public void setLevelBitmap(int level, Bitmap bitmap) {
			// Each rendered level is handed to the carousel by its index.
			activity.renderView.setLevelBitmap(level, bitmap);
		}

		@Override
		public void finishedRendering() {
			GalleryCarousel view = activity.renderView;
			// The carousel queues PageLoaderTask and drops its full bitmap; dirty = true lets the
			// timer animate and lets taps set a focus level.
			view.queueEvent(new PageLoaderTask(view));
			view.photoRenderer.setFullBitmap(null);
			view.dirty = true;
			activity.setLoadImageVisible(false);
			activity.setPlaying(true);
			activity.waitIcon.setVisibility(View.GONE);
			// The menu was built before the depth was known: Play, Share and the rest need it.
			activity.invalidateOptionsMenu();
		}
	}
}
