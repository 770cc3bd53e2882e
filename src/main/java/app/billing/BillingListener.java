/*
 * Callbacks a BillingProvider makes to report a subscription check, a purchase outcome and a
 * restore result; each one passes the provider that raised it and a ResultCode.
 */
package app.billing;

import java.util.List;

public abstract interface BillingListener
{
	public abstract void onSubscriptionChecked(BillingProvider owner,
			BillingProvider.ResultCode code, boolean isSubscribed);

	public abstract void onPurchaseFinished(BillingProvider owner,
			BillingProvider.Purchase info, BillingProvider.ResultCode code);

	public abstract void onRestoreFinished(BillingProvider owner,
			BillingProvider.ResultCode result, List<BillingProvider.Purchase> itemIds);
}
