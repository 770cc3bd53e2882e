package com.quanevex.ui.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Registers itself as its own click listener.
 */
public class CloseAppPreference extends Preference implements Preference.OnPreferenceClickListener {

    public CloseAppPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }


    /**
     * Closes the app: finishes the activity that shows this preference and the ones below it.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        ((Activity) context).finishAffinity();
        return true;
    }
}
