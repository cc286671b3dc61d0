/*
 * Drives the first podcast's list and episode screens end to end under Robolectric. setUp starts a
 * local HTTP server, creates the cache and audio services, and registers their binders, so the
 * screens' bindService calls reach these same instances. Start intents from the screens wait in
 * the shadow application's queue until runStartedServices hands each one to the bound instance or
 * runs a FileDownloader for it, so a test must call it after any tap that starts a service.
 * Helpers lay out the list, open context and options menus, and poll with await for work done on
 * other threads.
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The first podcast's list and episode screens as Android starts them, with the audio and cache
 * services bound to them and the services they start run here; downloads come from a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast29314Test {
    /**
     * Package prefix that the service actions and extra keys are built on.
     */
    static final String P = "com.evvono.quran.Pashto.translation.";
    /**
     * Id given to every playlist that remotePlaylist builds.
     */
    static final String ID = "Podcast29314/podcast_playlist_715881_644395_29314";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds back the second half of any /slow response until it is counted down. tearDown counts
     * it down, so a test that never releases it leaves no server thread blocked.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String base;
    AudioCacheService cache;
    AudioService audio;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a /slow handler stay blocked while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            boolean slow = ex.getRequestURI().getPath().startsWith("/slow");
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Every response declares 40960 bytes and sends two halves of 20480 zero bytes each.
            // Paths starting with /missing get status 404 with the same body, and the
            // failed-download test expects that 404 to be reported.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, 40960);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[20480]);
                out.flush();
                // For /slow, the first half is flushed and the handler then waits on release, so a
                // test can watch the progress held at the halfway point.
                if (slow) {
                    release.await();
                }
                out.write(new byte[20480]);
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The shadow environment reports external storage as mounted. Every media player gets a
        // 60000 ms duration and no preparation delay.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each service is created through its lifecycle, and its own binder is registered for its
        // START action, so a screen that binds to it gets this instance.
        cache = Robolectric.setupService(AudioCacheService.class);
        bind("AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
        audio = Robolectric.setupService(AudioService.class);
        bind("audio.action.START", AudioService.class, audio.onBind(null));
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Registers the binder for an intent with this action and component, so a bindService call
     * with a matching intent connects to the given binder.
     */
    void bind(String action, Class<?> type, android.os.IBinder binder) {
        Intent intent = new Intent(P + action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * Runs every task currently due on the main looper, such as the connection callbacks and view
     * updates the screens post.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the services that the screens started to the bound instances, or runs them. */
    void runStartedServices() {
        // Each pass takes the next queued start intent, handles it, and then idles the main
        // looper. Callbacks from one service therefore run before the next intent is read, and any
        // intents they queue are picked up by the same loop. FileDownloader gets a fresh instance
        // whose onHandleIntent runs on this thread, so the download is finished when the call
        // returns.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (type.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 s in all, idling the main looper each time so that
     * results posted from worker threads are delivered. The final assert makes a timeout fail the
     * test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A playlist of this podcast with remote episodes, as the audio service may hold it. */
    Playlist remotePlaylist(String... files) {
        // Titles become Episode 1, Episode 2 and so on, and the same array serves as the
        // descriptions. File names are made absolute against base in place, so the caller's array
        // is changed.
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Episode " + (i + 1);
            files[i] = base + files[i];
        }
        return new Playlist.PlaylistExpander(ID, "Podcast").expand(files, titles, titles, new String[] {"AUDIO"}).build();
    }

    Podcast29314 startList() {
        Podcast29314 activity = Robolectric.buildActivity(Podcast29314.class).setup().get();
        idle();
        return activity;
    }

    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measures and lays out the list at 480x800 so the adapter binds its rows. A child index
        // matches the adapter position only while every row fits on screen.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** Opens a row's context menu, as a long press does, and picks the item with that text. */
    static void contextMenu(View view, String text) {
        // The row's context menu shows as an AlertDialog listing the item titles. The entry whose
        // text equals the wanted title is clicked, and the test fails if no entry matches.
        assertTrue(view.showContextMenu());
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        fail("no menu item " + text);
    }

    /** Picks an options menu item in the toolbar's menu, as a tap on it does. */
    static void optionsMenu(Activity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction runs the item as a tap would, and returns false when the menu
        // has no item with that id.
        assertTrue(menu.performIdentifierAction(id, 0));
        idle();
    }

    @Test
    public void listShowsThePlaylistLogsItsPageAndMenuReachesTheScreensAboutAndPreferences() {
        // The app's launcher intent must resolve to the list screen first.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(Podcast29314.class.getName(), app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
        Podcast29314 activity = startList();
        assertEquals(app.getString(R.string.Podcast29314_activity_title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The last recorded analytics event must be the page view the list logs when it starts,
        // tagged with a Podcast activity type.
        com.flurry.android.FlurryAgent.Event pageView = com.flurry.android.FlurryAgent.events.get(com.flurry.android.FlurryAgent.events.size() - 1);
        assertEquals("page_view", pageView.name);
        assertEquals("Podcast", pageView.params.get("activity_type"));
        // With no playlist set on the service, the rows come from the bundled tones, the 440 Hz
        // one first.
        assertEquals("Tone 440 Hz", ((TextView) row(activity, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Half a second of a 660 Hz tone.", ((TextView) row(activity, 1).findViewById(R.id.description)).getText().toString());

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Finds the toolbar entry titled with the radio screen's title and runs it; the next
        // activity started must be that screen.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(app.getString(R.string.Radio200004_activity_title))) {
                assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
            }
        }
        assertEquals(P + "Radio200004", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        optionsMenu(activity, R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        optionsMenu(activity, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowTapOpensTheEpisodeWhichShowsItsItem() {
        Podcast29314 list = startList();
        row(list, 1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast29314_Episode.class.getName(), intent.getComponent().getClassName());
        // The tapped position goes to the episode screen as TRACK_INDEX.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));

        Podcast29314_Episode episode = Robolectric.buildActivity(Podcast29314_Episode.class, intent).setup().get();
        idle();
        assertEquals("Tone 660 Hz", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // Index 1 is shown one-based, out of the list's two bundled tones.
        assertEquals("2 of 2", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
        assertEquals("Half a second of a 660 Hz tone.", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void playAndPauseButtonsReachTheAudioServiceAndTheListMarksTheRow() {
        Podcast29314 activity = startList();
        // The list's play button starts the audio service, which plays the first bundled track.
        // Row 0's marker shows the play icon while the other rows keep theirs invisible.
        activity.findViewById(R.id.play).performClick();
        runStartedServices();
        assertTrue(audio.isPlaying());
        assertEquals("tone_440.wav", audio.getCurrentItem().uri);
        ImageView marker = row(activity, 0).findViewById(R.id.play_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.play_marker).getVisibility());

        // After a pause, the same marker switches to the pause icon and stays visible.
        activity.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(audio.isPaused());
        marker = row(activity, 0).findViewById(R.id.play_marker);
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listTimeTextFollowsThePlayingPosition() {
        Podcast29314 list = startList();
        list.findViewById(R.id.play).performClick();
        runStartedServices();
        // Advancing the main looper's clock by 2100 ms runs the list's timed updates, and the
        // shown position reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        assertEquals("0:02", ((TextView) list.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void contextMenuDownloadsAndPlaysThenDeletesThroughTheCacheService() throws Exception {
        // The service is given a remote playlist before the list opens, and the list shows that
        // playlist instead of the bundled tones.
        audio.setPlaylist(remotePlaylist("ep1.mp3", "ep2.mp3"));
        Podcast29314 activity = startList();
        assertEquals("Episode 1", ((TextView) row(activity, 0).findViewById(R.id.title)).getText().toString());

        // Download and play starts the cache service, which runs a FileDownloader. Once
        // runStartedServices returns, the whole 40960-byte file is at the cache path and the
        // service is playing it from the cache.
        contextMenu(row(activity, 0), app.getString(R.string.audio_context_menu_download_and_play));
        runStartedServices();
        String uri = base + "ep1.mp3";
        File file = new File(cache.getFilePath(uri));
        assertEquals(40960, file.length());
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());

        contextMenu(row(activity, 0), app.getString(R.string.audio_context_menu_delete));
        // Deletion completes on a later pass, so the test polls until the file is gone before it
        // checks the toast and the cache state.
        await(() -> !file.exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void aFailedDownloadShowsItsErrorOnTheList() {
        // The /missing path returns 404, so the download ends in the ERROR state and the toast
        // carries the status code.
        audio.setPlaylist(remotePlaylist("missing.mp3"));
        Podcast29314 activity = startList();
        contextMenu(row(activity, 0), app.getString(R.string.audio_context_menu_download));
        runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemInfo(base + "missing.mp3"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
    }

    @Test
    public void shareSendsTheItemsText() {
        Podcast29314 activity = startList();
        contextMenu(row(activity, 1), app.getString(R.string.audio_context_menu_share));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the item's title followed by its file name.
        assertEquals("Listening to Tone 660 Hz tone_660.wav", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void episodeShowsDownloadProgressThenDeletesTheDownload() throws Exception {
        // The episode screen reads its playlist from the manager, not from the audio service.
        Podcast29314_PlaylistManager.setCurrentPlaylist(remotePlaylist("slow.mp3"));
        Podcast29314_Episode episode = Robolectric.buildActivity(Podcast29314_Episode.class,
                new Intent(app, Podcast29314_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        idle();
        assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        optionsMenu(episode, R.id.download);
        Intent started = shadowOf(app).getNextStartedService();
        // Start intents other than the FileDownloader's are taken off the queue and never run in
        // this test.
        while (!started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        Intent intent = started;
        // The download runs on its own thread because the /slow response blocks halfway, and the
        // screen's progress must update while it waits.
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        Thread downloader = new Thread(() -> service.onHandleIntent(intent));
        downloader.start();
        android.widget.ProgressBar bar = episode.findViewById(R.id.download_progress);
        TextView status = episode.findViewById(R.id.status_text);
        // the first half arrives in several reads: wait for all of it
        await(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() == 20);
        // 40960 bytes show as a maximum of 40, and 20480 bytes as 20, so one unit is 1024 bytes.
        assertEquals(40, bar.getMax());
        assertTrue(status.getText().toString().startsWith("Downloading"));
        // Releasing the latch sends the second half. join bounds the wait at 10 s, and the bar
        // must hide once the download is done.
        release.countDown();
        downloader.join(10000);
        await(() -> bar.getVisibility() == View.GONE);
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(app), status.getText().toString());

        File file = new File(cache.getFilePath(base + "slow.mp3"));
        assertTrue(file.exists());
        // The delete item is visible once the file is downloaded. Deleting removes the file on a
        // later pass, hence the polling.
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        optionsMenu(episode, R.id.delete);
        await(() -> !file.exists());
    }

    @Test
    public void episodePlayStreamsARemoteEpisodeOnAServiceThatPlayedNothingYet() {
        // The service has played nothing yet, so play on the episode must load this playlist and
        // stream the remote file.
        Podcast29314_PlaylistManager.setCurrentPlaylist(remotePlaylist("ep1.mp3"));
        Podcast29314_Episode episode = Robolectric.buildActivity(Podcast29314_Episode.class,
                new Intent(app, Podcast29314_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        idle();
        episode.findViewById(R.id.play).performClick();
        runStartedServices();
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
    }

    @Test
    public void episodeStatusFollowsTheServiceThroughTheCacheAndStaysStoppedWhenReopened() {
        Podcast29314 list = startList();
        row(list, 0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        Podcast29314_Episode episode = Robolectric.buildActivity(Podcast29314_Episode.class, open).setup().get();
        TextView status = episode.findViewById(R.id.status_text);
        // Play, pause and play again each set the status text. Stop then clears it and leaves the
        // bundled track's cache state STOPPED, and an episode screen built again from the same
        // intent still shows an empty status.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.play}) {
            episode.findViewById(id).performClick();
            runStartedServices();
            assertEquals(id == R.id.play ? "Playing" : "Paused", status.getText().toString());
        }
        optionsMenu(episode, R.id.stop);
        runStartedServices();
        assertEquals("", status.getText().toString());
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItemInfo("tone_440.wav"));
        episode = Robolectric.buildActivity(Podcast29314_Episode.class, open).setup().get();
        idle();
        assertEquals("", ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
    }

    @Test
    public void episodeDownloadAndPlayPlaysItsOwnEpisodeWhileTheServicePlaysAnotherList() {
        // The service first plays another list's first track, so download and play on the episode
        // must switch it to the episode's own playlist and item, played from the cache.
        audio.setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").expand(new String[] {base + "o1.mp3", base + "o2.mp3"},
                new String[] {"O1", "O2"}, new String[] {"", ""}, new String[] {"AUDIO"}).build());
        // A PLAY start command with track index 0 is delivered straight to the service.
        audio.onStartCommand(new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        idle();
        assertTrue(audio.isPlaying());
        Podcast29314_PlaylistManager.setCurrentPlaylist(remotePlaylist("ep1.mp3", "ep2.mp3"));
        Podcast29314_Episode episode = Robolectric.buildActivity(Podcast29314_Episode.class,
                new Intent(app, Podcast29314_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();
        idle();
        contextMenu(episode.findViewById(R.id.play), app.getString(R.string.audio_context_menu_download_and_play));
        runStartedServices();
        assertEquals(base + "ep2.mp3", audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingFromCache());
    }

    /** Taps a list's repeat indicator three times: one track, all tracks, then off again. */
    static void assertRepeatIndicatorCycles(Activity list) {
        // The list activity, as the OnClickListener, gets a new View carrying the repeat
        // indicator's id. After each click the adapter's playlist must be in the next mode of the
        // cycle.
        View indicator = new View(list);
        indicator.setId(R.id.indicator_repeat);
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).playlist;
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            ((View.OnClickListener) list).onClick(indicator);
            assertEquals(mode, playlist.repeatMode);
        }
    }

    @Test
    public void repeatIndicatorCyclesThroughTheRepeatModes() {
        assertRepeatIndicatorCycles(startList());
    }

    /** Stops each screen before its services connect: it lets go of its bindings all the same. */
    static void assertStoppedScreensUnbind(Class<?>... screens) {
        Application app = RuntimeEnvironment.getApplication();
        // Connections already bound before any screen starts; each stopped screen must leave
        // exactly this set.
        Object servicesOwn = new java.util.ArrayList<>(shadowOf(app).getBoundServiceConnections());
        for (Class<?> screen : screens) {
            // create and start make the screen bind, but the looper is not idled, so no connection
            // callback has run when stop is called, and stop must still unbind.
            org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    screen.asSubclass(Activity.class), new Intent(app, screen).putExtra("TRACK_INDEX", 0)).create().start();
            assertNotEquals(servicesOwn, shadowOf(app).getBoundServiceConnections());
            controller.stop();
            assertEquals(servicesOwn, shadowOf(app).getBoundServiceConnections());
            // Idling between screens runs whatever the stopped screen posted before the next
            // screen is built.
            idle();
        }
    }

    @Test
    public void screensStoppedBeforeTheirServicesConnectLetGoOfTheBindings() {
        assertStoppedScreensUnbind(Podcast29314.class, Podcast29314_Episode.class);
    }

    @Test
    public void episodePlaysABundledTrackWhileTheCacheServiceIsNotBound() {
        // Binding to the cache service fails in this test, so the episode must play the bundled
        // track without it.
        shadowOf(app).declareActionUnbindable(P + "AudioCache.action.START");
        Podcast29314 list = startList();
        row(list, 0).performClick();
        Robolectric.buildActivity(Podcast29314_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get()
                .findViewById(R.id.play).performClick();
        runStartedServices();
        assertEquals("tone_440.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void trackInfoDialogShowsABundledFilesTags() throws Exception {
        // Robolectric's retriever reads no file: the tags are registered for any descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 1");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        Podcast29314 activity = startList();
        contextMenu(row(activity, 0), app.getString(R.string.audio_context_menu_track_info));
        // The info dialog appears after the context menu's own dialog, so the test polls until the
        // latest dialog is the support AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone 440 Hz", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Reciter", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Juz 1", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2017", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // The shoutcast_heading section stays hidden for a bundled track.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }
}
