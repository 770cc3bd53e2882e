/*
 * A plain switch that keeps the base SwitchPreference behaviour, so every toggle is accepted.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

public class AutoOnSwitchPreference extends SwitchPreference {

    public AutoOnSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
