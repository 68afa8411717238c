/*
 * A preference screen whose entries are inflated from an XML resource, and whose list preferences
 * show their selected entry as the summary. It listens to the default shared preferences only
 * between onResume and onPause, and updates the summary of whichever list preference changed. The
 * play-mode summary is set again on each resume.
 */
package com.mivorio.dev137436.app217046;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
		extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// inflate the preference screen and install it if it differs from the current one
		addPreferencesFromResource(R.xml.podcast_preferences);

		// The key matches the one PodcastPreferences.getDefaultPlayMode reads.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onResume() {
		super.onResume();

		// show the current play mode
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			// Registered here and unregistered in onPause, so changes made while paused are picked
			// up by the summary set on the next resume.
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = findPreference(key);
		// Preferences of other types, and keys not on this screen, are ignored.
		if (preference instanceof ListPreference) {
			ListPreference pref = (ListPreference) preference;
			preference.setSummary(pref.getEntry());
		}
	}
}
