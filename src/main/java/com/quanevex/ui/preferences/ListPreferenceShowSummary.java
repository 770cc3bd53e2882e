package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.ui.preference.PreferenceChangeListener;

public class ListPreferenceShowSummary extends ListPreference {

    /**
     * Captured from super.getSummary() once, while the object is constructed.
     */
    public CharSequence baseSummary = super.getSummary();

    public ListPreferenceShowSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(new PreferenceChangeListener(this));
    }

    /**
     * Gives baseSummary and getEntry() joined by a space. When getEntry() is null it gives baseSummary alone;
     * when baseSummary is empty it gives getEntry().
     */
    @Override
    public CharSequence getSummary() {
        if (baseSummary != null && baseSummary.length() != 0) {
            CharSequence currentText = getEntry();
            if (currentText != null)
                return baseSummary + " " + currentText;
            return baseSummary;
        }
        return getEntry();
    }
}
