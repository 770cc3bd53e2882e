package app.billing.ui;

import androidx.preference.Preference;

import com.quanevex.billing.ui.PaymentPreference;

/**
 * Holds the preference it was built for; the reference is final and fixed at construction.
 */
public class PaymentPreferenceListener implements Preference.b_2 {
    public final PaymentPreference preference;

    public PaymentPreferenceListener(PaymentPreference preference) {
        this.preference = preference;
    }
}
