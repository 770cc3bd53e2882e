/*
 * Connects to the Play billing service and answers the app's BillingProvider calls through it. The
 * constructor binds the service, and IabServiceConnection then calls onConnected. onConnected
 * checks in-app support, reports it to the listener and, when supported, pages through owned items
 * in restore. isReady needs both connected and supported, and launchPurchaseFlow refuses until
 * then; the purchase screen's answer comes back through handleActivityResult. Restored and newly
 * bought purchases are kept only when verify accepts their signature.
 */
package app.common.billing.store.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import app.billing.BillingListener;
import app.billing.BillingProvider;
import app.billing.aidl.BillingService;
import app.billing.iab.ResponseCodes;

import com.quanevex.brilera.R;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Play billing (in-app billing v3) over the billing service's AIDL. Every purchase's signature is
 * verified against the public key.
 */
public class IabBillingProvider extends BillingProvider {
	public static final int API_VERSION = 3;
	public static final int REQUEST_CODE = 10001;

	public final String publicKey;
	public final IabServiceConnection connection = new IabServiceConnection(this);
	public BillingService service;
	/**
	 * Whether bindService succeeded; isAvailable reports it, and dispose unbinds only when it is
	 * set.
	 */
	public boolean bound;
	/**
	 * Set in onConnected when the service accepts in-app items with code 0.
	 */
	public boolean supported;

	public IabBillingProvider(Context context, BillingListener listener, String publicKey) {
		super(context, listener);
		this.publicKey = publicKey;
		// Binding starts during construction; publicKey is assigned first because purchases
		// restored after connecting are verified against it.
		setup();
	}

	public static BillingProvider createBilling(Context context, BillingListener listener) {
		return new IabBillingProvider(context, listener, context.getString(R.string.GoogleBillingPublicKey));
	}

	@Override
	public void setup() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Checks that in-app items are supported, reports it and restores the owned items.
	 */
	public void onConnected(IBinder binder) {
		service = BillingService.Stub.asInterface(binder);
		int code;
		try {
			code = service.requestStatusCode(API_VERSION, context.getPackageName(), "inapp");
		} catch (Exception e) {
			// A failed call counts as code 2, which toResultCode turns into
			// RESULT_SERVICE_UNAVAILABLE and which leaves supported false.
			code = 2;
		}
		supported = code == 0;
		connected = true;
		if (listener != null) {
			listener.onSubscriptionChecked(this, ResponseCodes.toResultCode(code), false);
		}
		if (supported) {
			restore();
		}
	}

	public void restore() {
		restoring = true;
		List<BillingProvider.Purchase> purchases = new ArrayList<BillingProvider.Purchase>();
		String token = null;
		try {
			// Pages until the service returns no continuation token; each page's token is passed
			// in the next request, and the first request passes null.
			do {
				Bundle owned = service.getPurchaseBundle(API_VERSION, context.getPackageName(), "inapp", token);
				int code = owned.getInt("RESPONSE_CODE");
				// A non-zero code on any page ends the restore with that code and no purchases,
				// even if earlier pages were collected.
				if (code != 0) {
					onRestoreCompleted(ResponseCodes.toResultCode(code), null);
					return;
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Signatures are read by the same index as the data, so the two lists must run in
				// parallel; an unverified item is logged and skipped.
				for (int i = 0; i < data.size(); i++) {
					if (verify(data.get(i), signatures.get(i))) {
						purchases.add(new app.billing.iab.Purchase("inapp", data.get(i), signatures.get(i)));
					} else {
						Log.w("Billing", "Purchase signature does not verify: " + data.get(i));
					}
				}
				token = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (token != null);
		} catch (Exception e) {
			// Any exception, such as a missing list or a failed remote call, ends the restore with
			// RESULT_ERROR.
			Log.w("Billing", "Restore failed " + e);
			onRestoreCompleted(ResultCode.RESULT_ERROR, null);
			return;
		}
		onRestoreCompleted(ResultCode.RESULT_OK, purchases);
	}

	/**
	 * True when the signature is the public key's SHA1withRSA signature of the purchase data.
	 */
	public boolean verify(String data, String signature) {
		try {
			// The key is decoded and parsed on every call; any exception from decoding, parsing or
			// verifying makes the result false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getStoreName() {
		return "Google Play";
	}

	@Override
	public boolean isReady() {
		return connected && supported;
	}

	@Override
	public boolean isSubscriptionSupported() {
		try {
			// Subscriptions are checked on each call, after isReady, with the same status request
			// as in-app items but for "subs".
			return isReady() && service.requestStatusCode(API_VERSION, context.getPackageName(), "subs") == 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Asks the service for the item's buy intent and starts it; a refusal finishes the purchase
	 * at once with the service's code. False when the service is not ready.
	 */
	@Override
	public boolean launchPurchaseFlow(Activity activity, String itemId) {
		if (!isReady()) {
			return false;
		}
		try {
			Bundle buy = service.getPurchaseHistoryBundle(API_VERSION, context.getPackageName(), itemId, "inapp", "");
			int code = buy.getInt("RESPONSE_CODE");
			// A refusal still returns true, since the flow was handled: the listener gets the
			// mapped code, so 7 gives RESULT_ALREADY_OWNED.
			if (code != 0) {
				if (listener != null) {
					listener.onPurchaseFinished(this, null, ResponseCodes.toResultCode(code));
				}
				return true;
			}
			PendingIntent intent = buy.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
			return true;
		} catch (Exception e) {
			Log.w("Billing", "Purchase flow failed " + e);
			return false;
		}
	}

	/**
	 * Finishes the purchase flow: a verified purchase saves its time.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		ResultCode result;
		app.billing.iab.Purchase purchase = null;
		// No data counts as code 6, which maps to RESULT_ERROR; data without the extra counts as
		// 0, success.
		int code = data != null ? data.getIntExtra("RESPONSE_CODE", 0) : 6;
		if (resultCode == Activity.RESULT_OK && code == 0) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Stays RESULT_ERROR unless the data is present, verifies and parses into a Purchase;
			// only then is its time saved.
			result = ResultCode.RESULT_ERROR;
			if (json != null && verify(json, signature)) {
				try {
					purchase = new app.billing.iab.Purchase("inapp", json, signature);
					saveItemTime(purchase.sku, currentTimeSeconds());
					result = ResultCode.RESULT_OK;
				} catch (Exception e) {
					purchase = null;
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = ResultCode.RESULT_USER_CANCELED;
		} else {
			// Any other activity result uses the service's code, so RESULT_OK with code 1 gives
			// RESULT_USER_CANCELED.
			result = ResponseCodes.toResultCode(code);
		}
		if (listener != null) {
			listener.onPurchaseFinished(this, purchase, result);
		}
		return true;
	}

	@Override
	public int getStoreVersion() {
		return API_VERSION;
	}

	/**
	 * The store's icon.
	 */
	@Override
	public int getApiVersion() {
		return R.drawable.store_play;
	}

	@Override
	public boolean isAvailable() {
		return bound;
	}

	@Override
	public void dispose() {
		// Clearing bound keeps a second dispose from unbinding again; service and connected are
		// cleared in either case, so isReady turns false.
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
		service = null;
		connected = false;
	}
}
