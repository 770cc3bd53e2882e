/*
 * An abstract base for settings entries that handle their own clicks. The constructor registers
 * the instance as its click listener, and subclasses supply onPreferenceClick.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Registers itself as its own click listener.
 */
public abstract class OpenSettingsPreference extends Preference implements Preference.OnPreferenceClickListener {

    public OpenSettingsPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

}
