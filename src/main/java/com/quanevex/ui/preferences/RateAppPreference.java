package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.util.List;

public class RateAppPreference extends Preference implements Preference.b_2 {


    public RateAppPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.l = this;

        // k(false) is called when no app can handle market links.
        if (!hasMarketApp())
            k(false);
    }

    public final boolean hasMarketApp() {
        Context localContext = this.j;
        Intent localIntent = new Intent();
        localIntent.setAction("android.intent.action.VIEW");
        localIntent.setData(Uri.parse("market://search?q=foo"));
        PackageManager localPackageManager = localContext.getPackageManager();
        List localList = localPackageManager.queryIntentActivities(localIntent, 0x10000);
        if (localList.size() > 0)
            return true;
        return false;
    }


}
