/*
 * A switch tied to whether this app's NotificationListener appears in the system's enabled
 * notification listeners. initState disables the switch on Android versions before Jelly Bean MR2,
 * and otherwise forces it off with an explanatory summary when the listener is missing. Turning it
 * on without the listener opens the notification-listener settings and refuses the change.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;

import app.notification.listener.NotificationListener;

public class NotificationListenerSwitchPreference extends SwitchPreference {
    public String disabledSummary = null;

    public NotificationListenerSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is assigned after the SwitchPreference constructor has already run initState, while
        // the field was still null. So the summary is first shown by the initState call from
        // onAttached.
        disabledSummary = "Enable the notification listener from the security settings first.";
    }

    @Override
    public void initState() {
        setOnPreferenceChangeListener(this);
        // Notification listener services and their settings screen need API 18 (Jelly Bean MR2).
        final boolean supported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (!supported) {
            setChecked(false);
            setEnabled(false);
            setSummary("Not supported");
        } else if (!isListenerEnabled()) {
            setChecked(false);
            if (disabledSummary != null) setSummary(disabledSummary);

        }
    }

    @Override
    public boolean handleToggle(boolean isChecked) {
        boolean allow = true;
        if (isChecked) {
            if (!isListenerEnabled()) {
                allow = false;
                Log.d("AccessibilitySwitchPreference", "Opening accessibility settings");

                // If no activity handles the settings action, startActivity throws. The error is
                // only logged, and the toggle is still refused.
                try {
                    getContext().startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                } catch (Exception e) {
                    Log.e("NotificationListenerServiceHelper", "Cannot launch settings. " + e.getMessage());
                }

            }
        }
        return allow;
    }

    /**
     * Splits the colon-separated "enabled_notification_listeners" value and compares each entry,
     * without regard to case, with package/NotificationListener class. A null setting counts as
     * not enabled.
     */
    public final boolean isListenerEnabled() {


        final String LOG_TAG = "NotificationListenerServiceHelper";
        final String notificationService = getContext().getPackageName() + "/" + NotificationListener.class.getName();

        String notificationServices = Settings.Secure.getString(
                getContext().getApplicationContext().getContentResolver(),
                "enabled_notification_listeners");

        Log.v(LOG_TAG, "--- > notificationServices: " + notificationServices);


        if (notificationServices != null) {
            String[] split = notificationServices.split(":");
            for (String service : split) {
                if (service.equalsIgnoreCase(notificationService)) {
                    Log.v(LOG_TAG, "Notification is enabled.");
                    return true;
                }
            }
        }
        Log.v(LOG_TAG, "Notification listener " + notificationService + " is not enabled.");

        return false;
    }


}
