package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.util.List;

public class RateAppPreference extends Preference implements Preference.OnPreferenceClickListener {


    public RateAppPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnPreferenceClickListener(this);

        // setEnabled(false) is called when no app can handle market links.
        if (!hasMarketApp())
            setEnabled(false);
    }

    /**
     * Probes with a placeholder market search URI and asks the package manager for activities that
     * match by default. Any match counts as a store app being present.
     */
    public final boolean hasMarketApp() {
        Context context = getContext();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=foo"));
        PackageManager packageManager = context.getPackageManager();
        List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (activities.size() > 0)
            return true;
        return false;
    }


    /**
     * Opens the app's page in the store app.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The store page is addressed by "details?id=" followed by this app's package name.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        return true;
    }
}
