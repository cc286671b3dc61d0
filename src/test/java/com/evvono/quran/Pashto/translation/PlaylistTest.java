/*
 * Checks the Playlist model and the AudioItem it holds, without a device. The first test moves the
 * current index past both ends of a three-track list under each repeat and order mode. The second
 * sends an AudioItem through a Parcel and checks every field comes back. The third checks which
 * resource array pairs count as expandable. Each test builds its own playlist through
 * PlaylistExpander, so no state carries from one test to the next.
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The playlist model's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaylistTest {

    /**
     * Builds a fresh list of a.wav, b.wav and c.wav titled A, B and C, with an empty third array
     * and one type entry. The modes are set on the expander before build(), so the built playlist
     * starts in them, at index 0.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode order) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title")
                .expand(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"}, new String[0], new String[] {"AUDIO"});
        expander.repeatMode = repeat;
        expander.playbackMode = order;
        return expander.build();
    }

    @Test
    public void repeatAndOrderModesAtTheEndsOfTheList() {
        // With repeat off, both ends are hard stops. previous() at 0 and next() at 2 return false
        // and leave the index where it was, while previous() from 2 moves to index 1, which is
        // b.wav.
        Playlist off = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals("b.wav", off.getCurrentItem().uri);

        // Repeating all tracks wraps both ways: previous() from 0 lands on 2, and next() from 2
        // goes back to 0.
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());

        // Repeating one track keeps an automatic advance on index 2 and returns true. A manual
        // advance at the last index returns false, as it does with repeat off.
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(2);
        assertTrue(one.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.AdvanceReason.MANUAL));

        // Shuffle with repeat off must still advance from the last index. Twenty rounds check that
        // each step returns true and lands on a different valid index.
        Playlist shuffle = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        shuffle.setCurrentIndex(2);
        for (int i = 0; i < 20; i++) {
            int before = shuffle.getCurrentIndex();
            assertTrue(shuffle.next(Playlist.AdvanceReason.AUTOMATIC));
            assertNotEquals(before, shuffle.getCurrentIndex());
            assertTrue(shuffle.isValidIndex(shuffle.getCurrentIndex()));
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/e.mp3", "T", "D", AudioItem.TrackType.STREAM);
        item.artist = "Ar";
        item.album = "Al";
        item.year = "2020";
        item.date = "Tue, 02 Jan 2024 10:00:00 GMT";
        item.duration = 61;
        // Writing leaves the Parcel's position at the end, so setDataPosition(0) rewinds it before
        // the read.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(AudioItem.areEqual(item, copy));
        assertEquals("D", copy.description);
        assertEquals("Ar", copy.artist);
        assertEquals("Al", copy.album);
        assertEquals("2020", copy.year);
        assertEquals(item.date, copy.date);
        assertEquals(61, copy.duration);
        // The STREAM type counts as a live stream, and an item of that type reports itself as not
        // downloadable.
        assertTrue(copy.trackType.isLiveStream());
        assertFalse(copy.isDownloadable());
    }

    @Test
    public void onlyAFeedEntryMakesTheArraysExpandable() {
        Application app = RuntimeEnvironment.getApplication();
        // Of the three array pairs, only Podcast29315's is expected to be expandable; that
        // podcast's arrays name a feed.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast29315_track_types, R.array.Podcast29315_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Podcast29314_track_types, R.array.Podcast29314_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio200004_track_types, R.array.Radio200004_track_files));
    }
}
