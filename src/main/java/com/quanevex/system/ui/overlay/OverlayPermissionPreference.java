/*
 * A settings entry that opens the system screen for letting this app draw over other apps. It is
 * shown and enabled only while that permission is missing.
 */
package com.quanevex.system.ui.overlay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;

import androidx.preference.Preference;

import app.core.service.base.overlay.OverlayPermissionChecker;
import com.quanevex.ui.preferences.InvisiblePreference;

public class OverlayPermissionPreference extends InvisiblePreference implements Preference.OnPreferenceClickListener {


    public OverlayPermissionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnPreferenceClickListener(this);
        // shouldHide has already run inside the InvisiblePreference constructor. Both checks read
        // the permission at construction time and are not refreshed later.
        setEnabled(!OverlayPermissionChecker.isGranted(getContext()));
    }

    @Override
    public boolean shouldHide() {
        return !OverlayPermissionChecker.isGranted(getContext());
    }

    /**
     * Opens the system's overlay permission screen for this app.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        return true;
    }
}
