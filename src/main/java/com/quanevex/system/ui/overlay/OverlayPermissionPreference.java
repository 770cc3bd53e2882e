package com.quanevex.system.ui.overlay;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import app.core.service.base.overlay.OverlayPermissionChecker;
import com.quanevex.ui.preferences.InvisiblePreference;

/**
 * Hidden while overlay permission is not granted. The InvisiblePreference constructor already
 * calls this shouldHide before this constructor body runs.
 */
public class OverlayPermissionPreference extends InvisiblePreference implements Preference.b_2 {


    public OverlayPermissionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.l = this;
        k(!OverlayPermissionChecker.isGranted(j));
    }

    @Override
    public boolean shouldHide() {
        return !OverlayPermissionChecker.isGranted(j);
    }

}
