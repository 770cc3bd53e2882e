/*
 * Robolectric tests that run the gallery and the image viewer against a PhotoServiceReplacement
 * server seeded from stubs/host/seed. setUp starts the server, points AuthManager.baseUrl at the
 * URL it returns and clears the static session, user and viewer flags; tearDown stops the server.
 * The tests sign in with the login button, browse categories, fetch thumbnails, download, upload,
 * edit and delete photos, and trigger error toasts. Results arrive on background work, so each
 * step polls with Wait.until before it asserts.
 */
package com.quanevex.brilera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.brilera.meta.PhotoMeta;
import app.brilera.p3dio.P3dFile;
import app.gallery.ImageViewTransitionListener;
import app.gallery.StringPair;
import app.gallery.UploadDialog;
import app.net.message.ListResponse;
import app.net.message.Response;
import app.photo.source.DataStoreSource;
import app.photo.source.FileImageSource;
import com.quanevex.brilera.web.WebService;
import flickr.auth.AuthManager;
import flickr.auth.task.DeletePhotoTask;
import flickr.auth.task.PhotoListTask;
import stubs.webservice.PhotoServiceReplacement;

/**
 * Native graphics mode decodes and draws real bitmaps, which the photo rendering and thumbnails
 * rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w120dp-h200dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebServiceTest {
	/**
	 * Owner ids: the server is created for ALEX, the user who signs in; SAM owns the photos added
	 * for others.
	 */
	public static final String ALEX = "12345678@N01";
	public static final String SAM = "87654321@N02";
	public Context context;
	public PhotoServiceReplacement service;
	/**
	 * Bytes of the seed's lake.p3d, reused as the content of every photo added in a test.
	 */
	public byte[] lake;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		service = new PhotoServiceReplacement(ALEX);
		service.seed(new File("stubs/host/seed"));
		// Every request from the app now goes to the replacement server.
		AuthManager.baseUrl = service.start(0);
		// Statics outlive a test, so a session or user left by the previous test would change
		// sign-in.
		AuthManager.session = null;
		PhotoGalleryActivity.currentUser = null;
		ImageViewActivity.isActive = false;
		lake = Files.readAllBytes(new File("stubs/host/seed/lake.p3d").toPath());
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/**
	 * Clicking login with nobody signed in starts sign-in; Wait.until returns after its limit even
	 * if no user appeared, so the callers' asserts catch that case.
	 */
	public PhotoGalleryActivity signedIn() throws Exception {
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		activity.onClickLogin(null);
		Wait.until(() -> PhotoGalleryActivity.currentUser != null);
		return activity;
	}

	public void show(PhotoGalleryActivity activity, String title) throws Exception {
		// Selects each category with that title; if none matches, nothing is selected and the wait
		// only checks the loading bar.
		for (int i = 0; i < activity.categories.size(); i++) {
			if (activity.categories.get(i).title.equals(title)) {
				activity.selectCategory(i);
			}
		}
		Wait.until(() -> activity.loadingBar.getVisibility() != View.VISIBLE);
	}

	public static String titleOf(PhotoGalleryActivity activity, int position) {
		// An item's key holds the photo title.
		return activity.webAdapter.getItem(position).key;
	}

	@Test
	public void signInShowsTheUserKeepsTheTokenAndSignsOut() throws Exception {
		PhotoGalleryActivity activity = signedIn();
		assertEquals("Alex", ((TextView) activity.findViewById(R.id.username)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.user_frame).getVisibility());
		assertEquals("Sign out", ((TextView) activity.findViewById(R.id.login)).getText().toString());
		// The token is kept in the activity's own preferences.
		assertEquals("alex-token", activity.getPreferences(0).getString("token", null));
		assertEquals("Yours", activity.categories.get(0).title);

		// The next start signs in with the kept token.
		PhotoGalleryActivity.currentUser = null;
		AuthManager.session = null;
		PhotoGalleryActivity again = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		Wait.until(() -> PhotoGalleryActivity.currentUser != null);
		assertEquals(ALEX, PhotoGalleryActivity.currentUser.key);

		// The same button now signs out: it clears the user and the kept token, and the categories
		// go back to the signed-out list.
		again.onClickLogin(null);
		assertNull(PhotoGalleryActivity.currentUser);
		assertNull(again.getPreferences(0).getString("token", null));
		assertEquals("Staff Picks", again.categories.get(0).title);
	}

	@Test
	public void aRefusedTokenFailsCleanly() throws Exception {
		PhotoGalleryActivity first = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		// Preferences from getPreferences are tied to the activity class, so the next instance
		// starts with this refused token.
		first.getPreferences(0).edit().putString("token", "stolen").commit();
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		Wait.until(() -> activity.getPreferences(0).getString("token", null) == null);
		assertNull(PhotoGalleryActivity.currentUser);
		// After the refusal the token is removed, nobody is signed in and the user frame stays
		// hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.user_frame).getVisibility());
	}

	@Test
	public void browsesCategoriesAPageAtATime() throws Exception {
		for (int i = 0; i < 25; i++) {
			// 25 added photos plus the 3 seed photos (Lake, Sunset and Night) make 28 in Most
			// Recent.
			service.addPhoto(SAM, "Photo " + i, 1, lake);
		}
		PhotoGalleryActivity activity = signedIn();
		// Most Recent is picked while Popular's page is still loading.
		activity.selectCategory(GalleryTest.titles(activity).indexOf("Popular"));
		// Waiting on Most Recent proves that the late Popular page does not replace it.
		show(activity, "Most Recent");
		// The first page holds 20 items, newest first.
		assertEquals(20, activity.webAdapter.getCount());
		assertEquals("Photo 24", titleOf(activity, 0));
		assertEquals(2, activity.webAdapter.loadMoreCount);
		// Showing the last item asks for the next page; a short page ends the paging.
		activity.webAdapter.getView(19, null, activity.imageGallery);
		Wait.until(() -> activity.webAdapter.getCount() > 20 && activity.loadingBar.getVisibility() != View.VISIBLE);
		// The second page brings 28 - 20 = 8 items; fewer than 20 ends the paging, so
		// loadMoreCount drops to 0.
		assertEquals(28, activity.webAdapter.getCount());
		assertEquals(0, activity.webAdapter.loadMoreCount);

		show(activity, "Staff Picks");
		assertEquals("Lake", titleOf(activity, 0));
		assertEquals("Sunset", titleOf(activity, 1));
		assertEquals(2, activity.webAdapter.getCount());
		show(activity, "Popular");
		assertEquals("Lake", titleOf(activity, 0));
		show(activity, "Yours");
		assertEquals("Night", titleOf(activity, 0));
		DataStoreSource night = (DataStoreSource) activity.webAdapter.getItem(0).source;
		// Night belongs to Alex and carries permission 5.
		assertEquals(5, night.permission);
		assertEquals("Alex", night.user.value);

		// Thumbnails are fetched and cached, the middle of the visible ones first.
		activity.loadVisibleThumbs();
		// Stops waiting once item 0 was requested or its thumbnail is in the cache.
		Wait.until(() -> activity.webAdapter.getItem(0).hits != 0 || has(activity, 0));
		assertTrue(has(activity, 0));
		View item = activity.webAdapter.getView(0, null, activity.imageGallery);
		// Once the thumbnail is there, the item's info row is shown.
		assertEquals(View.VISIBLE, item.findViewById(R.id.inforow).getVisibility());
	}

	@Test
	public void yoursShowsItsThumbnailsAfterALongListScrolledToItsEnd() throws Exception {
		for (int i = 0; i < 25; i++) {
			service.addPhoto(SAM, "Photo " + i, 1, lake);
		}
		service.addPhoto(ALEX, "Dawn", 5, lake);
		service.addPhoto(ALEX, "Dusk", 5, lake);
		PhotoGalleryActivity activity = signedIn();
		show(activity, "Most Recent");
		// Showing position 19 loads the second page; the wait needs all 28 items and the
		// thumbnails at both ends.
		activity.webAdapter.getView(19, null, activity.imageGallery);
		Wait.until(() -> activity.webAdapter.getCount() == 28 && has(activity, 27) && has(activity, 0));
		activity.imageGallery.setSelection(27);
		AppStart.settle(100);
		// Yours, from the drawer.
		activity.drawerList.measure(300, 1000);
		activity.drawerList.layout(0, 0, 300, 1000);
		activity.drawerList.getChildAt(0).performClick();
		// Yours holds Night, Dawn and Dusk; all three thumbnails must load even though the list
		// was scrolled to 27 before the switch.
		Wait.until(() -> activity.webAdapter.getCount() == 3 && has(activity, 0) && has(activity, 1) && has(activity, 2));
		assertEquals("Yours", activity.currentCategory.title);
		assertTrue(has(activity, 0) && has(activity, 1) && has(activity, 2));
	}

	public static boolean has(PhotoGalleryActivity activity, int position) {
		try {
			// Opening the cached thumbnail fails when it is absent, and any exception counts as
			// not cached.
			activity.webAdapter.openThumbnail(activity.webAdapter.getItem(position)).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public ImageViewActivity openWeb(String id, String owner, String ownerName) throws Exception {
		// A web photo source with the given owner, passed in the intent as a bundle.
		DataStoreSource source = new DataStoreSource(id, "Lake", new StringPair(owner, ownerName), 1);
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra("image", source.toBundle());
		intent.putExtra("id", 0);
		ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
		// Returns once the render view exists and has been marked dirty.
		Wait.until(() -> activity.renderView != null && activity.renderView.dirty);
		return activity;
	}

	@Test
	public void aWebPhotoDownloadsImportsAndShows() throws Exception {
		String id = service.photos.get(2).id;
		ImageViewActivity activity = openWeb(id, SAM, "Sam");
		// The downloaded photo is imported into the app's files directory.
		assertTrue(new File(context.getFilesDir(), P3dFile.importedFileName(1000000)).length() > 0);
		assertTrue(activity.hasDepth);
		assertNotNull(activity.renderView.blurLevels[0]);
		assertEquals(31, service.photos.get(2).downloads);
		assertEquals("Play,Download,Set as wallpaper,", ImageViewTest.menu(activity));
	}

	@Test
	public void uploadsADevicePhotoThatThenShowsUnderYours() throws Exception {
		ImageViewTest.writePhoto(context, "gallery0");
		ImageViewTest.saveDepth(context, 0, 2);
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra("image", new FileImageSource("gallery0").toBundle());
		intent.putExtra("id", 0);
		ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
		// Ending the transition by hand lets the viewer go on to render.
		new ImageViewTransitionListener(activity).onTransitionEnd(null);
		Wait.until(() -> activity.renderView.dirty);
		shadowOf(activity).clickMenuItem(12);
		// Menu item 12 is upload; without a user only a toast is shown.
		assertEquals("Log in first to upload the image", ShadowToast.getTextOfLatestToast());
		signedIn();
		shadowOf(activity).clickMenuItem(12);
		UploadDialog dialog = (UploadDialog) ShadowDialog.getLatestDialog();
		dialog.titleEdit.setText("Garden");
		// Spinner position 4 is stored as permission 5, checked below.
		dialog.permissionSpinner.setSelection(4);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(() -> !dialog.isShowing());
		assertEquals("Image uploaded", ShadowToast.getTextOfLatestToast());
		assertEquals(1002, shadowOf(activity).getResultCode());
		// The new photo is at index 0 of the server's list.
		PhotoServiceReplacement.Photo uploaded = service.photos.get(0);
		assertEquals("Garden", uploaded.title);
		assertEquals(ALEX, uploaded.owner);
		assertEquals(5, uploaded.permission);
		// Listing Alex's photos straight from the server shows the upload first.
		ListResponse yours = (ListResponse) new PhotoListTask(new AuthManager(null), 1, ALEX, 20, 1).run();
		assertEquals("Garden", yours.items.get(0).title);
	}

	@Test
	public void theOwnerRetitlesRepermitsAndDeletesAWebPhoto() throws Exception {
		signedIn();
		PhotoServiceReplacement.Photo night = service.photos.get(0);
		ImageViewActivity activity = openWeb(night.id, ALEX, "Alex");
		shadowOf(activity).clickMenuItem(14);
		UploadDialog dialog = (UploadDialog) ShadowDialog.getLatestDialog();
		dialog.titleEdit.setText("Night sky");
		// Spinner position 0 becomes permission 1.
		dialog.permissionSpinner.setSelection(0);
		// The title and the permission requests run one after the other; the dialog waits for both.
		ArrayList<Runnable> requests = new ArrayList<Runnable>();
		// Queues the dialog's tasks instead of running them, so each request can be run by hand.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		requests.remove(0).run();
		AppStart.settle(100);
		// After only the first request the dialog stays open.
		assertTrue(dialog.isShowing());
		requests.remove(0).run();
		// Restores the default executor before the later waits.
		ShadowPausedAsyncTask.reset();
		Wait.until(() -> !dialog.isShowing());
		assertEquals("Night sky", night.title);
		assertEquals(1, night.permission);

		shadowOf(activity).clickMenuItem(3);
		// Confirms the delete started from menu item 3.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(activity::isFinishing);
		assertNull(service.find(night.id));
		// After the delete the viewer finishes with result code 1001; an upload gives 1002.
		assertEquals(1001, shadowOf(activity).getResultCode());
	}

	@Test
	public void failedConnectionsAndRefusedCallsAreReported() throws Exception {
		// Deleting another user's photo is refused with the service's code.
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		AuthManager.session = new PhotoMeta.KeyValueEntry(ALEX, "Alex");
		AuthManager.session.token = "alex-token";
		// The signed-in user is Alex and this photo is not his, so the server answers 403 and
		// keeps it.
		Response refused = new DeletePhotoTask(new AuthManager(null), service.photos.get(1).id).run();
		assertEquals(403, refused.errorCode);
		assertNotNull(service.find(service.photos.get(1).id));
		activity.handleResponse(refused);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("403"));

		// A web photo that doesn't load is reported once, and its view closes.
		ShadowToast.reset();
		Intent intent = new Intent(context, ImageViewActivity.class);
		// "gone" matches no photo on the server.
		intent.putExtra("image", new DataStoreSource("gone", "Lake", new StringPair(SAM, "Sam"), 1).toBundle());
		ImageViewActivity missing = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
		Wait.until(missing::isFinishing);
		AppStart.settle(100);
		// The extra settle lets any second toast appear before the count is checked.
		assertEquals(1, ShadowToast.shownToastCount());

		// Nothing listens there: the connection fails.
		AuthManager.baseUrl = "http://localhost:1/";
		// Waits for the load from the first activity's start before refreshing.
		Wait.until(() -> activity.loadingBar.getVisibility() != View.VISIBLE);
		activity.onClickRefresh(null);
		Wait.until(() -> activity.loadingBar.getVisibility() != View.VISIBLE);
		assertEquals("Failed to connect to server.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void permissionsMapBetweenTheServiceTheBundleAndTheSpinner() throws Exception {
		// Unsigned listing: the first item's permissionIndex is 0, which indexes PUBLIC in the
		// Permission enum.
		ListResponse page = (ListResponse) new PhotoListTask(new AuthManager(null), 1, null, 20, 1).run();
		assertEquals(0, page.items.get(0).permissionIndex);
		assertEquals(WebService.Permission.PUBLIC, WebService.Permission.values()[page.items.get(0).permissionIndex]);
		DataStoreSource family = new DataStoreSource("1", "x", null, 3);
		// Permission 3 goes into the bundle as the name "FAMILY".
		assertEquals("FAMILY", family.toBundle().getString("dataStorePerm"));
		UploadDialog dialog = new UploadDialog(Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get(), null, family, null);
		assertEquals(3, dialog.permissionSpinner.getSelectedItemPosition());
		assertEquals(3, dialog.getPermission());
		dialog.permissionSpinner.setSelection(2);
		// The spinner order is not the permission order: position 3 gives 3, while position 2
		// gives 4.
		assertEquals(4, dialog.getPermission());
	}
}
