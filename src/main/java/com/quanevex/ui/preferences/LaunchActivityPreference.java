package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class LaunchActivityPreference extends Preference implements Preference.b_2 {

    public String activityName;

    public LaunchActivityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads "activity" with no namespace. Without it, k(false) is called and l stays unset.
        activityName = attrs.getAttributeValue(null, "activity");
        if (activityName == null) k(false);
        else this.l = this;
    }


}
