/*
 * Shows a dialog-styled list of the shared billing providers. A tapped row either returns its
 * position to the caller or starts a purchase of the item id passed in the launching intent.
 * onCreate reads the item id, checks the shared provider list and builds a list adapter over that
 * same list, so a row position is also an index into it. onActivityResult passes each result to
 * every provider. For request code 7100 it first completes a purchase whose activity and product
 * id were stored on the shared list.
 */
package com.quanevex.billing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.billing.BillingListener;
import app.billing.BillingProvider;
import app.billing.PurchaseHistory;
import app.billing.ui.ProviderListAdapter;

import com.quanevex.brilera.R;

import java.util.ArrayList;
import java.util.List;

public class BillingSelectActivity extends Activity implements BillingListener {
	
	/**
	 * Null when the intent carries no "itemId" extra; that null makes a row tap report the
	 * position instead of purchasing.
	 */
	public String itemId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("BillingSelectActivity", "onCreate");
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null) {
			itemId = bundle.getString("itemId");
		}
		// The window feature request and the theme come before setContentView, since a window
		// feature cannot be requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Holo_Light_Dialog);
		super.onCreate(savedInstanceState);
		ArrayList<BillingProvider> billingProviders = 
			PurchaseHistory.getInstance();
		if (billingProviders == null) {
			Log.e("BillingSelectActivity", "BillingController is not set");
			showToast("Billing controller not set.");
			setResult(-2, null);
			finish();
			return;
		}
		// The list is only shown when at least one provider reports ready; the loop stops at the
		// first ready one.
		boolean supportedProviders = false;
		for (BillingProvider provider : billingProviders) {
			if (provider.isReady()) {
				supportedProviders = true;
				break;
			}
		}
		if (!supportedProviders) {
			Log.w("BillingSelectActivity", "BillingController has no supported providers.");
			showToast(getString(R.string.text_error_no_providers));
			setResult(Activity.RESULT_OK, null);
			finish();
			return;
		}
		setContentView(R.layout.activity_purchase);
		Log.d("BillingSelectActivity", "BillingList " + billingProviders.size() + " providers.");
		ProviderListAdapter adapter = new ProviderListAdapter(
			this, billingProviders
		);
		ListView list = (ListView)findViewById(R.id.providerList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
				AdapterView<?> parent, View view, int position, long id
			) {
				Log.v("BillingSelectActivity", "Selected provider: " + position);
				if (itemId==null) {
					// With no item to buy, the tapped row position itself becomes the result code;
					// for example, tapping the third row finishes with result 2.
					BillingSelectActivity.this.setResult(position, null);
					BillingSelectActivity.this.finish();
				}
				else {
					// The adapter wraps the same shared list, so the row position indexes directly
					// into it.
					BillingProvider provider = 
						PurchaseHistory.getInstance().get(position);
					// A failed purchase leaves the activity open and only shows an error toast, so
					// another provider can still be picked.
					try {
						provider.purchase(BillingSelectActivity.this, itemId);
					} catch (Exception e) {
						Log.e("BillingSelectActivity", ""+e);
						BillingSelectActivity.this.showToast(
							BillingSelectActivity.this.getString(R.string.text_error_failed));
					}
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		Log.d("BillingSelectActivity", "onPause");
		super.onPause();
	}
	
	@Override
	public void onResume() {
		Log.d("BillingSelectActivity", "onResume");
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PurchaseHistory billing = PurchaseHistory.instance;
		if (billing!=null) {
			// A non-negative result code is taken as a provider index. The stored activity and
			// product id are used and then cleared, so the pending purchase runs only once.
			if (requestCode==7100 && resultCode>=0) {
				billing.get(resultCode).purchase(billing.activity, billing.productId);
				billing.activity = null;
				billing.productId = null;
			}
			// Every provider receives every result, including a 7100 result already handled just
			// above.
			for (BillingProvider provider : billing) {
				provider.handleActivityResult(requestCode, resultCode, data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPurchaseFinished(BillingProvider provider,
			BillingProvider.Purchase purchase, BillingProvider.ResultCode resultCode) {
		refresh();
	}

	@Override
	public void onRestoreFinished(BillingProvider provider,
			BillingProvider.ResultCode resultCode, List<BillingProvider.Purchase> purchases) {
		refresh();
	}

	@Override
	public void onSubscriptionChecked(BillingProvider provider,
			BillingProvider.ResultCode resultCode, boolean subActive) {
	}

	public final void refresh() {

	}
	
	public final void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
};
