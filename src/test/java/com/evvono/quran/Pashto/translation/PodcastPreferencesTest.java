/*
 * Opens the podcast preferences screen under Robolectric and checks the default play mode
 * preference from end to end. It checks the summary shown, that a change updates both the summary
 * and what PodcastPreferences.getDefaultPlayMode reads back, that a change made while paused only
 * shows after resume, and that a stored string naming no PlayerType makes the reader throw.
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity and
     * finds the preference by key in the fragment held in R.id.podcast_pref_content.
     */
    private final ActivityController<PodcastPreferences> controller =
            Robolectric.buildActivity(PodcastPreferences.class).setup();
    private final PodcastPreferences activity = controller.get();
    private final ListPreference playMode = (ListPreference) ((PodcastPreferencesFragment) activity
            .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content))
            .findPreference("DEFAULT_PLAY_MODE");

    @Test
    public void playModeIsShownChangedAndReadBack() {
        assertEquals("Preferences", activity.getSupportActionBar().getTitle());
        assertEquals("Stream", playMode.getSummary());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download, then play", playMode.getSummary());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void summaryCatchesUpOnResumeWithChangesMadeWhilePaused() {
        controller.pause();
        playMode.setValue(PlayerType.DOWNLOAD.name());
        // While the screen is paused the summary keeps the old value, so it is refreshed on resume
        // and not on every write.
        assertEquals("Stream", playMode.getSummary());
        controller.resume();
        assertEquals("Download, then play", playMode.getSummary());
    }

    @Test(expected = IllegalArgumentException.class)
    public void storedValueThatIsNoPlayerTypeThrows() {
        // commit() writes synchronously, so the bad value is stored before getDefaultPlayMode
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("DEFAULT_PLAY_MODE", "RADIO").commit();
        PodcastPreferences.getDefaultPlayMode(activity);
    }
}
