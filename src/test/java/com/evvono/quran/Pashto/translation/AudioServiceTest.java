/*
 * Drives AudioService and its SoundboardService subclass through start intents, and checks the
 * results through service getters, recorded broadcasts and the foreground notification. Each test
 * loads a three-track playlist A, B, C and sends actions with send(), which idles the main looper.
 * Playback time advances with wait(), since Robolectric's MediaPlayer moves its position and fires
 * completion and scheduled errors from the main looper clock.
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService and SoundboardService driven by their start intents, on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioServiceTest {
    private static final String P = "com.evvono.quran.Pashto.translation.";
    /**
     * Each is registered with a 10000 ms duration, so waiting 10500 ms always runs past the end of
     * a track.
     */
    private static final String[] URIS = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerMedia() {
        for (String uri : URIS) {
            // The player only opens sources that have a MediaInfo; the 0 means no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(source(uri), new MediaInfo(10000, 0));
        }
    }

    private DataSource source(String uri) {
        // Built the way a Context and Uri source is keyed, so it matches what the service hands
        // the player.
        return DataSource.toDataSource(app, Uri.parse(uri));
    }

    private <T extends AudioService> T start(Class<T> type, Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title")
                .expand(URIS, new String[] {"A", "B", "C"}, new String[0], new String[] {"AUDIO"});
        // Set before build, so the playlist carries the repeat mode under test.
        expander.repeatMode = mode;
        T service = Robolectric.setupService(type);
        // Idling afterwards runs anything the playlist hand-over posted before the first action.
        service.setPlaylist(expander.build());
        shadowMainLooper().idle();
        return service;
    }

    private static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        // A negative index sends the action without TRACK_INDEX.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        send(service, intent);
    }

    private static void send(AudioService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowMainLooper().idle();
    }

    private static void wait(int ms) {
        // Moving the looper clock is what advances the playback position and triggers completion.
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the latest broadcast with that action, or null.
     */
    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void playPlaysTheItemAndBroadcastsPlaying() {
        AudioService service = start(AudioService.class, Playlist.RepeatMode.OFF);
        send(service, P + "audio.action.PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentIndex);
        Intent state = last(P + "broadcast.STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(P + "extra.STATE"));
        assertEquals(URIS[1], ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertEquals(1, last(P + "broadcast.TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        wait(2000);
        // Position follows the looper clock: 2000 ms of waiting while playing reads 2000.
        assertEquals(2000, service.getPosition());
        assertEquals(URIS[1], last(P + "broadcast.POSITION_CHANGED").getStringExtra(P + "extra.FILE"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text is the title followed by a state suffix.
        assertEquals("B (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pauseThenPlayResumesAtTheSamePositionAndStopEndsPlayback() {
        AudioService service = start(AudioService.class, Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 0);
        wait(3000);
        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", last(P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // Time spent paused does not count: after 2000 more ms the resumed position is still 3000.
        wait(2000);
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(3000, service.getPosition());

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports position -1 and has left the foreground.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", last(P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playFromASeekPositionAndSeekWhilePlaying() {
        AudioService service = start(AudioService.class, Playlist.RepeatMode.OFF);
        // SEEK_TO sent with PLAY starts track 1 at 4000 ms; seekTo while playing also reports the
        // new spot in the SEEK_POSITION extra of POSITION_CHANGED.
        send(service, new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.SEEK_TO", 4000));
        assertEquals(4000, service.getPosition());
        service.seekTo(7000);
        shadowMainLooper().idle();
        assertEquals(7000, service.getPosition());
        assertEquals(7000, last(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void nextPreviousAndEndOfTrackAtTheEndsOfTheListInEachRepeatMode() {
        // For every repeat mode, NEXT from the last track wraps to 0 and keeps playing only in
        // ALL_TRACKS; otherwise it stays on 2 and is not playing.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            boolean all = mode == Playlist.RepeatMode.ALL_TRACKS;
            AudioService service = start(AudioService.class, mode);
            send(service, service.getPlayAction(), 2);
            send(service, service.getNextAction(), -1);
            assertEquals(mode.name(), all ? 0 : 2, service.currentIndex);
            assertEquals(mode.name(), all, service.isPlaying());

            send(service, service.getPlayAction(), 0);
            wait(2000);
            // PREVIOUS from track 0, 2000 ms in, restarts playback at position 0, on track 2 in
            // ALL_TRACKS and on track 0 in the other modes.
            send(service, service.getPreviousAction(), -1);
            assertEquals(mode.name(), all ? 2 : 0, service.currentIndex);
            assertTrue(mode.name(), service.isPlaying());
            assertEquals(mode.name(), 0, service.getPosition());

            send(service, service.getPlayAction(), 2);
            // 10500 ms runs past the 10000 ms track: ALL_TRACKS moves on to 0, every other mode
            // keeps index 2, and only OFF ends up not playing.
            wait(10500);
            boolean again = mode != Playlist.RepeatMode.OFF;
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2, service.currentIndex);
            assertEquals(mode.name(), again, service.isPlaying());
        }
    }

    @Test
    public void withAutoStartOffAFinishedTrackStopsUntilAnotherPlaylistIsHandedIn() {
        AudioService service = start(AudioService.class, Playlist.RepeatMode.OFF);
        // With auto-start off, the end of track 0 stops playback instead of advancing.
        service.setAutoStart(false);
        send(service, service.getPlayAction(), 0);
        wait(10500);
        assertTrue(service.isStopped());
        // A playlist with a different id lets the next finished track advance again, to index 1,
        // and keep playing.
        service.setPlaylist(new Playlist.PlaylistExpander("other", "title")
                .expand(URIS, new String[] {"A", "B", "C"}, new String[0], new String[] {"AUDIO"}).build());
        send(service, service.getPlayAction(), 0);
        wait(10500);
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorsBroadcastError() {
        MediaInfo failing = new MediaInfo(10000, 0);
        // An error scheduled 1000 ms into track A fires during the 2000 ms wait.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(source(URIS[0]), failing);
        // Track B instead fails when its source is set, so its error arrives on the PLAY itself.
        // Both failures stop the service with a message built from the title.
        ShadowMediaPlayer.addException(source(URIS[1]), new IOException("unreadable"));
        AudioService service = start(AudioService.class, Playlist.RepeatMode.OFF);

        send(service, service.getPlayAction(), 0);
        wait(2000);
        Intent error = last(P + "broadcast.ERROR");
        assertEquals("Unable to play A", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(URIS[0], error.getStringExtra(P + "extra.FILE"));
        assertTrue(service.isStopped());

        send(service, service.getPlayAction(), 1);
        assertEquals("Unable to play B", last(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void focusLossPausesOrDucksAndGainResumes() {
        AudioService service = start(AudioService.class, Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());

        // a gain after the user paused too leaves playback paused
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        send(service, service.getPauseAction(), -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aDownloadedCopyOrABundledAssetPlaysInsteadOfTheStream() throws IOException {
        File copy = File.createTempFile("cached", ".mp3");
        copy.deleteOnExit();
        // The copy is registered by its path so that the player can open it.
        ShadowMediaPlayer.addMediaInfo(source(copy.getPath()), new MediaInfo(10000, 0));
        AudioService service = start(AudioService.class, Playlist.RepeatMode.OFF);
        // The proxy answers isDownloaded true only for the first URI and returns the temp file's
        // path from every other method, so track 0 resolves to the copy and track 1 streams.
        service.cacheStore = (CacheStore) Proxy.newProxyInstance(CacheStore.class.getClassLoader(),
                new Class<?>[] {CacheStore.class},
                (proxy, method, args) -> method.getName().equals("isDownloaded") ? (Object) URIS[0].equals(args[0]) : copy.getPath());

        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());

        send(service, service.getPlayAction(), 1);
        assertFalse(service.isPlayingFromCache());
        assertTrue(service.isStreaming());

        // a bundled asset plays from the app's assets
        ShadowMediaPlayer.setMediaInfoProvider(data -> data.equals(source("tone_440.wav")) ? null : new MediaInfo(500, 0));
        service.setPlaylist(new Playlist.PlaylistExpander("assets", "title")
                .expand(new String[] {"tone_440.wav"}, new String[] {"Tone"}, new String[0], new String[] {"AUDIO"}).build());
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(500, service.getDuration());
    }

    @Test
    public void soundboardActionsAndPlayWhilePlayingStartsAgain() {
        String sb = P + "soundboard.action.";
        SoundboardService service = start(SoundboardService.class, Playlist.RepeatMode.OFF);
        send(service, sb + "PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals("A (playing)", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        wait(2000);
        // PLAY on the track already playing restarts it at 0 rather than ignoring the action.
        send(service, sb + "PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());

        send(service, sb + "PAUSE", -1);
        assertTrue(service.isPaused());
        send(service, sb + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isPlaying());
        send(service, sb + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        // SKIP and REWIND step the index forward and back by one.
        send(service, sb + "SKIP", -1);
        assertEquals(1, service.currentIndex);
        send(service, sb + "REWIND", -1);
        assertEquals(0, service.currentIndex);
        send(service, sb + "STOP", -1);
        assertTrue(service.isStopped());
        // The URL action plays the intent's data URI directly, and with no title known the URI
        // serves as the track title.
        send(service, new Intent(sb + "URL", Uri.parse(URIS[2])));
        assertTrue(service.isPlaying());
        assertEquals(URIS[2], service.getTrackTitle());
    }
}
