package com.mivorio.dev137436.app217046;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
		extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (this.a_4 == null) {
			// Needs state that super.onCreate sets up; called earlier it throws.
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		// inflate the preference screen and install it if it differs from the current one
		PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c_3);
		PreferenceManager preferenceManager = this.a_4;
		boolean changed;
		if (screen != preferenceManager.c_3) {
			if (preferenceManager.c_3 != null) {
				preferenceManager.c_3.l();
			}
			preferenceManager.c_3 = screen;
			changed = true;
		} else {
			changed = false;
		}

		if (changed && screen != null) {
			b = true;
			// ask the handler to bind the preferences once initialisation is done
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// The screen must define DEFAULT_PLAY_MODE as a ListPreference; onResume uses this field
		// with no null check.
		playModePreference = (ListPreference) this.a_4.c_3.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onResume() {
		super.onResume();

		// show the current play mode
		playModePreference.a((CharSequence) playModePreference.f().toString());

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			// Listening only between onResume and onPause; the refresh above covers changes made
			// while paused.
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
		// Keys not on this screen give null and are skipped, like non-list preferences.
		if (preference instanceof ListPreference) {
			ListPreference pref = (ListPreference) preference;
			preference.a(pref.f());
		}
	}
}
