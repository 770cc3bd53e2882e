/*
 * Robolectric tests that drive the settings activity and its custom preferences, alone or opened
 * from the gallery. setUp resets static billing and auth state and points the auth base URL at a
 * port nothing listens on, so each test starts alike. settings() builds the activity and
 * fragment() takes the preference fragment it hosts; the tests then click preferences and check
 * the stored values, dialogs and started intents. The switch tests write Settings.Secure values
 * before they build or show a switch, because each switch reads the system state.
 */
package com.quanevex.brilera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.billing.PurchaseHistory;
import app.state.BillingFactoryState;
import com.quanevex.billing.ui.BillingSelectActivity;
import com.quanevex.brilera.wallpaper.WallpaperTest;
import com.quanevex.brilera.wallpaper.WindowWallpaperService;
import com.quanevex.ui.preferences.AccessibilitySwitchPreference;
import com.quanevex.ui.preferences.InvisiblePreference;
import com.quanevex.ui.preferences.ListPreferenceShowSummary;
import com.quanevex.ui.preferences.NotificationListenerSwitchPreference;
import com.quanevex.ui.preferences.RateAppPreference;
import flickr.auth.AuthManager;
import stubs.play.PlayBillingStandIn;

/**
 * Fixes the screen at 360x640 dp, mdpi, so every test inflates the same layouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SettingsTest {
	/**
	 * The application context; its default SharedPreferences are the ones the settings screen and
	 * the gallery read.
	 */
	public Context context;
	public SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Nothing listens on port 1, so no request made during these tests reaches a real service.
		AuthManager.baseUrl = "http://localhost:1/";
		// Clears the purchase singleton and marks the billing factory as not yet initialized; in
		// that state the buy entry is visible, as helpFeedbackRateCloseAndBuyDoTheirWork expects.
		PurchaseHistory.instance = null;
		BillingFactoryState.initialized = false;
		PlayBillingStandIn.bind(RuntimeEnvironment.getApplication());
	}

	/**
	 * The settings fragment sits in android.R.id.content; the cast fails if another kind of
	 * fragment is there.
	 */
	public static PreferenceFragmentCompat fragment(EditPreferences activity) {
		return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * setup() creates, starts and resumes the activity, so its preferences are inflated when this
	 * returns; the intent may be null.
	 */
	public EditPreferences settings(Intent intent) {
		return Robolectric.buildActivity(EditPreferences.class, intent).setup().get();
	}

	@Test
	public void settingsOpenFromTheDrawerShowStoredValuesAndReachTheWallpaper() throws Exception {
		// commit() writes synchronously, so the activity built below already sees 128.
		prefs.edit().putInt("wallpaper_blur", 128).commit();
		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		// Gives the gallery one device photo, so the reload checked at the end has exactly one
		// item to find.
		GalleryTest.addPicked(gallery, 0xff0000ff);
		gallery.onClickSettings(null);
		// The intent the gallery started for a result opens the settings, as the drawer would, and
		// is passed back to receiveResult below.
		Intent open = shadowOf(gallery).getNextStartedActivityForResult().intent;
		EditPreferences activity = settings(open);
		PreferenceFragmentCompat fragment = fragment(activity);
		assertEquals(128, ((SeekBarPreference) fragment.findPreference("wallpaper_blur")).getValue());
		// Alpha, the sensor maximum and the focus switch were never written, so these values come
		// from the preference definitions.
		assertEquals(25, ((SeekBarPreference) fragment.findPreference("wallpaper_alpha")).getValue());
		assertEquals(255, ((SeekBarPreference) fragment.findPreference("wallpaper_sensor_strength")).getMax());
		assertTrue(((SwitchPreferenceCompat) fragment.findPreference("wallpaper_focus")).isChecked());
		((SeekBarPreference) fragment.findPreference("wallpaper_alpha")).setValue(100);

		// An engine built after the alpha change; the two asserts check what it derived from the
		// stored settings, and onDestroy releases it.
		WindowWallpaperService.ParallaxWallpaperEngine engine = WallpaperTest.engine();
		assertEquals(0xff000000, engine.overlayColor);
		assertEquals(2f, engine.renderer.blurOffset, 0.01);
		engine.onDestroy();

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Back in the gallery, the device photos are read again.
		gallery.deviceAdapter.clear();
		// Delivers a result with code 0 for the opening intent; the adapter was emptied just
		// before, so a count of 1 shows the gallery read its photos again.
		shadowOf(gallery).receiveResult(open, 0, null);
		assertEquals(1, gallery.deviceAdapter.getCount());
	}

	@Test
	public void resetEmptiesTheGalleryAtItsNextStartAndSwitchesItselfOff() {
		PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		GalleryTest.addPicked(gallery, 0xff00ff00);
		fragment(settings(null)).findPreference("reset").performClick();
		// The click alone stores the switch as on.
		assertTrue(prefs.getBoolean("reset", false));
		PhotoGalleryActivity again = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		assertEquals(0, again.deviceAdapter.getCount());
		// A settings screen opened after the new gallery start shows the reset switch off again.
		assertFalse(((SwitchPreferenceCompat) fragment(settings(null)).findPreference("reset")).isChecked());
	}

	/**
	 * Registers an activity for a market search intent, so the package manager reports a store
	 * app; the rate preference needs one.
	 */
	public void installStore() {
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), store);
	}

	@Test
	public void helpFeedbackRateCloseAndBuyDoTheirWork() {
		installStore();
		EditPreferences activity = settings(null);
		PreferenceFragmentCompat fragment = fragment(activity);
		// getNextStartedActivity hands out started intents in order, so each click's intent is
		// read right after that click.
		fragment.findPreference("help").performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		fragment.findPreference("feedback").performClick();
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + context.getString(R.string.feedback_email), mail.getData().toString());
		fragment.findPreference("rate").performClick();
		// Rating opens the store page of this package.
		assertEquals("market://details?id=com.quanevex.brilera", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
		Preference buy = fragment.findPreference("buy");
		assertTrue(buy.isVisible());
		buy.performClick();
		Intent purchase = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BillingSelectActivity.class.getName(), purchase.getComponent().getClassName());
		// The buy click opens the billing picker for the item "full".
		assertEquals("full", purchase.getStringExtra("itemId"));
		fragment.findPreference("close").performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thePaymentEntryIsHiddenWhenNoProviderWasCreated() {
		// Set before the activity is built: the factory counts as done, yet no provider exists, so
		// the buy entry is hidden.
		BillingFactoryState.initialized = true;
		assertFalse(fragment(settings(null)).findPreference("buy").isVisible());
		// An InvisiblePreference is hidden even with null attributes.
		assertFalse(new InvisiblePreference(context, null).isVisible());
	}

	/**
	 * An empty attribute set, for preferences built outside any XML.
	 */
	public AttributeSet attrs() {
		return Robolectric.buildAttributeSet().build();
	}

	@Test
	public void switchesVetTheirChangesByTheServiceState() {
		// The activity serves as the context, so the switches start the system settings screens
		// from it.
		Context context = settings(null);
		String service = "com.quanevex.brilera/app.notification.listener.NotificationAccessibilityService";
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		// The enabled list is colon-separated package/class entries; putting the service after
		// another entry checks that the whole list is searched.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a/b:" + service);
		AccessibilitySwitchPreference accessibility = new AccessibilitySwitchPreference(context, attrs());
		assertTrue(accessibility.isServiceEnabled());
		// Switching off while the service is enabled is allowed.
		assertTrue(accessibility.callChangeListener(false));
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a/b");
		assertFalse(accessibility.isServiceEnabled());
		// Switching on while the service is not listed is refused and opens the accessibility
		// settings instead.
		assertFalse(accessibility.callChangeListener(true));
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service);
		// Listed but with accessibility turned off globally still counts as disabled, so both
		// settings are checked.
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
		assertFalse(accessibility.isServiceEnabled());

		Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
				"com.quanevex.brilera/app.notification.listener.NotificationListener");
		NotificationListenerSwitchPreference listener = new NotificationListenerSwitchPreference(context, attrs());
		assertTrue(listener.callChangeListener(true));
		Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", "x/y");
		// Switching on with the listener not listed is refused and opens the notification listener
		// settings.
		assertFalse(listener.callChangeListener(true));
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		// Switching off is allowed here even though the listener is not listed.
		assertTrue(listener.callChangeListener(false));
	}

	/** Opens the settings screen with the two switches declared as the README shows. */
	public SwitchPreferenceCompat[] showSwitches() {
		PreferenceFragmentCompat fragment = fragment(settings(null));
		// Built with the fragment's preference context so the switches can join its screen.
		Context screen = fragment.getPreferenceManager().getContext();
		SwitchPreferenceCompat[] switches = {
				new AccessibilitySwitchPreference(screen, Robolectric.buildAttributeSet()
						.addAttribute(android.R.attr.key, "accessibility").addAttribute(android.R.attr.title, "Read notifications").build()),
				new NotificationListenerSwitchPreference(screen, Robolectric.buildAttributeSet()
						.addAttribute(android.R.attr.key, "listener").addAttribute(android.R.attr.title, "Notification access").build())};
		for (SwitchPreferenceCompat control : switches) {
			// Adding to the screen attaches each switch, and it is then that the switch reads the
			// current system state.
			fragment.getPreferenceScreen().addPreference(control);
		}
		return switches;
	}

	@Test
	public void switchesShowTheSystemStateEachTimeTheScreenIsShown() {
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.quanevex.brilera/app.notification.listener.NotificationAccessibilityService");
		Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
				"com.quanevex.brilera/app.notification.listener.NotificationListener");
		SwitchPreferenceCompat[] shown = showSwitches();
		shown[0].performClick();
		shown[1].performClick();
		// With both services enabled, both switches end up on after their clicks.
		assertTrue(shown[0].isChecked() && shown[1].isChecked());

		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
		Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", "");
		// A fresh screen, after the services were turned off, must show the new state and not the
		// one stored by the clicks above.
		shown = showSwitches();
		assertFalse(shown[0].isChecked());
		assertFalse(shown[1].isChecked());
		// A listener switch that is off shows its disabledSummary.
		assertEquals(((NotificationListenerSwitchPreference) shown[1]).disabledSummary, shown[1].getSummary());
	}

	@Test
	public void listSummaryJoinsTheBaseSummaryAndTheEntry() {
		ListPreferenceShowSummary plain = new ListPreferenceShowSummary(context, attrs());
		plain.setEntries(new CharSequence[]{"Public", "Private"});
		plain.setEntryValues(new CharSequence[]{"1", "5"});
		assertNull(plain.getSummary());
		plain.setValue("5");
		assertEquals("Private", plain.getSummary().toString());
		ListPreferenceShowSummary labelled = new ListPreferenceShowSummary(context,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.summary, "Shown to:").build());
		assertEquals("Shown to:", labelled.getSummary().toString());
		labelled.setEntries(new CharSequence[]{"Public", "Private"});
		labelled.setEntryValues(new CharSequence[]{"1", "5"});
		labelled.setValue("1");
		assertEquals("Shown to: Public", labelled.getSummary().toString());
	}

	@Test
	public void rateIsEnabledOnlyWithAStoreApp() {
		assertFalse(new RateAppPreference(context, attrs()).isEnabled());
		installStore();
		assertTrue(new RateAppPreference(context, attrs()).isEnabled());
	}
}
