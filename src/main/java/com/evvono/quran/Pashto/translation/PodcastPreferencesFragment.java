/*
 * Builds the podcast preference list from an XML resource and keeps each list preference's summary
 * showing its chosen entry, listening to the default shared preferences only between onResume and
 * onPause.
 */
package com.evvono.quran.Pashto.translation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		// This is the key that PodcastPreferences.getDefaultPlayMode reads, so this list edits the
		// stored default play mode.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The changed key is looked up on this screen; only a ListPreference gets its summary set
		// to the label of the newly chosen entry, and other keys are ignored.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Update the Summary text field
		playModePreference.setSummary(playModePreference
				.getEntry().toString());

		// Registered here and unregistered in onPause, so changes made while paused don't reach
		// the listener; the summary set just above covers them on return.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (settings != null) {
			settings.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (settings != null) {
			settings.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

}
