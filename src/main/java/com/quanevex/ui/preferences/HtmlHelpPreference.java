/*
 * A settings entry that, when tapped, shows a dialog titled with the entry's own title. The dialog
 * body is the two help strings joined and then rendered as HTML.
 */
package com.quanevex.ui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.quanevex.brilera.R;

/**
 * Registers itself as its own click listener.
 */
public class HtmlHelpPreference extends Preference implements Preference.OnPreferenceClickListener {

    public HtmlHelpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }


    /**
     * Shows the help text as HTML in a dialog.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = getContext();
        // help and help2 are joined before parsing, so markup may span the two strings. The OK
        // button has no listener and only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(getTitle())
                .setMessage(Html.fromHtml(context.getString(R.string.help) + context.getString(R.string.help2)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
