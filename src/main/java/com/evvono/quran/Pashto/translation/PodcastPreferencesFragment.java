package com.evvono.quran.Pashto.translation;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	/**
	 * playModePreference is looked up here, and onResume dereferences it, so this must run before
	 * onResume.
	 */
	@Override
	public final void a() {
		if (a_4 == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}
		PreferenceScreen targetPreference = null;
		final PreferenceScreen newPreferenceScreen = a_4.a(d_3,
				a_4.c);
		final PreferenceManager preferenceManager = a_4;
		boolean result = false;
		if (newPreferenceScreen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = newPreferenceScreen;
			result = true;
		}
		targetPreference = newPreferenceScreen;
		if (result && targetPreference != null) {
			b = true;
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// The key must match the one getDefaultPlayMode reads, and the cast requires that entry to
		// be a ListPreference.
		playModePreference = (ListPreference) a_4.c
				.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Preference preference = a(key);
		// Only list entries react; changes to other keys are ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Update the Summary text field
		playModePreference.a((CharSequence) playModePreference
				.f().toString());

		// The listener is active only between onResume and onPause. Changes made while paused are
		// covered by the summary refresh above.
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
