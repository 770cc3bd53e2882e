/*
 * A switch that can be on only while this app's NotificationAccessibilityService is enabled in the
 * system accessibility settings. A turn-on attempt without it opens those settings and is refused.
 * SwitchPreference calls initState on construction and on attach, so the switch is forced off
 * again whenever the service is found disabled.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;

import app.notification.listener.NotificationAccessibilityService;

public class AccessibilitySwitchPreference extends SwitchPreference {

    public AccessibilitySwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Runs from the SwitchPreference constructor and again when the switch is attached to a shown
     * screen. Forces the switch off when the service isn't enabled.
     */
    @Override
    public void initState() {
        setOnPreferenceChangeListener(this);
        if (!isServiceEnabled())
            setChecked(false);
    }


    /**
     * When turning on without the service enabled, this opens accessibility settings and refuses
     * the change. Turning off is always accepted.
     */
    @Override
    public boolean handleToggle(boolean isChecked) {
        boolean allow = true;
        if (isChecked == true) {
            if (isServiceEnabled() == false) {
                allow = false;
                Log.d("AccessibilitySwitchPref", "Opening accessibility settings");
                getContext().startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        }
        return allow;
    }

    /**
     * Returns true only when the global accessibility setting is 1 and the enabled-service list
     * contains this exact component, compared without regard to case. If the setting is missing,
     * that is logged and treated as off.
     */
    public final boolean isServiceEnabled() {
        boolean ret = false;

        final String LOG_TAG = "AccessibilityHelper";
        int accessibilityEnabled = 0;
        // The component in the form the system list uses: the package name, a slash, then the full
        // class name.
        String service = getContext().getPackageName() + "/" + NotificationAccessibilityService.class.getName();

        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    getContext().getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(LOG_TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(LOG_TAG, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    getContext().getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // Entries in the list are separated by colons. A null list means no service is
                // enabled and leads to false.
                for (String accessibilityService : settingValue.split(":")) {

                    Log.v(LOG_TAG, "--- > accessibilityService :: " + accessibilityService);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Log.v(LOG_TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v(LOG_TAG, "***ACCESSIBILIY IS DISABLED***");
        }

        return ret;
    }


}
