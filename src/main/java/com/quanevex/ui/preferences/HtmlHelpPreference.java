package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Sets l to itself and adds no other behaviour of its own.
 */
public class HtmlHelpPreference extends Preference implements Preference.b_2 {

    public HtmlHelpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.l = this;
    }


}
