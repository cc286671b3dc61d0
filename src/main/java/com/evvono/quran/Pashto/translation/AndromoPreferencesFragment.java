/*
 * Preference fragment whose final onCreatePreferences adds nothing, so its screen stays empty.
 */
package com.evvono.quran.Pashto.translation;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment  extends PreferenceFragmentCompat {
    @Override public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
