// Stand-in for Play's in-app billing service (billing is not rebuilt): billing is supported,
// nothing is owned and no purchase completes. The start and the tests bind it to the billing
// intent through Robolectric; only a test may add owned items, signed with its own key.
package stubs.play;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.Shadows;

import java.util.ArrayList;

import app.billing.aidl.BillingService;

public class PlayBillingStandIn extends BillingService.Stub {
	public final ArrayList<String> ownedData = new ArrayList<String>();
	public final ArrayList<String> ownedSignatures = new ArrayList<String>();

	/**
	 * Binds a new stand-in to the billing intent of the application and returns it.
	 */
	public static PlayBillingStandIn bind(Application application) {
		PlayBillingStandIn standIn = new PlayBillingStandIn();
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "InAppBillingService"), standIn);
		return standIn;
	}

	/** Code 1: only in-app items are supported. */
	@Override
	public int requestStatusCode(int apiVersion, String packageName, String skuType) {
		return "inapp".equals(skuType) ? 0 : 3;
	}

	/** Code 2: no item has details. */
	@Override
	public Bundle sendBundleRequest(int apiVersion, String packageName, String skuType, Bundle query) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", 0);
		reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return reply;
	}

	/** Code 3, the buy intent: no item can be bought (item unavailable). */
	@Override
	public Bundle getPurchaseHistoryBundle(int apiVersion, String packageName, String sku, String type, String payload) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", 4);
		return reply;
	}

	/** Code 4, the owned items: those a test added, none otherwise. */
	@Override
	public Bundle getPurchaseBundle(int apiVersion, String packageName, String skuType, String continuationToken) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", 0);
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
		return reply;
	}
}
