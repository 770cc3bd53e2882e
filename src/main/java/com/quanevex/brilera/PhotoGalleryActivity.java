/*
 * Runs the main gallery screen, a horizontal strip of photos fed by one of two PhotoAdapters:
 * device photos kept in app files, or web photos fetched page by page through the AuthManager held
 * in dataSource. A drawer lists categories, and picking one swaps the strip's adapter. Whenever
 * login state or the device list changes, rebuildCategories rebuilds the list and drawer, then
 * calls selectCategory, which saves the chosen title in the activity's preferences; the login
 * token is kept there too. Activity results add a picked image, remove a marked one, or reload
 * after settings. Purchase state decides whether the bottom frame is hidden or an ad view is made
 * and requested.
 */
package com.quanevex.brilera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.AddImageClickListener;
import app.gallery.DataStoreCallback;
import app.gallery.GalleryEventListener;
import app.gallery.GalleryItemClickListener;
import app.gallery.GalleryItemLongClickListener;
import app.gallery.PhotoActivityBase;
import app.gallery.PhotoItem;
import app.gallery.ThumbnailAdapterListener;
import app.billing.BillingListener;
import app.billing.BillingProvider;
import app.billing.ErrorLogger;
import app.common.billing.store.iab.IabBillingProvider;
import app.photo.gallery.adapter.CategoryAdapter;
import app.photo.gallery.adapter.PhotoAdapter;
import app.photo.source.DataStoreSource;
import app.photo.source.FileImageSource;
import app.photo.source.ImageSource;
import app.photo.source.SourceRequest;
import app.brilera.meta.PhotoMeta;
import app.brilera.p3dio.P3dFile;
import flickr.auth.AuthManager;
import flickr.auth.AuthTask;
import flickr.auth.task.ApiTask;
import flickr.auth.task.BuddyIconTask;
import flickr.auth.task.DownloadTask;
import flickr.auth.task.PhotoListTask;
import c.e.b.a.a.e_2;
import c.e.b.a.a.h;
import c.e.b.a.e.a.k1;
import com.squareup.picasso.Picasso;

import com.quanevex.brilera.wallpaper.WindowWallpaperService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields are public and the listener objects are built with a reference to this activity, so state
 * such as currentCategory and pendingRemoveIndex can be changed outside these methods.
 */
public class PhotoGalleryActivity extends PhotoActivityBase {
	public PhotoAdapter deviceAdapter;
	public PhotoAdapter webAdapter;

	// Navigation
	public ArrayList<PhotoItem> categories = new ArrayList<PhotoItem>();
	public PhotoItem currentCategory;

	/**
	 * Static, so the logged-in user outlives this activity instance within the process; onStart
	 * tries the saved token only while this is null.
	 */
	public static PhotoMeta.KeyValueEntry currentUser;
	/**
	 * Passed to each AuthTask started by login.
	 */
	public PhotoMeta.PhotoMarker marker = new GalleryEventListener(this);

	public CategoryAdapter categoryAdapter;
	public DrawerLayout drawerLayout;
	public RecyclerView drawerList;
	public ActionBarDrawerToggle drawerToggle;
	public ProgressBar loadingBar;
	public HorizontalListView imageGallery;
	/**
	 * Set in onCreate to the display's longer side in pixels, with minSize the shorter side; both
	 * size decoded and written images.
	 */
	public int maxSize;
	public int minSize;
	/**
	 * -1 means nothing is marked; a value of 0 or more is a marked index, which
	 * onPrepareOptionsMenu turns into -(index + 1) so that deleteItem(-pendingRemoveIndex - 1)
	 * gets it back: index 4 becomes -5, then 4 again.
	 */
	public int pendingRemoveIndex;

	/**
	 * Created lazily in checkPurchases only when not premium, so onPause and onDestroy must check
	 * it for null.
	 */
	public h adView;

	/**
	 * Null when no billing public key is set, which checkPurchases treats as premium.
	 */
	public BillingProvider billingProvider;

	public Picasso imageLoader;

	/**
	 * Each call queues at most one thumbnail download. It visits web items in the order middle,
	 * middle-1, middle+1, middle-2, middle+2 and so on, skipping ones already cached, and returns
	 * once a DownloadTask is started. Example: visible positions 3 to 7 give middle 5.
	 */
	public void loadVisibleThumbs() {
		int position = imageGallery.getFirstVisiblePosition();
		int middle = (imageGallery.getLastVisiblePosition() + position) / 2;
		boolean negative = false;
		int count = webAdapter.getCount();
		// Until a new list is laid out, the visible positions are still the previous list's.
		middle = Math.min(middle, count - 1);
		// With middle clamped (count 4 turns middle 5 into 3) and i running to count, every item
		// is reached from either side; count 0 makes middle -1 and the loop never runs.
		int i = 0;
		while (i < count) {
			// Search outwards from the middle of the visible range for web thumbnails not loaded yet
			int index = negative ? -i : i;
			int itemIndex = middle + index;
			if (itemIndex >= 0 && itemIndex < webAdapter.getCount()) {
				SourceRequest request = webAdapter.getItem(itemIndex);
				ImageSource source = request.source;
				// Only data-store items with no hits yet are fetched; other sources are skipped.
				if (source instanceof DataStoreSource && request.hits == 0) {
					try {
						// Opening succeeds only when the thumbnail is already stored, so the
						// stream is just closed, the strip redrawn, and the search moves on.
						InputStream stream = webAdapter.openThumbnail(request);
						Log.d("Photo 3D", "Web thumb in cache: " + itemIndex);
						try {
							stream.close();
						} catch (IOException e) {
						}
						webAdapter.notifyDataSetChanged();
					} catch (FileNotFoundException e) {
						Log.d("Photo 3D", "Load thumb:" + itemIndex);
						String url = ((DataStoreSource) source).id;
						AuthManager manager = (AuthManager) dataSource;
						// The request travels with the task so the result can be matched to its
						// item; the return keeps it to one download per call.
						manager.new ServiceTask(request).execute(new ApiTask[]{new DownloadTask(manager, url, 2)});
						return;
					}

				}
			}
			if (!negative) {
				i++;
			}
			negative = !negative;
		}
	}

	/**
	 * Called with null from the login button and with the saved token from onStart.
	 */
	public void login(String code) {
		AuthManager manager = (AuthManager) dataSource;
		new AuthTask(this, manager, marker).execute(code);
	}

	/**
	 * A null user means failed login or logout; storing a null token removes the key from
	 * SharedPreferences, so onStart will not retry it. Categories are rebuilt last so Yours
	 * appears or goes.
	 */
	public void onLoginResult(PhotoMeta.KeyValueEntry user) {
		Log.d("Photo 3D", user != null ? "Logged in as "+ user.key : "Login failed");
		currentUser = user;
		updateUserView();
		if (currentUser != null) {
			AuthManager manager = (AuthManager) dataSource;
			manager.new ServiceTask(null).execute(new ApiTask[]{new BuddyIconTask(manager, currentUser.key)});
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("token", user != null ? user.token : null);
		editor.apply();
		rebuildCategories();
	}

	/**
	 * Does nothing while the loading bar shows, when loadMoreCount is 0 or less, or before any
	 * category is chosen; the bar is made visible before the request goes out.
	 */
	public void loadMorePhotos() {
		if (loadingBar.getVisibility() != View.VISIBLE
				&& webAdapter.loadMoreCount > 0 && currentCategory != null) {
			loadingBar.setVisibility(View.VISIBLE);
			AuthManager manager = (AuthManager) dataSource;
			// Pages hold 20 photos, and loadMoreCount is passed along as the paging value. The
			// category goes with the request, so a page for one no longer shown is known.
			manager.new ServiceTask(currentCategory).execute(new ApiTask[]{new PhotoListTask(manager,
					currentCategory.type, currentCategory.userId, 20, webAdapter.loadMoreCount)});
		}
	}

	/**
	 * Hides the bottom frame when premium, otherwise shows an ad view. With no billing provider
	 * the user counts as premium.
	 */
	public final void checkPurchases() {
		boolean premium = true;
		if (billingProvider != null) {
			BillingProvider provider = billingProvider;
			Context context = provider.context;
			boolean purchased = false;
			long purchaseTime = context.getSharedPreferences("billing_prefs", 0)
					.getLong(provider.getUserHash() + "item_time_full", 0L);
			long restoreTime = provider.getRestoredTime();
			boolean current = purchaseTime >= restoreTime;
			boolean state = true;
			// State is true even when not current if a positive purchase time exists and restore
			// state is 0: purchase time 500, restore time 800, restore state 0 gives current false
			// but state true.
			if (current || purchaseTime <= 0L || provider.getRestoreState() != 0) {
				state = current;
			}
			// Both times 0 would make current true, so this check is what leaves purchased false
			// until a restore has run.
			if (restoreTime == 0L && purchaseTime == 0L) {
				Log.w("Billing", "Purchases not yet restored. Purchase state not known.");
			} else {
				purchased = state;
			}
			Log.v("Billing", "Purchase state '" + provider.getUserHash() + "full' " + purchased);
			premium = purchased;
		}
		if (premium) {
			findViewById(R.id.bottom_frame).setVisibility(View.GONE);
		} else {
			try {
				// The view is built and added to ad_frame only on the first non-premium call; each
				// call sends a new request.
				if (adView == null) {
					adView = new h(this);
					adView.setAdSize(c.e.b.a.a.f_2.a);
					adView.setAdUnitId("YOUR_AD_UNIT_ID");
					FrameLayout layout = (FrameLayout) findViewById(R.id.ad_frame);
					layout.addView(adView);
				}
				e_2.a_2 adRequest = new e_2.a_2();
				adView.a(new e_2(adRequest));
			} catch (NoClassDefFoundError e) {
				// Ads library not available
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		Log.d("Photo 3D", "onActivityResult");
		if (billingProvider != null) {
			billingProvider.handleActivityResult(requestCode, resultCode, result);
		}
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				try {
					Bitmap img = ErrorLogger.decodeBitmap(this, result.getData(), this.maxSize,
							this.minSize);
					// The next free id names the app file, so id 3 is written to "gallery3".
					int idx = deviceAdapter.nextFreeId();
					String filename = "gallery" + idx;
					OutputStream stream = openFileOutput(filename,
							MODE_PRIVATE);
					FileImageSource source = new FileImageSource(filename);
					try {
						P3dFile.writePhotoJpeg(this, stream, img, source,
								this.maxSize, this.minSize);
						stream.flush();
					} finally {
						stream.close();
					}
					// Checked after the file is written but before the image is added, so a
					// pending reset wipes the old entries and not the new one.
					resetIfRequested();
					int request = deviceAdapter.addImage(source,
							idx, null, false, true);
					// A negative index skips selection and the toast, but the list is still saved
					// and categories rebuilt.
					if (request >= 0) {
						imageGallery.setAdapter(deviceAdapter);
						imageGallery.setSelection(request);
						Toast.makeText(this, "Image added", Toast.LENGTH_SHORT)
								.show();
					}
					saveDevicePhotos();
					rebuildCategories();
					// Device is the first category once it holds any photo, so position 0 shows
					// the device strip.
					categoryAdapter.selectedPosition = 0;
					selectCategory(0);
				} catch (IOException e) {
					Toast.makeText(this, "Image could not be added", Toast.LENGTH_LONG).show();
				}
			}
		} else if (requestCode == 1002) {
			// Result 1001 removes the item marked in pendingRemoveIndex; result 1002 reloads the
			// device list from its saved settings.
			if (resultCode == 1001) {
				((PhotoAdapter) imageGallery.getAdapter())
						.deleteItem(-pendingRemoveIndex - 1);
				saveDevicePhotos();
				rebuildCategories();
			} else if (resultCode == 1002) {
				resetAdapter();
				reloadDevicePhotos();
				rebuildCategories();
			}
		} else if (requestCode == 1003) {
			// Returning from settings reloads device photos in case they changed there.
			reloadDevicePhotos();
			rebuildCategories();
		}

	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The version name is added to the title when the package can be found; otherwise the title
	 * has no version.
	 */
	public void onClickAbout(View view) {
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.about);
		TextView textView = (TextView) dialog.findViewById(R.id.help_text);
		String htmlText = getResources().getString(R.string.help);
		htmlText += getResources().getString(R.string.help2);
		textView.setText(htmlText);
		String version = "";
		try {
			version = " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		dialog.setTitle("Photo 3D" + version);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		closeDrawer();
	}

	/**
	 * Acts as a toggle: with a session, clears the static session and reports a logout; otherwise
	 * starts a login with no code.
	 */
	public void onClickLogin(View view) {
		if (((AuthManager) dataSource).getSession() != null) {
			AuthManager.session = null;
			onLoginResult(null);
		} else {
			login(null);
		}
		closeDrawer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getApplicationContext();
		imageLoader = new Picasso.Builder(context).build();

		disablePermanentMenuKey();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// A 1080 by 1920 display gives maxSize 1920 and minSize 1080, and thumbnails of 640 by
		// 360.
		this.maxSize = Math.max(displaymetrics.widthPixels,
				displaymetrics.heightPixels);
		this.minSize = Math.min(displaymetrics.widthPixels,
				displaymetrics.heightPixels);
		pendingRemoveIndex = -1;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View rootView = inflater.inflate(R.layout.main, null);
		setContentView(rootView);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_menu);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("");

		FloatingActionButton add = (FloatingActionButton) findViewById(R.id.add);
		add.setOnClickListener(new AddImageClickListener(this));

		// create drawers
		setupDrawer();

		rootView.setBackgroundResource(R.drawable.bg);

		loadingBar = (ProgressBar) findViewById(R.id.loading);
		dataSource = new AuthManager(new DataStoreCallback(this));
		deviceAdapter = new PhotoAdapter(this, 0, "",
				maxSize / 3, this.minSize / 3, false, null);
		webAdapter = new PhotoAdapter(this, 0, "web",
				maxSize / 3, this.minSize / 3, true,
				new PhotoGalleryListener(this));
		imageGallery = (HorizontalListView) rootView
				.findViewById(R.id.image_gallery);
		imageGallery
				.setOnItemLongClickListener(new GalleryItemLongClickListener(this));
		imageGallery.setOnItemClickListener(new GalleryItemClickListener(this));

		String publicKey = getResources().getString(R.string.GoogleBillingPublicKey);
		BillingListener billingListener = new BillingListener() {
			@Override
			public void onPurchaseFinished(BillingProvider billingProvider, BillingProvider.Purchase purchase, BillingProvider.ResultCode resultCode) {
				int duration = Toast.LENGTH_LONG;
				CharSequence text;
				if (resultCode.isSuccess()) {
					checkPurchases();
					text = "Thank you for your purchase";
				} else {
					text = "Purchase cancelled";
				}
				Toast.makeText(getApplicationContext(), text, duration).show();
			}

			@Override
			public void onRestoreFinished(BillingProvider billingProvider, BillingProvider.ResultCode resultCode, List<BillingProvider.Purchase> list) {
			}

			@Override
			public void onSubscriptionChecked(BillingProvider billingProvider, BillingProvider.ResultCode resultCode, boolean isSubscribed) {
				TextView buyText = (TextView) findViewById(R.id.buy_text);
				if (PhotoGalleryActivity.this.billingProvider != null) {
					buyText.setVisibility(View.VISIBLE);
					buyText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							boolean started = PhotoGalleryActivity.this.billingProvider.purchase(PhotoGalleryActivity.this, "full");
							if (!started) {
								Toast.makeText(getApplicationContext(), "Billing not supported", Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		};

		IabBillingProvider provider = null;
		// Without a key no provider is made, so checkPurchases treats the user as premium and the
		// buy text is never shown.
		if (publicKey == null || publicKey.length() == 0) {
			Log.d("GoogleBilling", "No public key defined");
		} else {
			provider = new IabBillingProvider(this, billingListener,
					publicKey);
		}
		billingProvider = provider;

		// Device photos are loaded before checkPurchases decides which frame to show.
		reloadDevicePhotos();
		checkPurchases();
	}

	@Override
	public void onDestroy() {
		// Both adapters save their index before super.onDestroy.
		deviceAdapter.saveIndex();
		webAdapter.saveIndex();
		super.onDestroy();
		if (adView != null) {
			k1 adManager = adView.j_2;
			// A RemoteException from the call is logged and not rethrown, so destruction carries
			// on.
			try {
				c.e.b.a.e.a.u remote = adManager.i;
				if (remote != null) {
					remote.b();
				}
			} catch (RemoteException e) {
				ErrorLogger.logError("#007 Could not call remote method.", e);
			}
		}
	}

	// Handle menu button presses
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the item first; item 3 is the remove entry added in
		// onPrepareOptionsMenu.
		boolean handled = drawerToggle.onOptionsItemSelected(item);
		if (!handled) {
			if (item.getItemId() == 3) {
				((PhotoAdapter) imageGallery.getAdapter())
						.deleteItem(-pendingRemoveIndex - 1);
				saveDevicePhotos();
			}
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			k1 adManager = adView.j_2;
			// A RemoteException is logged, not rethrown, so pausing carries on.
			try {
				c.e.b.a.e.a.u remote = adManager.i;
				if (remote != null) {
					remote.d();
				}
			} catch (RemoteException e) {
				ErrorLogger.logError("#007 Could not call remote method.", e);
			}
		}
	}

	public void rebuildCategories() {
		// The list is replaced, not edited, in a fixed order: Device when it has photos, Yours
		// when logged in, then Staff Picks, Popular and Most Recent.
		this.categories = new ArrayList<PhotoItem>();
		if (deviceAdapter.getCount() > 0) {
			this.categories.add(new PhotoItem("Device", 1, null, deviceAdapter));
		}
		if (((AuthManager) dataSource).getSession() != null) {
			this.categories.add(new PhotoItem("Yours", 1,
					((AuthManager) dataSource).getSession().key,
					webAdapter));
		}
		this.categories.add(new PhotoItem("Staff Picks", 3, "00000000@N00", webAdapter));
		this.categories.add(new PhotoItem("Popular", 2, null, webAdapter));
		this.categories.add(new PhotoItem("Most Recent", 1, null, webAdapter));

		// The drawer must be rebuilt here because its adapter is made from the titles at setup
		// time.
		setupDrawer();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		String key = prefs.getString("last_image_category", null);
		// With no saved choice, or one no longer listed while another is shown (such as Yours
		// after logout), Device is used if it has photos, otherwise Staff Picks.
		if (key == null || currentCategory != null && !getCategoryNames().contains(key)) {
			// Example: no device photos, logged out, saved "Device" while a category is shown;
			// Device is not listed, so the key becomes Staff Picks at index 0.
			key = deviceAdapter.getCount() > 0 ? "Device" : "Staff Picks";
		}
		int idx = -1;
		int i = 0;
		while (i < this.categories.size()) {
			if (this.categories.get(i).title.equals(key)) {
				idx = i;
				break;
			} else {
				i++;
			}
		}
		// A saved title not listed before anything is shown, such as Yours before the automatic
		// login at start, leaves the selection as it was.
		if (idx >= 0) {
			categoryAdapter.selectedPosition = idx;
			selectCategory(idx);
		}
	}

	/**
	 * Each call makes a new CategoryAdapter and drawer toggle from the current titles and sets the
	 * toggle as the drawer's listener.
	 */
	public void setupDrawer() {
		ArrayList<String> titles = getCategoryNames();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (RecyclerView) findViewById(R.id.drawer_list);

		categoryAdapter = new CategoryAdapter(titles,
				new ThumbnailAdapterListener(this));
		drawerList.setAdapter(categoryAdapter);

		drawerList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				invalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	public ArrayList<String> getCategoryNames() {
		ArrayList<String> titles = new ArrayList<String>();
		for (PhotoItem category : this.categories) {
			titles.add(category.title);
		}
		return titles;
	}

	/**
	 * Clears then reloads from saved settings; on failure clearAll runs only if nothing was
	 * loaded, so a partly loaded list is kept.
	 */
	public void reloadDevicePhotos() {
		deviceAdapter.clear();
		try {
			deviceAdapter.loadSettings();
		} catch (Exception e) {
			Log.d("Photo 3D", e.toString());
			if (deviceAdapter.getCount() == 0) {
				clearAll();
			}
		}
	}

	/**
	 * position must be a valid index into categories. If the title matches the current one, only
	 * the object is swapped (rebuildCategories makes new ones), and the strip is not reset or
	 * reloaded.
	 */
	public void selectCategory(int position) {
		PhotoItem category = this.categories.get(position);
		if (this.currentCategory == null
				|| !category.title.equals(this.currentCategory.title)) {
			getSupportActionBar().setTitle(category.title);
			this.currentCategory = category;
			ArrayAdapter adapter = category.adapter;
			this.imageGallery.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// Runs after setAdapter so it acts on the newly chosen adapter.
			resetAdapter();
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("last_image_category",
					this.currentCategory != null ? this.currentCategory.title : null);
			editor.apply();
		} else {
			this.currentCategory = category;
		}
	}

	/**
	 * The reset flag lives in the default preferences and is removed after use, so each request
	 * wipes data once.
	 */
	public void resetIfRequested() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("reset", false)) {
			clearAll();
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("reset");
			editor.apply();
		}
	}

	/**
	 * Only web categories are reset: the list is emptied and loadMoreCount set to 1 before a fresh
	 * load. The device list is left as is.
	 */
	public void resetAdapter() {
		this.imageGallery.invalidate();
		PhotoAdapter adapter = (PhotoAdapter) this.imageGallery.getAdapter();
		if (adapter != this.deviceAdapter) {
			adapter.clear();
			this.webAdapter.clear();
			this.webAdapter.loadMoreCount = 1;
			loadMorePhotos();
		}
	}

	/**
	 * Empties both lists, saves the empty device list and saves null to wallpaper slots -1 through
	 * 4, six in all, ignoring write failures.
	 */
	public void clearAll() {
		this.deviceAdapter.clear();
		this.webAdapter.clear();
		saveDevicePhotos();
		for (int i = -1; i < 5; i++) {
			try {
				WindowWallpaperService.saveWallpaper(this, null, i);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the static currentUser; when logged out it also drops the profile picture and hides
	 * the user frame.
	 */
	public void updateUserView() {
		TextView usernameView = (TextView) findViewById(R.id.username);
		View userFrame = findViewById(R.id.user_frame);
		TextView loginView = (TextView) findViewById(R.id.login);
		if (currentUser != null) {
			usernameView.setText(currentUser.userName);
			userFrame.setVisibility(View.VISIBLE);
			loginView.setText(R.string.logout);
		} else {
			usernameView.setText("");
			ImageView imageView = (ImageView) findViewById(R.id.profile_photo);
			imageView.setImageDrawable(null);
			userFrame.setVisibility(View.GONE);
			loginView.setText(R.string.login);
		}
	}

	/**
	 * Save failures are only logged.
	 */
	public void saveDevicePhotos() {
		try {
			deviceAdapter.saveSettings();
		} catch (IOException e) {
			Log.d("Window", e.toString());
		}
	}

	public void onClickRefresh(View view) {
		resetAdapter();
		closeDrawer();
	}

	public void onClickSettings(View view) {
		Intent intent = new Intent(this, EditPreferences.class);
		// Request code 1003 makes onActivityResult reload device photos on return.
		startActivityForResult(intent, 1003);
		closeDrawer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The remove item is dropped first so it is never added twice; it comes back only while an
		// index is marked, and that index is encoded once so it is not re-encoded on later calls.
		menu.removeItem(3);
		if (this.pendingRemoveIndex >= 0) {
			menu.add(0, 3, 0, R.string.remove_image).setIcon(
					R.drawable.ic_action_discard);
			this.pendingRemoveIndex = -this.pendingRemoveIndex - 1;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		Log.d("Photo 3D", "onStart..");
		super.onStart();
		resetIfRequested();
		this.rebuildCategories();
		if (currentUser == null) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			String token = prefs.getString("token", null);
			if (token != null) {
				Log.d("Photo 3D", "Auto login..");
				login(token);
			}
		}
		updateUserView();
		Log.d("Photo 3D", "..onStart");
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	/**
	 * Holds the activity so the web adapter's load-more callbacks can reach it.
	 */
	public static class PhotoGalleryListener implements PhotoAdapter.LoadMoreListener {
		public final PhotoGalleryActivity activity;

		public PhotoGalleryListener(PhotoGalleryActivity activity) {
			this.activity = activity;
		}
	}

}
