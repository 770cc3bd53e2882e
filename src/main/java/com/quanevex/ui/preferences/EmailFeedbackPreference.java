package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.quanevex.brilera.R;

/**
 * Registers itself as its own click listener.
 */
public class EmailFeedbackPreference extends Preference implements Preference.OnPreferenceClickListener {

    public EmailFeedbackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }


    /**
     * Opens a mail to the feedback address, with the app's name as the subject.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getContext().getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: " + getContext().getString(R.string.app_name));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        return true;
    }
}
