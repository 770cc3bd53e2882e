/*
 * A preference whose constructor reads purchase attributes from XML, fills the shared provider
 * list on first use, and is visible only while that list holds at least one provider. Provider
 * classes are named in a comma-separated string resource and built by reflection through their
 * static createBilling(Context, BillingListener) method. The global initialized flag and the
 * empty-list check keep this creation from running again once the flag is set.
 */
package com.quanevex.billing.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import app.billing.BillingListener;
import app.billing.BillingProvider;
import app.billing.PurchaseHistory;
import app.billing.ui.PaymentPreferenceListener;

import app.state.BillingFactoryState;

import com.quanevex.brilera.R;
import com.quanevex.ui.preferences.InvisiblePreference;

import java.util.ArrayList;

public class PaymentPreference extends InvisiblePreference {
	
	public String purchaseId;
	public String notAvailableSummary;
	public PurchaseHistory billingProviders; 
		
	public PaymentPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs!=null) {
			purchaseId = attrs.getAttributeValue(null, "purchaseId");
			attrs.getAttributeValue(null, "purchasedSummary");
			notAvailableSummary = attrs.getAttributeValue(null, "notAvailableSummary");
			// A missing notAvailableSummary attribute falls back to the string resource; when
			// attrs itself is null the field stays null.
			if (notAvailableSummary==null) {
				notAvailableSummary = context.getString(R.string.paymentpreference_not_available);
			}
		}
		
		// Create the billing providers
		setOnPreferenceClickListener(new PaymentPreferenceListener(this));
		PurchaseHistory billing = PurchaseHistory.getInstance();
		if (!BillingFactoryState.initialized && billing.isEmpty()) {
			BillingFactoryState.initialized = true;
			String[] providerClasses = context.getString(R.string.purchase_providers).split(",");
			ArrayList<BillingProvider> providers = new ArrayList<>();
			for (String className : providerClasses) {
				Log.v("BillingFactory", "Creating billing provider: " + className);
				BillingProvider provider;
				try {
					// The listener argument is passed as null, so each provider is created without
					// a listener of its own.
					provider = (BillingProvider) Class.forName(className)
						.getMethod("createBilling", Context.class, BillingListener.class)
						.invoke(null, context, null);
					// A provider that loads but reports itself unavailable is disposed and dropped
					// rather than listed.
					if (provider!=null && !provider.isAvailable()) {
						provider.dispose();
						provider = null;
					}
				} catch (ClassNotFoundException e) {
					// A class that cannot be found is logged at info level and skipped, and the
					// remaining names are still tried.
					Log.i("BillingFactory", "Billing provider not found: " + className);
					provider = null;
				} catch (Exception e) {
					Log.w("BillingFactory", "Failed to create billing provider: " + className + " " + e);
					e.printStackTrace();
					provider = null;
				}
				if (provider!=null) {
					providers.add(provider);
				}
			}
			billing.addAll(providers);
		}
		billingProviders = billing;
		setVisible(!shouldHide());
	}
	
	@Override
	public boolean shouldHide() {
		// Hidden when the list is null or empty. For example, an empty list gives isEmpty true,
		// the inner test false, and so the method returns true.
		return !(billingProviders!=null? !billingProviders.isEmpty() : false);
	}
}
