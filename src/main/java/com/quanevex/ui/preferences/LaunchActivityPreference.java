package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class LaunchActivityPreference extends Preference implements Preference.OnPreferenceClickListener {

    public String activityName;

    public LaunchActivityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads "activity" with no namespace. Without it, setEnabled(false) is called and no click listener is set.
        activityName = attrs.getAttributeValue(null, "activity");
        if (activityName == null) setEnabled(false);
        else setOnPreferenceClickListener(this);
    }


    /**
     * Starts the activity named by the "activity" attribute.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setClassName(getContext(), activityName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        return true;
    }
}
