package app.ui.preference;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

/**
 * Accepts every new value of its list preference, whose summary then shows the new entry.
 */
public class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
	public final ListPreference preference;

	public PreferenceChangeListener(ListPreference preference) {
		this.preference = preference;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}
}
