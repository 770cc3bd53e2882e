package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Sets its visibility from shouldHide() during construction. A subclass override runs before the subclass's own
 * constructor body.
 */
public class InvisiblePreference extends Preference {

    public InvisiblePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean hide = shouldHide();
        setVisible(!hide);
    }

    /**
     * By default the preference is always hidden.
     */
    public boolean shouldHide() {
        return true;
    }
}
