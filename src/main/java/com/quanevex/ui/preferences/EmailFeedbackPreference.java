package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Sets l to itself and adds no other behaviour of its own.
 */
public class EmailFeedbackPreference extends Preference implements Preference.b_2 {

    public EmailFeedbackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.l = this;
    }


}
