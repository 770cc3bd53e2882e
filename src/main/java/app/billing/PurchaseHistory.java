package app.billing;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Singleton list of BillingProvider instances.
 * Also holds a reference to an Activity and a product ID.
 *
 */
public class PurchaseHistory extends ArrayList<BillingProvider> {

	/**
	 * Lazy creation without synchronization, so this is meant for single-threaded use such as the
	 * main thread.
	 */
	public static PurchaseHistory instance;

	public Activity activity;
	public String productId;

	/**
	 * Always returns the same shared list, which is created on first use.
	 */
	public static PurchaseHistory getInstance() {
		if (instance == null)
			instance = new PurchaseHistory();
		return instance;

	}
}
