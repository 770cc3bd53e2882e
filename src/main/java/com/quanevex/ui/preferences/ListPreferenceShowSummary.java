package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.ui.preference.PreferenceChangeListener;

public class ListPreferenceShowSummary extends ListPreference {

    /**
     * Captured from super.e() once, while the object is constructed.
     */
    public CharSequence baseSummary = super.e();

    public ListPreferenceShowSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.k = new PreferenceChangeListener(this);
    }

    /**
     * Gives baseSummary and n() joined by a space. When n() is null it gives baseSummary alone;
     * when baseSummary is empty it gives n().
     */
    @Override
    public CharSequence e() {
        if (baseSummary != null && baseSummary.length() != 0) {
            CharSequence currentText = n();
            if (currentText != null)
                return baseSummary + " " + currentText;
            return baseSummary;
        }
        return n();
    }
}
