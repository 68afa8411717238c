/*
 * An activity that hosts PodcastPreferencesFragment below a toolbar whose up arrow finishes the
 * screen. The static getDefaultPlayMode reads the play mode stored under the same key that the
 * fragment's list preference writes. onStop reports the stop to ActivityTracker.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Overall podcast preferences.
 */
public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;
	
	public static PlayMode getDefaultPlayMode(Context context) {
		// STREAM is returned when there are no preferences or no stored value.
		PlayMode playMode = PlayMode.STREAM;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			String playModeName = sharedPreferences.getString(
					"DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			// The stored value must be a PlayMode constant name, since valueOf maps it back.
			playMode = PlayMode.valueOf(playModeName);
		}
		
		return playMode;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		Fragment preferencesFragment = new PodcastPreferencesFragment();
		
		// replace installs a new fragment on every onCreate, including after a configuration
		// change.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, preferencesFragment).commit();

		toolbar = findViewById(R.id.toolbar);
		// The toolbar becomes the action bar only if the layout has one. Otherwise, any action bar
		// from the theme is configured below.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Removing any custom view lets the standard title and up arrow show.
			actionBar.setCustomView(null);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow closes this screen and then still passes through to the superclass.
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {
		super.onStop();

		ActivityTracker.onActivityStopped(this);
	}
}
