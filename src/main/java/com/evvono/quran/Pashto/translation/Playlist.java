/*
 * Holds a screen's ordered tracks and a current index, which next and previous move according to
 * the repeat and shuffle modes. PlaylistExpander collects tracks: it adds resource entries as they
 * are or, on a worker thread, fetches podcast feeds and reads their episodes and channel details.
 * build then copies what it collected into a new Playlist. PlaylistLoader keeps a playlist as JSON
 * in an app-private file: save writes it, and open must run before read, which parses the text
 * open kept. Both helpers keep a volatile state that another thread may set to CANCELLED to stop
 * them.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle modes. Playlists
 * are built by a PlaylistExpander and written and read back by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    // how the playlist was put together
    public enum Source { MANUAL, AUTOMATIC }

    // why the playlist moves on: MANUAL for a user's next, AUTOMATIC when a track has ended
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * Compared by isSamePlaylist; build takes ownerName from the part before its first slash.
     */
    public String id;
    public String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    // the assets folder that asset items are named relative to
    public String folder = "";
    public Source source = Source.MANUAL;
    public ShuffleMode playbackMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    // the activity that shows this playlist's tracks, and the tag its class name contains
    public String ownerClassName;
    public String ownerName;

    /**
     * Fixed at construction; build and read each pass in a list of their own, so no expander or
     * loader keeps a reference to it.
     */
    private final List<AudioItem> items;
    /**
     * -1 when there is no track. setCurrentIndex and read store any value unchecked, so the
     * getters go through isValidIndex.
     */
    private int currentIndex;
    /**
     * Used only when next shuffles.
     */
    private final Random random = new Random();

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // An empty list starts at -1, so getCurrentItem returns null instead of failing.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    // Nothing is shared between playlists, so there is no state to check.
    static void validate() {
    }

    /**
     * True when a track type in the arrays names an entry, such as a podcast feed, that has to be
     * expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        // Walks only as far as the shorter array; an empty file entry never counts, even when its
        // type needs expanding.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).needsExpanding() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that matches wins; what counts as a match is decided by AudioItem.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        // A null uri gives -1 without looking at any item.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    // the same screen's playlist, even when expanded again since
    public boolean isSamePlaylist(Playlist other) {
        // Two builds of the same screen share an id, so they count as the same playlist although
        // they are different objects; a null id matches only the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isIdenticalTo(Object other) {
        // Reference identity only, unlike the id comparison of isSamePlaylist.
        return this == other;
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one, back to
     * the first after the last only when repeating all tracks. A track that ended is played again
     * when repeating one track. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Only an automatic advance repeats the track; a user's next under ONE_TRACK moves on as
        // with OFF. The index stays, and true tells the caller to play it again.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With a single track there is no other track to pick, so shuffling falls through to the
        // sequential rules.
        if (playbackMode == ShuffleMode.SHUFFLE && size > 1) {
            int index;
            // Draws again until the pick differs from the current track: for size 3 and current 1
            // the result is 0 or 2. When currentIndex is -1, the first draw always differs.
            do {
                index = random.nextInt(size);
            } while (index == currentIndex);
            currentIndex = index;
            return true;
        }
        // From -1 this moves to 0, the first track.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track, to the last from the first only when repeating all tracks.
     * Returns false when there is no previous track.
     */
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (currentIndex > 0) {
            // Math.min pulls an index past the end back to the last track: for size 3, a current
            // index of 5 gives 2, and a current index of 2 gives 1.
            currentIndex = Math.min(currentIndex, size) - 1;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
            return true;
        }
        // From -1 the jump to 0 counts as a move; from 0 nothing moves, so false is returned.
        boolean moved = currentIndex != 0;
        currentIndex = 0;
        return moved;
    }

    /**
     * Builds a playlist from the four track arrays of a screen (files, titles, descriptions and
     * track types). Expanding replaces each entry whose type needs it with its tracks: a podcast
     * feed is fetched and turned into its episodes, and its title, description, link, author and
     * image become the playlist's.
     */
    public static class PlaylistExpander {
        /**
         * IDLE until the first add, STARTED while entries are added, EXPANDING once a feed is
         * fetched, then DONE. add stops at FAILED and CANCELLED, and build returns null for both.
         */
        private enum State { IDLE, STARTED, EXPANDING, DONE, FAILED, CANCELLED }

        public String id;
        public String title;
        public String description;
        public String link;
        public String author;
        public String imageUrl;
        public Source source = Source.MANUAL;
        public ShuffleMode playbackMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile because cancel writes it from another thread while expand runs on the worker.
         */
        private volatile State state = State.IDLE;
        /**
         * The feed connection that is open right now, or null; kept so that cancel can disconnect
         * it from another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.EXPANDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            // Set before disconnecting, so when the disconnect makes the worker's fetch throw, add
            // sees CANCELLED and keeps it instead of marking FAILED.
            state = State.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        // adds the entries as they are, fetching nothing
        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            add(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId), false);
            return this;
        }

        // adds the entries, expanding those that need it; runs on a worker thread
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expanding) {
            if (state == State.IDLE) {
                state = State.STARTED;
            }
            // A failed or cancelled feed also skips every entry after it. Titles, descriptions and
            // types may be shorter than files: missing titles and descriptions become empty, and a
            // missing type is parsed from null.
            for (int i = 0; i < files.length && state != State.CANCELLED && state != State.FAILED; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
                if (expanding && type.needsExpanding()) {
                    try {
                        // Makes isRunning true while a feed is fetched.
                        state = State.EXPANDING;
                        expandFeed(files[i]);
                    } catch (IOException | XmlPullParserException | RuntimeException e) {
                        if (state != State.CANCELLED) {
                            state = State.FAILED;
                        }
                    }
                } else {
                    // Each plain entry becomes one track in array order, so a feed's episodes sit
                    // at the feed's position among the other tracks; addTracks takes this path for
                    // every entry.
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", type));
                }
            }
            // Leaves FAILED and CANCELLED as they are.
            if (state == State.STARTED || state == State.EXPANDING) {
                state = State.DONE;
            }
        }

        private void expandFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(address).openConnection();
            // Published before the request is sent, so a cancel during the connect can already
            // reach it.
            connection = feedConnection;
            // A 30 s limit to connect and 60 s for each read, so a stalled server ends the worker
            // with an IOException.
            feedConnection.setConnectTimeout(30000);
            feedConnection.setReadTimeout(60000);
            try {
                // Any status other than 200 fails the expansion.
                if (feedConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + feedConnection.getResponseCode() + " for " + address);
                }
                InputStream in = feedConnection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // prefixed names such as itunes:duration are matched as written
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take the encoding from the document itself.
                    parser.setInput(in, null);
                    parseFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel never touches a finished
                // connection.
                connection = null;
                feedConnection.disconnect();
            }
        }

        // reads an RSS feed: the channel's fields and each item that has an enclosure
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean channel = false;
            AudioItem episode = null;
            boolean inImage = false;
            // Cancellation is checked on every event, so a cancel stops the parse at the next tag.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state != State.CANCELLED; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // An item with no enclosure URL, or an empty one, is dropped.
                        if (episode != null && episode.uri != null && episode.uri.length() > 0) {
                            items.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                    // The loop sees end tags only of elements whose text nextText did not read:
                    // nextText stops on the element's own end tag, and the following next moves
                    // past it.
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("channel".equals(name)) {
                    channel = true;
                } else if ("item".equals(name)) {
                    episode = new AudioItem(null, "", "", AudioItem.TrackType.AUDIO);
                } else if (episode != null) {
                    if ("enclosure".equals(name)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        episode.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name)) {
                        episode.duration = parseDuration(parser.nextText());
                    }
                } else if (channel) {
                    if ("image".equals(name)) {
                        inImage = true;
                    } else if ("itunes:image".equals(name)) {
                        // orElse keeps the earlier value when the feed gives none or an empty one,
                        // so a title passed to the expander survives a feed without one; a later
                        // non-empty value wins.
                        imageUrl = orElse(parser.getAttributeValue(null, "href"), imageUrl);
                    } else if ("url".equals(name) && inImage) {
                        imageUrl = orElse(parser.nextText().trim(), imageUrl);
                    } else if (!inImage && "title".equals(name)) {
                        title = orElse(parser.nextText().trim(), title);
                    } else if (!inImage && "description".equals(name)) {
                        description = orElse(parser.nextText().trim(), description);
                    } else if (!inImage && "link".equals(name)) {
                        link = orElse(parser.nextText().trim(), link);
                    } else if ("itunes:author".equals(name)) {
                        author = orElse(parser.nextText().trim(), author);
                    }
                }
            }
            // A document with no channel element fails the expansion through the catch in add.
            if (!channel) {
                throw new IOException("not a podcast feed");
            }
        }

        private static String orElse(String value, String other) {
            return value != null && value.length() > 0 ? value : other;
        }

        // "1:02:03", "62:03" or "3723" seconds
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // Each part shifts the earlier total up by 60: "1:02:03" gives ((1×60)+2)×60+3
                    // = 3723.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any non-numeric or empty part, including an empty duration, makes the whole
                // duration 0.
                return 0;
            }
            return seconds;
        }

        // null when the expansion failed or was cancelled
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            // A copy, so adds after build do not change the playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.source = source;
            playlist.playbackMode = playbackMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = activityClassName;
            // ids are "<screen>/<name>", and the screen's activities carry its name
            playlist.ownerName = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : id;
            return playlist;
        }
    }

    /**
     * Writes a playlist to an app-private file and reads it back.
     */
    public static class PlaylistLoader {
        /**
         * CANCELLED is set only from outside, through the public state field, and fail never
         * overrides it.
         */
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a cancel written by another thread is seen by the copy loop in open.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        // when the opened file was last written
        public long lastModifiedMillis;

        private final Playlist playlist;
        /**
         * The raw JSON that open keeps for read; null until open has read a file.
         */
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        // reads the file into memory; FileNotFoundException when there is none
        public void open(Context context, String filename) throws FileNotFoundException, IOException {
            state = LoaderState.LOADING;
            try {
                FileInputStream in = context.openFileInput(filename);
                try {
                    // The file's timestamp at the moment it is opened.
                    lastModifiedMillis = context.getFileStreamPath(filename).lastModified();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Stops copying after the current chunk once the state turns CANCELLED.
                    for (int n = in.read(buffer); n != -1 && state != LoaderState.CANCELLED; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                    text = out.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        // the playlist of the opened file
        public Playlist read(Context context) throws IOException {
            // read parses the text that open kept, so it must follow a successful open.
            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // A null fallback keeps absent fields null; trackType has no fallback and
                    // reads as an empty string when absent, and a missing duration reads as 0.
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.parse(entry.optString("trackType")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    item.date = entry.optString("date", null);
                    item.duration = entry.optInt("duration");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.link = json.optString("link", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.folder = json.optString("folder", "");
                // source, playbackMode, repeatMode and currentIndex are required: a missing key or
                // an unknown enum name ends in the IOException below.
                loaded.source = Source.valueOf(json.getString("source"));
                loaded.playbackMode = ShuffleMode.valueOf(json.getString("playbackMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.ownerName = json.optString("ownerName", null);
                // Restored as saved, without a check against the item count.
                loaded.currentIndex = json.getInt("currentIndex");
                // A cancel set meanwhile is kept instead of turning into DONE.
                if (state == LoaderState.LOADING) {
                    state = LoaderState.DONE;
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                fail();
                throw new IOException("unreadable playlist", e);
            }
        }

        /**
         * Needs a loader built with a playlist; the no-argument constructor leaves the playlist
         * null and serves only for reading.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value leaves the key out, and read's optString
                    // with a null fallback turns it back into null, so null fields survive the
                    // round trip.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("date", item.date)
                            .put("duration", item.duration).put("trackType", item.trackType.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("link", playlist.link)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("folder", playlist.folder).put("source", playlist.source.name())
                        .put("playbackMode", playlist.playbackMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("ownerClassName", playlist.ownerClassName).put("ownerName", playlist.ownerName)
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // DONE is set only once the whole text is written and the stream is closed.
                state = LoaderState.DONE;
            } catch (JSONException e) {
                fail();
                // A JSONException is wrapped so save, like read, throws only IOException.
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        // a cancel stays a cancel
        private void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }
    }
}
