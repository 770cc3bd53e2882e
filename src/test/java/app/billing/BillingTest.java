/*
 * Robolectric tests for in-app billing and the ad banner it controls. Each test starts from fresh
 * billing singletons and a new RSA key pair. Purchases are signed with the private key, and
 * providers are built with the Base64 public key, so signature checks pass or fail on purpose.
 * Results are read from three places: toasts, listener callbacks, and the "billing_prefs" times
 * stored under each provider's user-hash prefix. The final tests set the purchase and restore
 * times directly to pin down when checkPurchases hides the ads.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import app.common.billing.store.iab.IabBillingProvider;
import app.state.BillingFactoryState;
import com.quanevex.billing.ui.BillingSelectActivity;
import com.quanevex.brilera.AppStart;
import com.quanevex.brilera.PhotoGalleryActivity;
import com.quanevex.brilera.R;
import flickr.auth.AuthManager;
import stubs.play.PlayBillingStandIn;

/**
 * The fixed 360x640 dp mdpi screen makes layouts and view lookups the same in every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class BillingTest {
	/**
	 * This payload serves as the signed purchase data and as the owned-item record; its productId
	 * "full" gives the "item_time_full" key the assertions read.
	 */
	public static final String FULL = "{\"productId\":\"full\",\"purchaseToken\":\"t1\"}";
	public Context context;
	/**
	 * The restore test fills ownedData and ownedSignatures as parallel lists, so entry i of one
	 * belongs with entry i of the other.
	 */
	public PlayBillingStandIn standIn;
	public KeyPair keys;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Web calls go to a local address, so no test depends on a network service.
		AuthManager.baseUrl = "http://localhost:1/";
		standIn = PlayBillingStandIn.bind(RuntimeEnvironment.getApplication());
		// Both statics survive between tests in the same process; clearing them lets each test
		// build its billing state from nothing.
		PurchaseHistory.instance = null;
		BillingFactoryState.initialized = false;
		// A new 1024-bit RSA pair per test means a signature from an earlier test never matches
		// the current key.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
	}

	/**
	 * Signs the UTF-8 bytes with SHA1withRSA and Base64-encodes them without line breaks. The
	 * result is the INAPP_DATA_SIGNATURE value that a provider built with publicKey() accepts.
	 */
	public String sign(String data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	/**
	 * Gives the X.509-encoded public key as one Base64 line, the form the IabBillingProvider
	 * constructor takes as its key argument.
	 */
	public String publicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/**
	 * setup() runs create, start and resume. The settle call gives the activity's billing provider
	 * time to connect before the tests check isReady.
	 */
	public PhotoGalleryActivity gallery() throws Exception {
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		AppStart.settle(100);
		return activity;
	}

	@Test
	public void unpaidShowsTheAdAndTheBuyButtonWhosePurchaseDoesNotComplete() throws Exception {
		PhotoGalleryActivity activity = gallery();
		assertTrue(activity.billingProvider.isReady());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_frame).getVisibility());
		assertEquals(activity.adView, ((android.view.ViewGroup) activity.findViewById(R.id.ad_frame)).getChildAt(0));
		assertTrue(activity.adView.getText().toString().startsWith("Ad"));
		TextView buy = activity.findViewById(R.id.buy_text);
		assertEquals(View.VISIBLE, buy.getVisibility());
		buy.performClick();
		assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
		assertTrue(context.getSharedPreferences("billing_prefs", 0).getLong(activity.billingProvider.getUserHash() + "last_purchase_time", 0) > 0);
	}

	@Test
	public void aVerifiedPurchaseOfFullHidesTheAds() throws Exception {
		PhotoGalleryActivity activity = gallery();
		// The new provider reuses the activity's own listener, so purchase results still reach the
		// activity and can hide the banner.
		IabBillingProvider paid = new IabBillingProvider(activity, activity.billingProvider.listener, publicKey());
		activity.billingProvider = paid;
		AppStart.settle(100);
		assertTrue(paid.isReady());
		// Response code 0 together with the signed FULL payload is the success case the provider
		// must verify against publicKey().
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", FULL)
				.putExtra("INAPP_DATA_SIGNATURE", sign(FULL));
		activity.onActivityResult(IabBillingProvider.REQUEST_CODE, Activity.RESULT_OK, result);
		assertEquals("Thank you for your purchase", ShadowToast.getTextOfLatestToast());
		assertTrue(context.getSharedPreferences("billing_prefs", 0).getLong(paid.getUserHash() + "item_time_full", 0) > 0);
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_frame).getVisibility());
	}

	@Test
	public void restoreKeepsOnlyPurchasesWithAValidSignature() throws Exception {
		// The first pair is FULL with its own signature. The second pair is "other" with FULL's
		// signature, which cannot verify, so only "full" may be restored.
		standIn.ownedData.add(FULL);
		standIn.ownedSignatures.add(sign(FULL));
		String other = "{\"productId\":\"other\"}";
		standIn.ownedData.add(other);
		standIn.ownedSignatures.add(sign(FULL));
		final List<BillingProvider.Purchase> restored = new ArrayList<BillingProvider.Purchase>();
		// Building the provider is enough to trigger the restore; the settle lets that restore
		// finish before the counts are checked.
		IabBillingProvider provider = new IabBillingProvider(context, new RecordingListener(restored), publicKey());
		AppStart.settle(100);
		assertEquals(1, restored.size());
		assertEquals("full", restored.get(0).sku);
		assertTrue(context.getSharedPreferences("billing_prefs", 0).getLong(provider.getUserHash() + "item_time_full", 0) > 0);
		assertEquals(0, context.getSharedPreferences("billing_prefs", 0).getLong(provider.getUserHash() + "item_time_other", 0));
		// The placeholder key is no key: nothing verifies against it.
		RecordingListener refused = new RecordingListener(new ArrayList<BillingProvider.Purchase>());
		IabBillingProvider placeholder = new IabBillingProvider(context, refused, context.getString(R.string.GoogleBillingPublicKey));
		placeholder.handleActivityResult(IabBillingProvider.REQUEST_CODE, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", FULL).putExtra("INAPP_DATA_SIGNATURE", sign(FULL)));
		assertEquals(BillingProvider.ResultCode.RESULT_ERROR, refused.result);
	}

	/**
	 * Keeps the last result code from a purchase or a restore. Restored items are appended to the
	 * list given at construction; a null item list adds nothing. Subscription checks are ignored.
	 */
	public static class RecordingListener implements BillingListener {
		public final List<BillingProvider.Purchase> restored;
		public BillingProvider.ResultCode result;

		public RecordingListener(List<BillingProvider.Purchase> restored) {
			this.restored = restored;
		}

		public void onSubscriptionChecked(BillingProvider owner, BillingProvider.ResultCode code, boolean isSubscribed) { }

		public void onPurchaseFinished(BillingProvider owner, BillingProvider.Purchase info, BillingProvider.ResultCode code) {
			result = code;
		}

		public void onRestoreFinished(BillingProvider owner, BillingProvider.ResultCode code, List<BillingProvider.Purchase> items) {
			result = code;
			if (items != null) {
				restored.addAll(items);
			}
		}
	}

	@Test
	public void storeChoiceListsTheProvidersAndBuysWithTheChosenOne() throws Exception {
		RecordingListener listener = new RecordingListener(new ArrayList<BillingProvider.Purchase>());
		// The history singleton is the provider list that BillingSelectActivity shows; the
		// activity is created only after the provider has settled.
		PurchaseHistory.getInstance().add(new IabBillingProvider(context, listener, publicKey()));
		AppStart.settle(100);
		BillingSelectActivity select = Robolectric.buildActivity(BillingSelectActivity.class,
				new Intent(context, BillingSelectActivity.class).putExtra("itemId", "full")).setup().get();
		ListView list = select.findViewById(R.id.providerList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Google Play", ((TextView) row.findViewById(R.id.txt)).getText().toString());
		assertTrue(row.isEnabled());
		list.performItemClick(row, 0, 0);
		assertEquals(BillingProvider.ResultCode.RESULT_ITEM_UNAVAILABLE, listener.result);

		// Dropping the singleton leaves no providers. The select activity then shows an error
		// toast and finishes during setup.
		PurchaseHistory.instance = null;
		BillingSelectActivity none = Robolectric.buildActivity(BillingSelectActivity.class).setup().get();
		assertEquals(context.getString(R.string.text_error_no_providers), ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	@Test
	public void userHashIsTheUnpaddedSha1OfTheDeviceIdAndStore() throws Exception {
		// The user hash is built from the device id and the provider class name, so fixing the id
		// makes the expected value computable here.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b");
		IabBillingProvider provider = new IabBillingProvider(context, null, publicKey());
		StringBuilder expected = new StringBuilder();
		// Each byte is written as hex without a leading zero: a digest byte 0x0a adds "a", not
		// "0a". The provider's hash is expected to keep this unpadded form and end in "/".
		for (byte b : MessageDigest.getInstance("SHA-1").digest("0a1bIabBillingProvider".getBytes())) {
			expected.append(Integer.toHexString(b & 0xff));
		}
		assertEquals(expected + "/", provider.getUserHash());
	}

	@Test
	public void purchaseRefusesAnEmptyIdAndRestoreSavesOnlyOnSuccess() throws Exception {
		IabBillingProvider provider = new IabBillingProvider(context, null, publicKey());
		try {
			provider.purchase(null, "");
			throw new AssertionError("an empty id was accepted");
		} catch (IllegalArgumentException expected) {
		}
		List<BillingProvider.Purchase> none = new ArrayList<BillingProvider.Purchase>();
		RecordingListener listener = new RecordingListener(none);
		provider.listener = listener;
		// Marks a restore as in flight, so the test can see the completion callback clear the
		// flag.
		provider.restoring = true;
		// A failed restore clears the flag and passes the error to the listener, but leaves the
		// restored time at 0 and saves no item times.
		provider.onRestoreCompleted(BillingProvider.ResultCode.RESULT_ERROR, null);
		assertFalse(provider.restoring);
		assertEquals(0, provider.getRestoredTime());
		assertEquals(BillingProvider.ResultCode.RESULT_ERROR, listener.result);
		BillingProvider.Purchase full = new BillingProvider.Purchase();
		full.sku = "full";
		none.add(full);
		// Passes a copy because the listener appends every restored item to none; the provider's
		// list then stays separate from the list being appended to.
		provider.onRestoreCompleted(BillingProvider.ResultCode.RESULT_OK, new ArrayList<BillingProvider.Purchase>(none));
		assertTrue(provider.getRestoredTime() > 0);
		assertTrue(context.getSharedPreferences("billing_prefs", 0).getLong(provider.getUserHash() + "item_time_full", 0) > 0);
	}

	/**
	 * Writes the purchase and restore times under the provider's user-hash prefix and forces the
	 * connection and restoring flags. The banner is reset to VISIBLE first, so the returned
	 * visibility comes from checkPurchases alone. commit() writes synchronously, so checkPurchases
	 * reads the new values.
	 */
	public int ads(PhotoGalleryActivity activity, long purchase, long restore, boolean connected) {
		BillingProvider provider = activity.billingProvider;
		context.getSharedPreferences("billing_prefs", 0).edit().putLong(provider.getUserHash() + "item_time_full", purchase)
				.putLong(provider.getUserHash() + "restored_time", restore).commit();
		provider.connected = connected;
		provider.restoring = false;
		activity.findViewById(R.id.bottom_frame).setVisibility(View.VISIBLE);
		activity.checkPurchases();
		return activity.findViewById(R.id.bottom_frame).getVisibility();
	}

	@Test
	public void checkPurchasesDecidesFromThePurchaseAndRestoreTimes() throws Exception {
		PhotoGalleryActivity activity = gallery();
		// Expected outcomes: no purchase shows ads. A purchase newer than the last restore hides
		// them. An older purchase still hides them while offline. Once connected, a restore newer
		// than the purchase shows them again. A restore alone never hides them.
		assertEquals(View.VISIBLE, ads(activity, 0, 0, true));
		assertEquals(View.GONE, ads(activity, 200, 100, true));
		assertEquals(View.GONE, ads(activity, 100, 200, false));
		assertEquals(View.VISIBLE, ads(activity, 100, 200, true));
		assertEquals(View.VISIBLE, ads(activity, 0, 200, false));
		// With no billing provider the app counts as premium.
		activity.billingProvider = null;
		activity.findViewById(R.id.bottom_frame).setVisibility(View.VISIBLE);
		activity.checkPurchases();
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_frame).getVisibility());
	}
}
