/*
 * Turns a click on a payment preference into a start of BillingSelectActivity, passing the
 * preference's purchase id in the "itemId" extra.
 */
package app.billing.ui;

import android.content.Intent;

import androidx.preference.Preference;

import com.quanevex.billing.ui.BillingSelectActivity;
import com.quanevex.billing.ui.PaymentPreference;

public class PaymentPreferenceListener implements Preference.OnPreferenceClickListener {
    public final PaymentPreference preference;

    public PaymentPreferenceListener(PaymentPreference preference) {
        this.preference = preference;
    }

    /**
     * Starts the purchase of the preference's item, with the store the user picks.
     */
    @Override
    public boolean onPreferenceClick(Preference p) {
        Intent intent = new Intent(p.getContext(), BillingSelectActivity.class);
        intent.putExtra("itemId", preference.purchaseId);
        p.getContext().startActivity(intent);
        // Returning true reports the click as handled, so the preference does no default click
        // handling.
        return true;
    }
}
