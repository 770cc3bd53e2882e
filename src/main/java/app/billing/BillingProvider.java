/*
 * Base class for a store billing back end. Subclasses connect to the store and run the purchase
 * and restore flows. The shared code here records purchase-launch, restore and per-item times in
 * the private "billing_prefs" preferences and forwards restore results to the listener. Every
 * preference key begins with getUserHash, so entries are kept apart per device ID and per
 * subclass. The connected and restoring flags are public; this class only reads connected and only
 * clears restoring, in onRestoreCompleted, before the listener is told.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.util.helpers.Helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public abstract class BillingProvider {
	public static enum ResultCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_BILLING_FAILED,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ALREADY_OWNED,
		RESULT_ERROR;

		public boolean isSuccess() {
			return this == RESULT_OK;
		}
	};

	public static class Purchase {
		public String sku;

		@Override
		public String toString() {
            // Yields "Purchase(id:pro)" for sku "pro"; a null sku prints as "null".
            return Helpers.appendTwo(Helpers.newBuilderWith("Purchase(id:"), sku, ")");
		}
	}

	public BillingListener listener;
	public Context context;
	public boolean connected;
	public boolean restoring;

	public BillingProvider(Context context, BillingListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	public static final long currentTimeSeconds(){
		// Integer division truncates, so 1999 ms gives 1 s; every time saved below uses this
		// seconds scale.
		return System.currentTimeMillis()/1000;
	}

	public abstract void setup();

	public abstract String getStoreName();

	public abstract boolean isReady();

	public abstract boolean isSubscriptionSupported();

	/**
	 * Initiate purchase flow
	 * 
	 * @param activity
	 *            The calling activity
	 * @param itemId
	 */
	public abstract boolean launchPurchaseFlow(Activity activity,
			String itemId);

	public abstract boolean handleActivityResult(int requestCode,
			int resultCode, Intent data);

	public abstract int getStoreVersion();

	public abstract int getApiVersion();

	/**
	 * True when the store's service could be reached.
	 */
	public abstract boolean isAvailable();

	/**
	 * Releases the store's service.
	 */
	public abstract void dispose();

	/**
	 * 1 once connected with no restore pending, so the saved restore time is current; 0 before
	 * that, while saved purchases are still trusted.
	 */
	public int getRestoreState() {
		return connected && !restoring ? 1 : 0;
	}

	

	/**
	 * Builds the prefix for every preference key: SHA-1 of the device's ANDROID_ID plus the
	 * subclass simple name, as hex, followed by "/". If SHA-1 is unavailable, the unhashed text is
	 * used instead.
	 */
	public final String getUserHash() {
		StringBuilder stringBuilder = new StringBuilder();
		String text = android.provider.Settings.Secure.getString(
				context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID)
				+ getClass().getSimpleName();
		try {
			MessageDigest instance = MessageDigest.getInstance("SHA-1");
			instance.update(text.getBytes());
			byte[] dig = instance.digest();
			StringBuilder res = new StringBuilder();
			for (int i = 0; i < dig.length && i < 20; i++) {
				// Each byte becomes one or two hex digits with no padding, e.g. 0x0a appends "a"
				// and 0xff appends "ff".
				res.append(Integer.toHexString(dig[i] & 0xff));
			}
			text = res.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return Helpers.appendTwo(stringBuilder, text, "/");
	}

	public final void saveItemTime(String itemId, long timeSeconds) {
		SharedPreferences prefs = context.getSharedPreferences("billing_prefs",
				Context.MODE_PRIVATE);
		// commit writes synchronously before returning; for item "pro" the key is the user hash
		// followed by "item_time_pro".
		prefs.edit()
				.putLong(getUserHash() + "item_time_" + itemId, timeSeconds)
				.commit();
		Log.v("Billing", "Saved purchase '" + itemId + "' " + timeSeconds);
	}

	public final long getRestoredTime() {
		SharedPreferences prefs = context.getSharedPreferences("billing_prefs",
				Context.MODE_PRIVATE);
		// Returns 0 when no restore has succeeded under this user hash.
		return prefs.getLong(getUserHash() + "restored_time", 0);
	}

	public void onRestoreCompleted(ResultCode result,
			List<Purchase> purchases) {
		Log.v("Billing", "Restore completed: " + result);

		// Cleared before the listener runs, so getRestoreState already reports the finished state
		// inside the callback.
		restoring = false;

		// Only a successful restore stamps times; a failure still reaches the listener below with
		// the same list.
		if (result.isSuccess()) {
			SharedPreferences prefs = context.getSharedPreferences(
					"billing_prefs", Context.MODE_PRIVATE);
			prefs.edit()
					.putLong(getUserHash() + "restored_time", currentTimeSeconds())
					.commit();
			Log.v("Billing", "Saved last restore time");

			for (Purchase p : purchases) {
				// Each restored item gets its own currentTimeSeconds call, so its stamp can be a
				// second later than the restore time.
				saveItemTime(p.sku, currentTimeSeconds());
			}
		}
		if (listener != null) {
			listener.onRestoreFinished(this, result, purchases);
		}
	}

	public boolean purchase(Activity activity, String itemId) {
		// Null or empty ids are rejected before the store is contacted.
		if (itemId == null || itemId.length() == 0) {
			throw new IllegalArgumentException("Not valid id");
		}

		boolean result = launchPurchaseFlow(activity, itemId);
		// The time is stored when the flow launches, not when the store confirms the purchase; a
		// false result stores nothing.
		if(result) {
			SharedPreferences prefs = context.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE);
			prefs.edit().putLong(getUserHash() + "last_purchase_time", currentTimeSeconds()).commit();
			Log.v("Billing", "Saved last purchase time");
		}

		return result;
	}
}
