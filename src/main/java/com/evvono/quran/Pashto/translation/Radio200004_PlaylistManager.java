/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file if it is not older than a maximum age. EXPAND builds a new playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a file.
 * Results go out as broadcasts in the default category, and the playlist that was loaded or
 * expanded is kept in a static field that other code reads through the accessors. Every status
 * change is written to private SharedPreferences so the static helpers can read it from any
 * ContextWrapper. CANCEL is acted on in onStartCommand on the main thread by setting volatile
 * fields that the worker checks after each step.
 */
package com.evvono.quran.Pashto.translation;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio200004_PlaylistManager extends IntentService {

    // The current playlist, if any
    private static Playlist currentPlaylist;

    /**
     * Last status passed to setStatus. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the running load or save, kept in a field so the main thread can set its state to
     * CANCELLED. Each loadPlaylist and savePlaylist call replaces it, and nothing clears it
     * afterwards.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Expander of the latest EXPAND job. It is set only in onHandleIntent and cancelled from
     * onStartCommand or onDestroy. Because it is never cleared, a cancelled expander also marks a
     * later LOAD as cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent and never reset within this instance. Afterwards every LOAD, and
     * every EXPAND that finds a current playlist, ends as cancelled. SAVE does not look at this
     * flag.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this string to name its worker thread.
     */
    public Radio200004_PlaylistManager() {
        super("Radio200004_PlaylistManager");
    }

    // -----
    // Accessors for the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives any one service instance. The worker
        // thread also overwrites it after a successful LOAD or EXPAND.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        // Null until something has been set or loaded. EXPAND reads this value as its input and
        // SAVE writes it to disk.
        return currentPlaylist;
    }

    // -----
    // Overrides

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so a file being written is not cut off. A running load is
        // marked cancelled by setting the loader's state directly.
        if (status != PlaylistStatus.SAVING &&
                (playlistLoader != null &&
                         (playlistLoader.isLoading() || playlistLoader.isSaving()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it has started or is running.
        if (playlistExpander != null &&
                (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // onHandleIntent is still busy with an earlier job. The CANCEL intent is still handed to
        // super and queued, and onHandleIntent then does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.action.CANCEL".equals(action)) {
                // Mark as cancelled and cancel the loader, if any.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel the expander, if any.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the whole service without waiting for other start ids, so onDestroy also
                // runs its cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD: a filename extra is required. The max-age extra is optional.
            if ("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(
                        "com.evvono.quran.Pashto.translation.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails before any file access. When the filename is
                // null, the ERROR broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist from the file, using the max age provided
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the null result. A cancelled load therefore
                    // reports CANCELLED_LOADING even if a playlist was read, and the current
                    // playlist is left unchanged.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // This is not an ERROR broadcast. Its status is whatever loadPlaylist
                        // left: STALE, NOT_FOUND or ERROR_LOADING, FRESH when read returned null,
                        // or still LOADING when the loader reported failure after open.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            // Status stays at FRESH from loadPlaylist. The broadcast carries only
                            // the filename, and receivers fetch the playlist through
                            // getCurrentPlaylist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the loaded playlist as current.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND: needs a current playlist plus four string-array resource ids. It can
                // also save the result.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                String filename = null;
                String loadedPlaylistId = null;
                // Copies the static field into a local, so a setCurrentPlaylist call during the
                // job does not change which playlist is expanded.
                final Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;
                    // Each resource id extra defaults to 0 when it is absent. The four arrays are
                    // read together and passed to expand in this order: files, titles,
                    // descriptions, track types.
                    final int filesResId = intent.getIntExtra(
                            "com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.evvono.quran.Pashto.translation.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.evvono.quran.Pashto.translation.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.evvono.quran.Pashto.translation.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check. In that case savePlaylist later reports
                    // ERROR_SAVING after the expanded playlist has been broadcast.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.evvono.quran.Pashto.translation.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    if (cancelled) {
                        // The whole thing has been cancelled; reported once, below.
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL that arrives
                            // during expand reaches it. The new playlist starts from the loaded
                            // playlist's id and title, and the lines below copy over its author,
                            // link, description and image URL.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.link = loadedPlaylist.link;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a null result. Both error broadcasts
                    // carry the id of the playlist being expanded and no filename.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the expanded playlist as current
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.PLAYLIST_ID",
                                                     playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after the PLAYLIST_EXPANDED broadcast, so receivers
                        // hear about the new playlist before it is on disk. Status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the ERROR broadcast carries only
                    // the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.action.SAVE".equals(action)) {
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist (if any) to disk
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME"));
            } else if ("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.action.CANCEL".equals(action)) {
                // Already processed this when onStartCommand was called
                // and a message was sent to the intent service.
            }
        }
    }

    // -----
    // Private utility methods
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Load the playlist for the given path/filename.
        // If this file does not exist the function will return
        // null and the status will be set to NOT_FOUND
        // If the file exists but is older than the specified max
        // age in milliseconds then return null and set the status
        // to STALE.
        // Otherwise returns the loaded playlist and sets the
        // status to FRESH.
        Playlist playlist = null;

        // Stored in the field so that CANCEL and onDestroy can mark this loader cancelled while
        // open or read runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the file's age is measured from when the load
                // began.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                // A loader that failed or was cancelled during open leaves the playlist null and
                // the status unchanged. A maxAgeMillis of zero or less skips the age check, so any
                // existing file is read.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Opened without error -- see if it's fresh
                    final long age = now - playlistLoader.lastModifiedMillis;
                    // A timestamp in the future (negative age) also counts as stale. For example,
                    // with maxAgeMillis 86400000 and a file written 90000000 ms ago, the age
                    // exceeds maxAgeMillis and the status becomes STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // File too stale -- don't do anything
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // read runs only for a fresh file. Status becomes FRESH even if read
                        // returns null.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of it. An IOException thrown by read lands in the next catch as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built from it. It sends PLAYLIST_SAVED on success and
     * an ERROR broadcast otherwise.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the given playlist (if any) to disk
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that a CANCEL reaches this loader. onDestroy leaves it alone
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                // An IOException thrown by save skips the success broadcast and falls through to
                // the shared error path below.
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // The return keeps a successful save from reaching the error path.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Fall through to error broadcast.
            }
        }

        // Reached for a null playlist, a null or empty filename, or a failed save. When the
        // filename is null, the ERROR broadcast omits it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then stores the enum name under STATUS. commit blocks until the write
     * completes, so the statuses stored by one job follow the same order as its calls.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Getters/utility methods that access the status stored in the preferences
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored. Otherwise the stored enum name
        // is parsed back with valueOf.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Function to determine whether or not the background thread
    // is still expanding a playlist
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, so it can be called from any component, not only from inside
        // the service.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the current status name, plus the filename and the playlist id only when each is
     * non-null. Every caller sets the status first, and that status is what tells the error kinds
     * apart.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
