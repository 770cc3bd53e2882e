package com.quanevex.ui.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

/**
 * Base for switches whose changes are vetted by handleToggle.
 */
@TargetApi(14)
public class SwitchPreference extends SwitchPreferenceCompat implements Preference.OnPreferenceChangeListener {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The state is set again in onAttached, once the stored value is restored and the
        // subclass's own fields are initialised.
        initState();
    }

    /**
     * Runs each time the switch is attached to a screen that is shown.
     */
    @Override
    public void onAttached() {
        super.onAttached();
        initState();
    }

    public void initState() {
        setOnPreferenceChangeListener(this);
    }

    /**
     * The new value arrives as a Boolean. The change is accepted only if handleToggle returns
     * true, and the base handleToggle accepts everything.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return handleToggle((Boolean) newValue);
    }

    public boolean handleToggle(boolean newValue) {
        return true;
    }
}
