/*
 * Drives the playlist manager IntentServices of Podcast29315, Podcast29314 and Radio200004 with
 * action intents. Each test reads back the broadcasts the managers send, plus their static current
 * playlist and status. Action, broadcast and extra names are all built from the package prefix, a
 * screen name and a fixed suffix. Expansion merges the Podcast29315 track arrays with an RSS feed
 * served by a local HttpServer on the fixed port the feed entry points at, so every served test
 * stops its server afterwards. Save and load round-trip a playlist through a file in app storage,
 * and load refuses files that are missing or too old.
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The three playlist managers through their intents, with the feed of the Podcast29315 arrays served locally. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaylistManagerTest {
    /**
     * Ends with a dot, so class and action names are appended directly.
     */
    private static final String PKG = "com.evvono.quran.Pashto.translation.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Two items. The first has an h:mm:ss duration, 1:02:03 = 1 x 3600 + 2 x 60 + 3 = 3723
     * seconds; the second has a bare 95 seconds. The channel also carries the title, link,
     * description, author and image that fill the playlist's own fields.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Feed title</title><link>http://127.0.0.1/site</link><description>About the feed</description>"
            + "<itunes:author>The author</itunes:author><image><url>http://127.0.0.1/cover.png</url><title>x</title></image>"
            + "<item><title>Episode 2</title><description>Second</description><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
            + "<itunes:duration>1:02:03</itunes:duration><enclosure url=\"http://127.0.0.1:8089/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 1</title><itunes:duration>95</itunes:duration><enclosure url=\"http://127.0.0.1:8089/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /**
     * Stops the server with no delay after each test, so the next test can bind the same port.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    // serves the Podcast29315 arrays' feed entry, http://127.0.0.1:8089/Podcast29315.xml
    private void serveFeed(final String body, final Runnable onRequest) throws IOException {
        // A backlog of 0 leaves the system default; create throws if the port is still bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/Podcast29315.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The hook runs before any byte of the response is sent, so a test can act while
                // the manager is waiting on the feed.
                if (onRequest != null) {
                    onRequest.run();
                }
                byte[] bytes = body.getBytes("UTF-8");
                // The content length is the exact UTF-8 byte count, so the client reads the whole
                // body and then sees its end.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    private static Intent intent(String screen, String action) {
        // For example, intent("Podcast29314", "SAVE") gives the action PKG +
        // "Podcast29314.PlaylistManager.action.SAVE".
        return new Intent(PKG + screen + ".PlaylistManager.action." + action);
    }

    private static Intent expandIntent() {
        // The extras carry the resource ids of the four Podcast29315 arrays and a file name.
        return intent("Podcast29315", "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast29315_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast29315_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast29315_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast29315_track_types)
                .putExtra(EXTRA + "FILENAME", "Podcast29315_playlist.json");
    }

    // the playlist a screen hands over before EXPAND: its id and modes, no tracks
    private static Playlist template(String id) {
        // An expander with only its id set, so the built playlist has no tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = id;
        return expander.build();
    }

    private <T extends IntentService> IntentServiceController<T> handle(Class<T> service, Intent intent) {
        // create() followed by handleIntent() runs the intent's handling on the test thread, so
        // its broadcasts and status are in place when this returns.
        return Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    private List<Intent> broadcasts(String screen, String name) {
        List<Intent> found = new ArrayList<>();
        // Robolectric keeps every broadcast sent during the test in order, so an index counts the
        // sends of one name.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + screen + ".PlaylistManager.broadcast." + name).equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void expandTurnsTheArraysAndTheFeedIntoAPlaylist() throws IOException {
        serveFeed(FEED, null);
        // The id set here must come back as the PLAYLIST_ID extra of the PLAYLIST_EXPANDED
        // broadcast.
        Podcast29315_PlaylistManager.setCurrentPlaylist(template("Podcast29315/list"));
        handle(Podcast29315_PlaylistManager.class, expandIntent());

        assertEquals("Podcast29315/list", broadcasts("Podcast29315", "PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, Podcast29315_PlaylistManager.getStatus(app));
        Playlist playlist = Podcast29315_PlaylistManager.getCurrentPlaylist();
        // One track comes from the arrays, then both feed items follow in feed order, so Episode 2
        // lands at index 1 and Episode 1 at index 2.
        assertEquals(3, playlist.size());
        assertEquals("tone_440.wav", playlist.getUri(0));
        AudioItem episode = playlist.getItem(1);
        assertEquals("http://127.0.0.1:8089/e2.mp3", episode.uri);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second", episode.description);
        assertEquals("Tue, 02 Jan 2024 10:00:00 GMT", episode.date);
        assertEquals(3723, episode.duration);
        assertEquals(95, playlist.getItem(2).duration);
        // Channel-level fields go to the playlist itself, with the image url taken from the image
        // element.
        assertEquals("Feed title", playlist.title);
        assertEquals("About the feed", playlist.description);
        assertEquals("http://127.0.0.1/site", playlist.link);
        assertEquals("The author", playlist.author);
        assertEquals("http://127.0.0.1/cover.png", playlist.imageUrl);
    }

    @Test
    public void aBadFeedEndsInErrorExpanding() throws IOException {
        // An HTML page can be fetched but is not a feed, so expansion must fail.
        serveFeed("<html><body>Not found</body></html>", null);
        Podcast29315_PlaylistManager.setCurrentPlaylist(template("Podcast29315/list"));
        handle(Podcast29315_PlaylistManager.class, expandIntent());

        assertTrue(broadcasts("Podcast29315", "PLAYLIST_EXPANDED").isEmpty());
        // A failure arrives as an ERROR broadcast whose STATUS extra names the status, and the
        // manager keeps the same status.
        assertEquals("ERROR_EXPANDING", broadcasts("Podcast29315", "ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast29315_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelDuringExpansionEndsCancelled() throws IOException {
        // The controller is built before the server starts, so the request hook can reach this
        // service instance.
        final IntentServiceController<Podcast29315_PlaylistManager> controller =
                Robolectric.buildIntentService(Podcast29315_PlaylistManager.class, expandIntent()).create();
        serveFeed(FEED, new Runnable() {
            @Override
            public void run() {
                // The cancel arrives through onStartCommand with start id 2 while the first intent
                // is still waiting on the feed, as a second start of the service would.
                controller.get().onStartCommand(intent("Podcast29315", "CANCEL"), 0, 2);
            }
        });
        Podcast29315_PlaylistManager.setCurrentPlaylist(template("Podcast29315/list"));
        // Returns only after the hook has sent the cancel and the feed body has been read.
        controller.handleIntent();

        assertTrue(broadcasts("Podcast29315", "PLAYLIST_EXPANDED").isEmpty());
        assertEquals("CANCELLED_EXPANDING", broadcasts("Podcast29315", "ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast29315_PlaylistManager.getStatus(app));

        // a later expansion by the cancelled service reports its cancel once
        controller.handleIntent();
        // The second expansion adds exactly one more ERROR broadcast, for two in total.
        assertEquals(2, broadcasts("Podcast29315", "ERROR").size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast29315_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistBack() {
        // addTracks reads the four Podcast29314 arrays, which here give two tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Podcast29314_track_files,
                R.array.Podcast29314_track_titles, R.array.Podcast29314_track_descriptions, R.array.Podcast29314_track_types);
        expander.id = "Podcast29314/list";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.activityClassName = PKG + "Podcast29314_Episode";
        Playlist saved = expander.build();
        // A duration and the current index are changed after build, so the round trip must carry
        // values that are not in the arrays.
        saved.getItem(1).duration = 42;
        saved.setCurrentIndex(1);
        Podcast29314_PlaylistManager.setCurrentPlaylist(saved);
        handle(Podcast29314_PlaylistManager.class, intent("Podcast29314", "SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
        assertEquals(1, broadcasts("Podcast29314", "PLAYLIST_SAVED").size());

        // With the current playlist cleared, whatever is current after LOAD can only have come
        // from the file.
        Podcast29314_PlaylistManager.setCurrentPlaylist(null);
        handle(Podcast29314_PlaylistManager.class, intent("Podcast29314", "LOAD").putExtra(EXTRA + "FILENAME", "p.json"));
        assertEquals("p.json", broadcasts("Podcast29314", "PLAYLIST_LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, Podcast29314_PlaylistManager.getStatus(app));
        Playlist loaded = Podcast29314_PlaylistManager.getCurrentPlaylist();
        // Loading creates a new object, which is compared with the saved one field by field below.
        assertNotSame(saved, loaded);
        assertEquals(2, loaded.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(loaded.getItem(i).matches(saved.getItem(i)));
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
        }
        // The duration of 42 and the current index of 1 set after build must survive the round
        // trip.
        assertEquals(42, loaded.getItem(1).duration);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.isSamePlaylist(saved));
        // Only activityClassName was set on the expander, yet both the owner class name and the
        // owner name Podcast29314 come back from the file.
        assertEquals(PKG + "Podcast29314_Episode", loaded.ownerClassName);
        assertEquals("Podcast29314", loaded.ownerName);
    }

    @Test
    public void loadOfAMissingOrStaleFileIsNotLoaded() {
        // No file of that name exists, so the load reports NOT_FOUND instead of loading.
        handle(Radio200004_PlaylistManager.class, intent("Radio200004", "LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", broadcasts("Radio200004", "PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

        Radio200004_PlaylistManager.setCurrentPlaylist(template("Radio200004/list"));
        handle(Radio200004_PlaylistManager.class, intent("Radio200004", "SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        File file = app.getFileStreamPath("old.json");
        // The file's modification time is moved back two days, 2 x 86,400,000 ms, which load must
        // treat as STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        handle(Radio200004_PlaylistManager.class, intent("Radio200004", "LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        // Index 1, because the NOT_FOUND broadcast above is index 0.
        assertEquals("STALE", broadcasts("Radio200004", "PLAYLIST_NOT_LOADED").get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Radio200004_PlaylistManager.getStatus(app));
        // Neither load attempt sent PLAYLIST_LOADED.
        assertTrue(broadcasts("Radio200004", "PLAYLIST_LOADED").isEmpty());
    }
}
