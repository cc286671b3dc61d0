/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. A load opens a named file through a PlaylistLoader, reads
 * it only if it is young enough, and keeps the result in the static currentPlaylist. An expand
 * builds a new playlist from that one plus four string-array resources through a PlaylistExpander,
 * and can save it afterwards. A save writes currentPlaylist to a file, so expand and save rely on
 * an earlier successful load or a call to setCurrentPlaylist. Every step records its status in a
 * volatile field and in a private shared preferences file, which getStatus and its helpers read.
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

/**
 * background service that handles loading, expanding, and saving playlists
 */
public class Podcast29314_PlaylistManager extends IntentService {
    // Action constants
    private static final String ACTION_LOAD = "com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.action.SAVE";
    /**
     * Checked in onStartCommand on the main thread, so a cancel reaches work already running on
     * the worker thread; when the same intent later reaches onHandleIntent it does nothing.
     */
    private static final String ACTION_CANCEL = "com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.action.CANCEL";

    // Broadcast constants
    private static final String BROADCAST_PLAYLIST_LOADED = "com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without cancellation and without a playlist; EXTRA_STATUS then holds
     * STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader reported itself failed after open.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager.broadcast.ERROR";

    // Extra constants
    private static final String EXTRA_FILENAME = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME";
    // the maximum age in milliseconds to accept a cached playlist (default is one day)
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Expander parameters
    private static final String EXTRA_TITLES_RES_ID = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string; when the filename extra is absent, a
     * requested save still runs and ends in ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Status/error constants
    private static final String EXTRA_PLAYLIST_ID = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() of the status current when the broadcast is sent.
     */
    private static final String EXTRA_STATUS = "com.evvono.quran.Pashto.translation.PlaylistManager.extra.STATUS";

    // Name of the shared preferences file holding the current status
    private static final String PREFS_NAME = "com.evvono.quran.Pashto.translation.Podcast29314.PlaylistManager";

    /**
     * Written on the main thread by a cancel intent and read on the worker thread. Nothing here
     * clears it, so later load and expand intents handled by the same instance are reported as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so a playlist loaded or expanded by one service instance is still there for a later
     * instance that expands or saves it.
     */
    private static Playlist currentPlaylist;

    /**
     * Each holds the most recently created object so that onStartCommand and onDestroy, on the
     * main thread, can cancel the work the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value written to shared preferences; broadcasts read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast29314_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Podcast29314_PlaylistManager");
    }

    /**
     * Set the current playlist so that it can be expanded or saved by the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Expand and save read this value; if it is null they report ERROR_EXPANDING or
        // ERROR_SAVING.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING so that a save in progress can finish; a
        // started or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel intent is still handed to super below, so it is queued like any other intent
        // after the flags are set.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;    // set an internal flag that we can check during long-running operations, such
                                 // as expansion, to know when to exit
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Resources resources;
            final String action = intent.getAction();
            // load a playlist file
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename never creates a loader; it goes straight to
                // ERROR_LOADING and an error broadcast carrying that filename.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read. An expander left over from an
                    // earlier expand also counts here if it was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {    // if loading was cancelled, set status to reflect this
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((playlist != null)) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep the loaded playlist in memory for later expanding or saving
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                // expand a playlist
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the in-memory playlist; if none is loaded, the final else branch
                // reports ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four ids defaults to 0 when its extra is missing; getStringArray
                    // throws Resources.NotFoundException for 0 or any unknown id, so all four must
                    // be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean save = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    if (cancelled) {
                        // reported once, as cancelled, below
                        playlist = null;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        // The expander starts with the id and title, takes the remaining metadata
                        // from the loaded playlist, and expand plus build return a new playlist
                        // that replaces the local one.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // As with loading, cancellation wins over a successful result and the error
                    // broadcast carries the original playlist id.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep the expanded playlist in memory for later expanding or saving
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                // save a playlist
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever was last loaded, expanded or set; no playlist or no filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                // cancel the action
            } else if (ACTION_CANCEL.equals(action)) {
                // this is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when open succeeds and the file is fresh, else null with status
     * showing why. With maxAgeMillis 86,400,000 and a file modified two hours ago, age is
     * 7,200,000, so it is read and FRESH; modified thirty hours ago, age is 108,000,000, so it is
     * STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Calculate the current age of the playlist (how old it is)
                final long nowMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // On cancel or failure, nothing is read and status stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillis = nowMillis - loader.lastModifiedMillis;
                    // If the playlist is not too old, completely read it into a playlist object in memory
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {    // too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is a subclass of it and
                // would otherwise never reach this branch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces loader with one built around the playlist, so a cancel or onDestroy now targets the
     * save rather than an earlier load.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistSavedIntent);
                // Returning here skips the error status and broadcast that follow.
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The parameter shadows the field, hence this.status; commit writes synchronously, so a reader
     * in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;    // for checking from within the background thread
        // Used for checking from the UI thread...
        // Here we use SharedPreferences to allow any class that extends ContextWrapper to read the current
        // playlist manager status by reading the appropriate shared preferences file.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // Get an editor whose changes we must commit()
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Reads the latest PlaylistManager status from shared preferences
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name; setStatus only ever stores name() values.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // Determines whether the PlaylistManager is presently expanding a playlist
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Only as current as the last setStatus call; a service that stopped midway leaves its
        // last status, such as EXPANDING, in place.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // Determines whether the PlaylistManager is presently loading or expanding a playlist
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Determines whether the PlaylistManager is presently saving or expanding a playlist
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Same preference read as isLoadingOrExpanding, but matching SAVING instead of LOADING.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status field, so every caller sets the failure status first; a null filename or id
     * is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
