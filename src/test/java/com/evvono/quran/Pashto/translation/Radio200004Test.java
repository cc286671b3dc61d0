/*
 * Drives the radio screen Radio200004 under Robolectric against real AudioService and
 * AudioCacheService instances and a local HTTP server. Setup starts the server and registers media
 * info for its stream URL. It binds both services so that the activity's bind calls get their
 * binders, then builds the activity, points station 2 at the local stream and lays out the list.
 * After each step that makes the screen start a service, deliver() passes the AudioService intents
 * to the bound instance and idles the main looper, so assertions see both the service state and
 * the UI. Work done off the main thread is awaited by polling.
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The radio screen as Android runs it, bound to a real AudioService and AudioCacheService; its live
 * stream and the stream server's status page (7.html) are served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio200004Test {
    /**
     * Prefix shared by the services' intent actions and by the name of the AudioActivity
     * preferences file.
     */
    private static final String P = "com.evvono.quran.Pashto.translation.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * The handler reads this field on every request, so a test can swap the body before the screen
     * asks for it.
     */
    private String statusPage = "<html><body>3,1,7,100,2,128,Evening news</body></html>";
    private String streamUri;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio200004> controller;
    private Radio200004 radio;
    private RecyclerView list;

    @Before
    public void startScreen() throws IOException {
        // Port 0 lets the system pick a free port, and streamUri reads it back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // ShadowMediaPlayer only prepares data sources that have registered media info, here 60000
        // ms long with no preparation delay, so the stream URL must be registered before anything
        // plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(streamUri)), new ShadowMediaPlayer.MediaInfo(60000, 0));

        audio = Robolectric.setupService(AudioService.class);
        cache = Robolectric.setupService(AudioCacheService.class);
        // Binders are registered before the activity is built, because setup() runs the lifecycle
        // through onResume and the screen may bind while doing so.
        bind(new Intent(P + "audio.action.START", null, app, AudioService.class), audio.onBind(null));
        bind(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));

        controller = Robolectric.buildActivity(Radio200004.class).setup();
        radio = controller.get();
        list = radio.findViewById(R.id.recycler);
        // the station list's live stream is pointed at the local server
        ((PlaylistAdapter) list.getAdapter()).playlist.getItem(2).uri = streamUri;
        // RecyclerView creates no child rows until it is measured and laid out, and the tests
        // reach rows through getChildAt.
        layOut();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private void layOut() {
        // Idles first so that work posted during setup, such as filling the adapter, runs before
        // the measure pass.
        shadowMainLooper().idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Hands every intent the screen started to AudioService on to it, as Android would. */
    private void deliver() {
        // Drains every started-service intent, so none is left over for later calls. Only those
        // addressed to AudioService reach the bound instance. Others, such as AudioCacheService
        // starts, are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.onStartCommand(intent, 0, 1);
            }
        }
        shadowMainLooper().idle();
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        deliver();
    }

    private String sharedText() {
        // Takes the next activity the screen started. It must be a direct ACTION_SEND, and its
        // EXTRA_TEXT is the shared text.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private RoboMenu contextMenu(int index) {
        RoboMenu menu = new RoboMenu(radio);
        // RoboMenu is not a ContextMenu, so a proxy stands in. Methods declared only on
        // ContextMenu are ignored and return the proxy so chained calls still work. Menu and
        // Object methods are forwarded to the RoboMenu, which collects the items built for the row
        // at index.
        radio.onCreateContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args)), index);
        return menu;
    }

    /**
     * Returns the first item with the given group id, or null if none has it.
     */
    private MenuItem inGroup(RoboMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Selects the group-6 item, which opens track info. The dialog appears only after the status
     * page is fetched off the main thread, so this polls up to 250 × 20 ms = 5 s, idling the main
     * looper on each pass so the posted result is applied.
     */
    private Dialog trackInfo(int index) throws InterruptedException {
        radio.onContextItemSelected(inGroup(contextMenu(index), 6));
        for (int i = 0; i < 250 && !radio.showingTrackInfo; i++) {
            Thread.sleep(20);
            shadowMainLooper().idle();
        }
        assertTrue(radio.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheStationsAndTheRadioControls() {
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone 440 Hz", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("A live stream from a local server.", ((TextView) list.getChildAt(2).findViewById(R.id.description)).getText().toString());
        assertNotNull(radio.findViewById(R.id.music_controls).findViewById(R.id.next));
    }

    @Test
    public void rowTapAndButtonsPlayPauseStopThroughAudioService() {
        // A row tap makes the screen start AudioService; after deliver() the service plays the
        // local stream, and the play button is hidden while playing.
        list.getChildAt(2).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals(streamUri, audio.getCurrentItem().uri);
        assertEquals("Live stream", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Resuming after pause keeps the same item, so the index stays 2.
        assertEquals(2, audio.currentIndex);
        click(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void previousAndNextMoveTheServiceOrTheSelection() {
        // With nothing playing, next only moves the adapter's selection from 0 to 1. Once row 2
        // plays, prev moves the service itself to index 1.
        click(R.id.next);
        assertEquals(1, ((PlaylistAdapter) list.getAdapter()).playlist.getCurrentIndex());
        list.getChildAt(2).performClick();
        deliver();
        click(R.id.prev);
        assertEquals(1, audio.currentIndex);
        assertEquals("Tone 660 Hz", audio.getCurrentItem().title);
    }

    @Test
    public void cacheSyncMarksThePlayingStationWhenTheScreenComesBack() throws InterruptedException {
        list.getChildAt(2).performClick();
        deliver();
        // Stopping and restarting runs onRestart and onStart. The cache sync then reaches
        // AudioCacheService asynchronously, so the state is polled for up to 5 s.
        controller.pause().stop();
        controller.restart();
        for (int i = 0; i < 250 && cache.getItemInfo(streamUri) != CacheItem.CacheState.STREAMING; i++) {
            Thread.sleep(20);
            shadowMainLooper().idle();
        }
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItemInfo(streamUri));
    }

    @Test
    public void optionsMenuSharesStopsAndSetsTheModes() {
        list.getChildAt(2).performClick();
        deliver();
        shadowOf(radio).clickMenuItem(R.id.share);
        // The shared text is "Listening to ", then the station title, a space and its URI.
        assertEquals("Listening to Live stream " + streamUri, sharedText());

        shadowOf(radio).clickMenuItem(R.id.repeat_mode_single);
        Playlist playlist = audio.getPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        // The repeat mode is also saved by enum name under REPEAT_MODE in the AudioActivity
        // preferences file.
        assertEquals("ONE_TRACK", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.playbackMode);

        shadowOf(radio).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(audio.isStopped());
    }

    @Test
    public void indicatorsCycleTheRepeatModeAndToggleShuffle() {
        Podcast29314Test.assertRepeatIndicatorCycles(radio);
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        // A bare View with the shuffle indicator's id is enough, since the screen's onClick
        // toggles shuffle for it; two clicks go SHUFFLE and back to SEQUENTIAL.
        View indicator = new View(radio);
        indicator.setId(R.id.indicator_shuffle);
        radio.onClick(indicator);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.playbackMode);
        radio.onClick(indicator);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.playbackMode);
    }

    @Test
    public void pausedTimeBlinksOnlyWhileTheScreenIsStarted() {
        list.getChildAt(2).performClick();
        deliver();
        click(R.id.pause);
        View time = radio.findViewById(R.id.time_current);
        // Once paused, the current time blinks: after 500 ms it is hidden.
        shadowMainLooper().idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        controller.pause().stop();
        // Stopping the screen leaves the time visible and halts the blinking, so it stays visible
        // while idle. After restart and resume the blinking starts again.
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowMainLooper().idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        controller.restart().resume();
        shadowMainLooper().idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void contextMenuOffersTrackInfoAndSharesTheStation() {
        RoboMenu menu = contextMenu(2);
        // Row 2's context menu has exactly two items; the group-4 item shares the station.
        assertEquals(2, menu.size());
        radio.onContextItemSelected(inGroup(menu, 4));
        assertEquals("Listening to Live stream " + streamUri, sharedText());
    }

    @Test
    public void trackInfoShowsTheStreamServersStatusPage() throws InterruptedException {
        Dialog dialog = trackInfo(2);
        assertTrue(dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        // The dialog title starts with the station title and ends with the last field of the
        // status page.
        assertTrue(title, title.startsWith("Live stream") && title.endsWith("Evening news"));
        String server = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(server, server.contains("128") && server.contains("100"));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws InterruptedException {
        // A body that is not a status page hides the server text and records the URL in
        // lastFailedStreamUrl.
        statusPage = "no status here";
        Dialog dialog = trackInfo(2);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(streamUri, radio.lastFailedStreamUrl);
        dialog.dismiss();
        // trackInfo waits for showingTrackInfo to become true, so the flag is cleared before
        // asking again.
        radio.showingTrackInfo = false;
        statusPage = "<html><body>3,1,7,100,2,128,Evening news</body></html>";
        dialog = trackInfo(2);
        // The page is valid again, but the server text stays hidden because a URL that failed once
        // is not asked again.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
