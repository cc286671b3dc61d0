/*
 * Runs MetadataTask and the remote track info task against Robolectric's media retriever, whose
 * tags are registered per data source rather than read from files. Each run starts a task, then
 * either waits on get() or cancels it, and finally idles the main looper so the callback can store
 * the TrackInfo in delivered. A missing or unreadable source must still deliver an info with empty
 * fields, and a cancelled task must deliver nothing.
 */
package com.evvono.quran.Pashto.translation;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /**
     * A single slot written by the task callback; the one-element array lets the lambda assign to
     * it.
     */
    private final TrackInfo[] delivered = new TrackInfo[1];

    /** The bundled track.wav; Robolectric's retriever reads no file, so its tags are registered. */
    private AssetFileDescriptor track(String... tags) throws Exception {
        File file = new File(getClass().getResource("/track.wav").toURI());
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The retriever shadow looks tags up by this DataSource, built from the same file
        // descriptor, offset 0 and full length as the AssetFileDescriptor, so the registered tags
        // match what the task reads.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        // Tags come as key/value pairs, each key being a METADATA_KEY constant written as a
        // decimal string; an odd count would run past the end of the array.
        for (int i = 0; i < tags.length; i += 2) {
            ShadowMediaMetadataRetriever.addMetadata(source, Integer.parseInt(tags[i]), tags[i + 1]);
        }
        return afd;
    }

    private TrackInfo run(AssetFileDescriptor afd, boolean cancel) throws Exception {
        MetadataTask task = new MetadataTask(info -> delivered[0] = info);
        task.execute(afd);
        if (cancel) {
            // cancel(false) does not interrupt the background work, but the task then reports
            // cancellation instead of a result. get() is skipped because it throws on a cancelled
            // task.
            task.cancel(false);
        }
        TrackInfo result = cancel ? null : task.get();
        // The result callback is posted to the main looper and runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void deliversTheTagsOfABundledFile() throws Exception {
        run(track("" + METADATA_KEY_TITLE, "Al-Fatiha", "" + METADATA_KEY_ARTIST, "Reciter",
                "" + METADATA_KEY_ALBUM, "Juz 1", "" + METADATA_KEY_YEAR, "2017"), false);
        assertEquals("Al-Fatiha", delivered[0].title);
        assertEquals("Reciter", delivered[0].artist);
        assertEquals("Juz 1", delivered[0].album);
        assertEquals("2017", delivered[0].year);
    }

    @Test
    public void artistFallsBackToAlbumArtist() throws Exception {
        run(track("" + METADATA_KEY_ALBUMARTIST, "Album Reciter"), false);
        assertEquals("Album Reciter", delivered[0].artist);
    }

    @Test
    public void noOrUnreadableFileGivesTheEmptyInfo() throws Exception {
        // A null descriptor still yields a TrackInfo, with an empty title.
        run(null, false);
        assertEquals("", delivered[0].title);

        AssetFileDescriptor afd = track();
        // Registering an exception for this descriptor's data source makes the retriever fail on
        // it, which the task must turn into empty fields.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(afd.getFileDescriptor(), 0, afd.getLength()),
                new IllegalArgumentException("unreadable"));
        // Cleared so the next check sees the info from this run rather than the one left by the
        // null run.
        delivered[0] = null;
        run(afd, false);
        assertEquals("", delivered[0].artist);
    }

    @Test
    public void remoteTaskDeliversTheTagsOfARemoteFile() throws Exception {
        String url = "http://127.0.0.1:8089/episode.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Episode 1");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUMARTIST, "Reciter");
        // The remote task takes a URL string, which the shadow keys by the same string; with no
        // ARTIST tag, the artist comes from ALBUMARTIST here too.
        new Podcast29314_RemoteTrackInfoTask(info -> delivered[0] = info).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Episode 1", delivered[0].title);
        assertEquals("Reciter", delivered[0].artist);
    }

    @Test
    public void cancelledTaskDoesNotCallBack() throws Exception {
        run(track("" + METADATA_KEY_TITLE, "Al-Fatiha"), true);
        // Nothing was delivered: the slot is still the null it starts as in this fresh test
        // instance.
        assertNull(delivered[0]);
    }
}
