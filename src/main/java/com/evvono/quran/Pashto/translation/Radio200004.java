/*
 * Shows a playlist of audio and radio tracks and drives playback through a bound AudioService,
 * sending it play, pause, stop, previous and next intents and redrawing title, time, seek bar and
 * buttons from its broadcasts. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio200004_PlaylistManager, whose broadcasts install
 * the result. Binding AudioCacheService starts a CacheSyncTask that reconciles cache entries with
 * files on storage and with playback state. Row menus lead to a track info dialog filled by
 * background fetches, to sharing, to cache actions and to setting system sounds after permission
 * steps. onStart binds the services and registers receivers, and onStop undoes both.
 */
package com.evvono.quran.Pashto.translation;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar buttons and as both PlaylistAdapter
 * listeners, which is why refreshList passes this three times when it builds the adapter: row taps
 * arrive in onItemClick and row menus in onCreateContextMenu, each with the row index.
 */
public class Radio200004 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * One helper shared by every instance; the ad decision below is delegated to it with the value
     * "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override 
    protected final boolean isAdsEnabled() { return activityHelper.shouldShowAds(this, "none"); }
    @Override 
    protected final boolean isHomeActivity() { return false; }
    @Override 
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityType() { return "Radio"; }
    @Override protected final String getActivityTitle() { return getString(R.string.Radio200004_activity_title); }


    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private static boolean initialized = true;

    /**
     * Resource id of the app's label; -1 means not looked up yet, so onCreate resolves it once per
     * instance. Both share paths pass it to ResourceHelper.getLabel when they have no track text.
     */
    int appLabelId = -1;

    /**
     * Derives the text and icon color for the control bar. An override other than -1 wins;
     * otherwise the toolbar_theme attribute is resolved and its base color used, and if the
     * attribute resolves to 0, defaultTextColor keeps its current value, which on the first call
     * is the field's initial value. toolbarTextColor is then the same color with the alpha taken
     * from the themed value. Only defaultTextColor reaches the widgets below, and every lookup
     * tolerates a layout without that view.
     */
    private void applyToolbarColor(int toolbarForegroundOverride) {
        if (toolbarForegroundOverride != -1) {
            this.defaultTextColor = toolbarForegroundOverride;
        } else {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.defaultTextColor = ThemeUtils.getBaseColor(ThemeUtils.getThemedValue(this, resId));
            }
        }
        this.toolbarTextColor = this.defaultTextColor;
        // The attribute is resolved again here, so the alpha step also runs when an override was
        // given; with no theme attribute toolbarTextColor simply equals defaultTextColor.
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int alpha = ThemeUtils.getThemedValue(this, resId);
            this.toolbarTextColor = ThemeUtils.applyAlpha(alpha, this.defaultTextColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and transparency and replaces its color, so play, pause
        // and stop are recolored without separate drawables.
        if (playView != null) playView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        TextView titleTv = (TextView) findViewById(R.id.track_title);
        if (titleTv != null) titleTv.setTextColor(this.defaultTextColor);
        TextView timeTv = (TextView) findViewById(R.id.time_current);
        if (timeTv != null) timeTv.setTextColor(this.defaultTextColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Either argument may be -1 to mean no change. A tint other than -1 is stored and painted
     * behind the music_controls bar, and the text color, -1 or not, goes to applyToolbarColor,
     * which falls back to the theme on -1.
     */
    @Override
    protected final void applyThemeColors(int tint, int overlayTextColor) {
        if (tint != -1) {
            toolbarColor = tint;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(overlayTextColor);
    }

    /**
     * Lower-cases the fixed category, giving "radio_event" on every call.
     */
    private static String getEventName() {
        String cat = "Radio";
        return cat.toLowerCase() + "_event";
    }

    /**
     * Builds the screen in a fixed order: layout and toolbar from the base class, then the
     * inflated control bar, then button and list wiring, then restoring saved fields, then
     * choosing how the playlist is obtained, and finally ads, rotation and colors. The button
     * lookups must come after the stub is inflated, because the buttons live in radio_controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio200004_activity_title);

        // music_controls first names a ViewStub; after inflation the same id is found on the
        // inflated bar, which is the view applyThemeColors later colors.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Passing View.NO_ID as the inflated id lets the inflated root keep the id from its own
            // layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // A null result hides the stub so no empty slot is left in the layout.
            if (view == null) stub.setVisibility(View.GONE);
        }

        // Fields are only filled while still null, and each listener is attached only when the
        // view exists, so a layout missing one of these buttons does not fail here.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Later paths such as playTrack and the broadcast receivers read recyclerView without
        // checking for null, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = ResourceHelper.getAppLabelId(this);

        // pendingTrackInfo is true when the saved state held a track whose info was being fetched
        // or the info dialog was open; below it decides whether a saved playlist file may be up to
        // a day old or must be 0 milliseconds old.
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState. Missing keys give false, null or 0.
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastFailedStreamUrl = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            this.pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            pendingTrackInfo = pendingTrack != null || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // setTrackTitle also writes statusText back and finds the title view, so the restored
            // text reappears before the service connects.
            if (this.statusText != null)
                setTrackTitle(this.statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // A play request is not carried across recreation; refreshList and the audio connection
        // only act on it when it is true.
        this.playPending = false;

        // While the manager is still loading or expanding from an earlier start, no new request is
        // sent, and its result arrives by broadcast once onStart has registered the receiver. With
        // no saved state, expandability is computed here and copied into needRefreshAction by the
        // chained assignment; with saved state both keep their restored values. The spinner is
        // requested only while expanding.
        if (Radio200004_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio200004_track_types, R.array.Radio200004_track_files);
            if (Radio200004_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        } else {
            // Otherwise expandability decides the route. An expandable list is loaded
            // asynchronously and arrives through PLAYLIST_LOADED, or through PLAYLIST_NOT_LOADED
            // followed by expansion, and the refresh menu item is kept for it. A plain list is
            // built now from the files, titles, descriptions and types arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio200004_track_types, R.array.Radio200004_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // a saved playlist is reused for a day unless track info is being restored
                long maxAge = !this.showingTrackInfo && !pendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same id string, so a list built here and one produced by
                // the manager carry the same id.
                expander.id = "Radio200004/radio_playlist_715881_644395_200004";
                Playlist.PlaylistExpander tracks = expander
                        .addTracks(this, R.array.Radio200004_track_files, R.array.Radio200004_track_titles, R.array.Radio200004_track_descriptions, R.array.Radio200004_track_types);
                tracks.source = Playlist.Source.AUTOMATIC;
                // At this point both the local playlist and audioService are still null, so
                // getPlaylistMode yields SEQUENTIAL; repeat starts OFF.
                tracks.playbackMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = getClass().getName();
                this.playlist = tracks.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored; a missing display leaves lastRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors are applied last so the inflated control views already exist; -1 means take the
        // text color from the theme.
        applyToolbarColor(-1);
    }

    /**
     * True while the track info dialog is meant to be visible: set in showTrackInfo, cleared by
     * the dialog's OK and cancel, saved across recreation, and checked by onPrepareDialog before
     * it fills the views.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can refill a recreated dialog; trackInfoScrollY is the scroll offset of the
     * dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Compared with item urls by isNotLastFailedStream; a live url equal to it skips the
     * ShoutcastInfoDownloader fetch. volatile makes a write from any thread visible to reads on
     * the main thread.
     */
    volatile String lastFailedStreamUrl;
    /**
     * The item whose info is being fetched: set before DIALOG_GETTING_TRACK_INFO is shown, read by
     * onPrepareDialog, and cleared by clearTrackInfoFetch, the progress dialog's cancel and
     * onDestroy. trackInfoTask is the running fetch, kept so it can be cancelled.
     */
    AudioItem pendingTrack;
    Cancelable trackInfoTask;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart binds only while both are false, and onStop unbinds when either is set.
     */
    private AudioService audioService;
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    /**
     * The list shown on screen. After the audio connection it may be the very object the service
     * holds, so index and mode changes made here are seen by the service too.
     */
    private Playlist playlist;
    /**
     * playlistExpandable selects the manager route in onCreate and makes onRestart and onStop
     * load, expand or save through the manager; playPending asks refreshList or the audio
     * connection to start track 0.
     */
    private boolean playlistExpandable;
    private boolean playPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * Replaced in each onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady records
     * a spinner request made before the menu existed; refreshItem is that menu item, or null when
     * the menu is not built or has no refresh entry.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; changing a value loses
     * state saved under the previous key.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Dialog ids for the managed showDialog calls, a request code for the write-settings screen,
     * and three codes that serve both as permission request codes and as the sound type passed
     * through the row menu flow. Dialog ids and request codes are separate number spaces, so 2
     * appearing in both does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Reconnects what onStop released: reads the play mode, binds the audio and cache services,
     * registers the three receivers and refreshes the now-playing area. The connections report
     * back asynchronously, and the receivers must be registered before the playlist manager
     * broadcasts its result or that result is not received.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent carries the start action and PLAYER_TYPE 3, the same value the activity
        // writes into audioService.playerType elsewhere.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evvono.quran.Pashto.translation.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set only in onServiceConnected, so the cache service is bound here
        // whenever no connection has been reported yet.
        if (!cacheBound)
            bindService(new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, which keeps registrations paired with unregistrations across
        // repeated starts and stops.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvono.quran.Pashto.translation.broadcast.STATE_CHANGED");
            filter.addAction("com.evvono.quran.Pashto.translation.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvono.quran.Pashto.translation.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvono.quran.Pashto.translation.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvono.quran.Pashto.translation.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        // Listens for the outcome of SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvono.quran.Pashto.translation.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvono.quran.Pashto.translation.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Results of the manager's load, save and expand requests, and its errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // audioService is only cleared in onDestroy, so after a stop and restart this refreshes
        // from the previous service reference before the new connection arrives; on a first start
        // it does nothing.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are rechecked on restart. An EXPANDED status starts a new
        // expansion. SAVED reloads the file with a one-day limit.
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Radio200004_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves list scroll, player state and current track each time the screen leaves the
     * foreground, so refreshList can scroll back to the same row on the next load.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart and stops background work. An expandable playlist is handed to the manager
     * for saving unless the manager is already saving or expanding. The sync task is cancelled
     * because it reads this activity's fields; its loops check isCancelled before each item.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable)
            if (!Radio200004_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding when only bindRequested is set also covers a connection still pending; both
        // flags are cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The paused-time blink ends here; the next start's binding starts it again if the
        // service is still paused on this playlist.
        if (blinkTask != null) {
            blinkTask.stop();
            if (timeView != null)
                timeView.setVisibility(View.VISIBLE);
        }

        // Clearing the cached views makes setTrackTitle and the Stopped broadcast look them up
        // again, and a null titleView lets updateNowPlayingUi write the title afresh.
        this.titleView = null;
        this.seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Cancels a track info fetch still in flight and drops the item and the service reference; the
     * service itself was already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. pendingTrack is only stored when present, and
     * onCreate reads a missing entry as null. The scroll offset is read from the live dialog view
     * only while the dialog is showing; otherwise the key is not written and onCreate's default of
     * 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        outState.putString(STATE_LAST_BAD7_HTML, lastFailedStreamUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to build the playlist from resource arrays in the background. The Playlist
     * handed over carries only the id, modes and activity class, while the intent names the four
     * arrays and the file to save to, with SAVE_AFTER_EXPANDING set. The result comes back as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both paths hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio200004_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio200004/radio_playlist_715881_644395_200004";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.playbackMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = this.getClass().getName();
        // setCurrentPlaylist is a static handoff, so it must run before startService; the
        // manager's result is later read from the same place with getCurrentPlaylist.
        Radio200004_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILES_RES_ID", R.array.Radio200004_track_files);
        intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio200004_track_titles);
        intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio200004_track_descriptions);
        intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio200004_track_types);
        intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME", "Radio200004_playlist.json");
        intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Shows this.playlist, creating the adapter on first use and afterwards only swapping its
     * playlist, so the adapter instance and its listeners stay the same. The scroll position comes
     * from the listIndex value savePosition writes, 0 when none has been saved.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // A pending play starts the first track when the service has finished, or is paused on a
        // different playlist. The flag is cleared either way.
        if (this.playPending && this.playlist != null && this.audioService != null) {
            boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if ((this.audioService.isStopped()) ||
                    (this.audioService.isPaused() && !same))
                playTrack(0);
            this.playPending = false;
        }
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrack, which only starts playback
     * when the adapter's playlist returns an item for it.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            String eventName = getEventName();
            String eventInfo = getString(R.string.Radio200004_activity_title);
        }
    }

    /**
     * Selects the track in the local playlist, then, when both a service and an item for that row
     * exist, hands the whole playlist to the service and starts it with the play action and
     * TRACK_INDEX. Without a service the selection changes but nothing plays. The item is looked
     * up through the adapter's playlist, which refreshList keeps equal to this.playlist.
     */
    private void playTrack(int index) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);

            audioService.playerType = 3;

            // Autostart is turned off before the explicit command, as the pause, stop and restart
            // handlers also do.
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evvono.quran.Pashto.translation.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next updateNowPlayingUi write the new track's title.
            this.titleView = null;
            // When not yet connected, the play intent doubles as the bind intent and
            // audioConnection refreshes the UI on arrival; when connected the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE in the shared AudioActivity preferences file with a synchronous commit. A null
     * or empty message means no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.evvono.quran.Pashto.translation.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object once the audio connection has adopted it, and stores it under PLAYLIST_MODE in the
     * same preferences file.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null)
            this.playlist.playbackMode = mode;
        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null)
            list.playbackMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.evvono.quran.Pashto.translation.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Precedence is the local playlist's mode, then the bound service's, then SEQUENTIAL. For
     * example, in onCreate neither exists yet, so a list built there starts SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
            mode = this.playlist != null ? playlist.playbackMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, as with an empty list
     * or a row taller than the list, in this activity's private preferences, where refreshList
     * reads listIndex. With a playlist, its state name and current index are stored too.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * shareAllowed adds the share entry to row menus; shareMenuVisible keeps the share item in the
     * options bar.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Trims the inflated menu to what this screen supports. Share is forced into the action bar
     * with its icon, or removed. The refresh item is kept only when needRefreshAction is set, and
     * a spinner requested before the menu existed is applied here, which is why showRefreshSpinner
     * records startProgressWhenReady when refreshItem is still null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                showRefreshSpinner();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that set handled return true; the rest fall through to super, so the shuffle items,
     * and repeat items without a playlist, are also offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text comes first from the service's loaded track: its title, unless that
            // equals no_track, plus its url when the item allows it. Failing that, the local
            // current item goes through buildShareText. As a last resort a generic message uses
            // the app label.
            case R.id.share: {
                // For example, a loaded track titled Morning Show whose item allows its url gives
                // the listening_to text for Morning Show, a space, then the item's uri; a title
                // equal to no_track leaves only the uri.
                String shareText = "";
                if (audioService != null && audioService.hasTrackLoaded()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = buildShareText(currentItem);
                }

                // Empty when nothing is loaded and the playlist has no current index, or when the
                // loaded track has neither a usable title nor a shown url.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceHelper.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                handled = true;
                break;
            }

            // Sends the stop action only when a service is bound, but reports the item handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll position first so the rebuilt list can scroll back to it, then
            // starts expansion with its spinner.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                String eventName2 = getEventName();
                String eventInfo2 = getString(R.string.Radio200004_activity_title);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This screen always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default: break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound and its playlist has the same id as the local one;
     * receivers and the previous and next buttons use it to tell whether the service is working on
     * this screen's list.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * While a flag is false, its entry is left out of row menus and the matching group in
     * onContextItemSelected does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same test setAsSound repeats.
            if (this.ringtoneAllowed)
                if (hasPhoneService())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (this.notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (this.alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (this.shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * getItemId carries the track index set in onCreateContextMenu, and -1 goes to super. Each
     * group in the switch reports true even when its guards do nothing; any other group returns
     * super's answer directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {

                // With write-settings access the storage permission step runs next; without it the
                // settings screen is requested first and onActivityResult resumes with the storage
                // step. For example, notification sound on track 4 without access shows the
                // settings dialog with pendingPermissionType 2 and pendingPermissionTrack 4.
                case 1:
                    if (this.ringtoneAllowed)
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                        else
                            requestSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    break;

                case 2:
                    if (this.notificationAllowed)
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        else
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    break;

                case 3:
                    if (this.alarmAllowed)
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        else
                            requestSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    break;

                case 4: {
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceHelper.getLabel(this, appLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }

                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch for pendingTrack.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.trackType.isLiveStream();
                            this.pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // download and play
                case 11:
                    // Only downloadable items that are not live streams are queued. When bound,
                    // the service is called directly, its last flag being the autoplay choice;
                    // when unbound, a DOWNLOAD intent carries the same choice in AUTOPLAY.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (this.cacheService != null)
                                this.cacheService.download(audioItem.uri, false, true);
                            else {
                                Intent cacheIntent = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            String eventName = getEventName();
                            String eventInfo = getString(R.string.Radio200004_activity_title);
                        }
                    }
                    break;

                // download for later
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (this.cacheService != null)
                                this.cacheService.download(audioItem.uri, false, false);
                            else {
                                Intent cacheIntent = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // cancel download
                case 13:
                    // Needs the bound service; there is no intent route for cancelling.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // play
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    String eventName = getEventName();
                    String eventInfo = getString(R.string.Radio200004_activity_title);
                    break;
                }

                // pause
                case 16:
                    // Acts only when the service is on this playlist and the row is its current
                    // track; other rows are ignored. The stop case below follows the same rule.
                    if (audioService != null && this.playlist != null) {
                        boolean playingPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex);
                        if (playingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent2);
                        }
                    }
                    break;

                // stop
                case 17:
                    if (audioService != null && this.playlist != null) {
                        boolean playingPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex);
                        if (playingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent2);
                        }
                    }
                    break;

                // restart from the beginning
                case 18:
                    // For the service's current row the service seeks to 0; in either case, with
                    // the cache service bound, 0 is written under that track's uri with putInt.
                    // The list is redrawn only when something was sought or written.
                    if (audioService != null && this.playlist != null) {
                        boolean playingPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex);
                        boolean needsUpdate = false;
                        if (playingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (this.cacheService != null)
                                this.cacheService.putInt(this.playlist.getUri(trackIndex), 0);
                            needsUpdate = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.putInt(this.playlist.getUri(trackIndex), 0);
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // delete cached file
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // When bound, the cached file is deleted directly; otherwise a DELETE
                            // intent starts the cache service for it.
                            if (this.cacheService != null)
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent cacheIntent = new Intent("com.evvono.quran.Pashto.translation.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default: return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Only the first entry is checked and requested, so onRequestPermissionsResult reads only
     * grantResults[0].
     */
    private static final String[] STORAGE_WRITE_PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The sound type and track a permission flow is working on; -1 in both means none. They
     * survive the dialogs and the settings screen so the result callbacks know what to set, and
     * the paths that end a flow, by grant, denial or cancel, reset them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Records the pending request, then acts at once when storage write access is already granted,
     * or asks for it, through an explanation dialog when the platform says one should be shown.
     * The sound type is the request code given to the system, so onRequestPermissionsResult maps
     * it straight back to ringtone, notification or alarm.
     */
    private void requestStoragePermission(int type, final int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;
        int state = ContextCompat.checkSelfPermission(this, STORAGE_WRITE_PERMISSIONS[0]);
        if (state != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, STORAGE_WRITE_PERMISSIONS[0])) {

                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than type so the request code matches what
                                // is pending.
                                ActivityCompat.requestPermissions(Radio200004.this, STORAGE_WRITE_PERMISSIONS, pendingPermissionType);
                                break;
                            default :
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio200004.this, STORAGE_WRITE_PERMISSIONS, type);
            }
        } else {
            // For example, alarm on track 2 with access granted calls setAsSound(2, TYPE_ALARM)
            // and then clears both pending fields.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by which; a cancel outside the buttons
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(String msg,
                                     DialogInterface.OnClickListener buttonListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 set the sound for the pending track when the single requested permission was
     * granted; a denial does nothing more. The pending fields are reset for every code, including
     * those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Shows an explanation and, on OK, opens the system screen where the user can let this app
     * modify system settings, with result code REQUEST_WRITE_SETTINGS. The pending fields are kept
     * until onActivityResult, which continues with the storage step.
     */
    private void requestSettingsPermission(final int type, final int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evvono.quran.Pashto.translation"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default :
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, buttonListener, cancelListener);
    }

    /**
     * From API 23 writing system settings needs an explicit user grant, checked with
     * Settings.System.canWrite; earlier versions have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Receives the item and, for live streams, its server info or null, once a fetch has finished.
     * The fetch state is cleared at once, and the dialog work is posted to the handler created on
     * the main thread, so it runs there whichever thread calls this. Artist, album and year are
     * blanked, leaving title, server details and description, and the scroll offset is reset so
     * the dialog opens at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        clearTrackInfoFetch();

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() is what is passed when a live url matched
                    // lastFailedStreamUrl. It is compared by reference here and means no server
                    // details.
                    // With a song title, the title becomes "Station" + NL + NL + "Song".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String NL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + NL + NL + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A nonzero status picks the online label. For example, status 1 with 12
                        // current and 9 unique listeners gives the online label, then the
                        // current_listeners line filled with 12 and 9, then the peak, max and
                        // bitrate lines.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + NL + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + NL + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + NL + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + NL + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showDialog(DIALOG_TRACK_INFO);

                    boolean isNotLastFailed = isNotLastFailedStream(item.uri);
                }
            });
        }
    }

    /**
     * Drops the running fetch and its item once its answer is in.
     */
    void clearTrackInfoFetch() {
        this.trackInfoTask = null;
        this.pendingTrack = null;
    }

    /**
     * Zero makes onPrepareDialog scroll the dialog back to the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is built anew for the next item.
     */
    void resetTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * True only for a non-null url that differs from lastFailedStreamUrl; a null url counts as not
     * new.
     */
    private boolean isNotLastFailedStream(String url) {
        boolean isNew = url != null && !url.equals(this.lastFailedStreamUrl);
        return isNew;
    }

    /**
     * The inflated body of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Builds the two managed dialogs. The platform calls this once per id and reuses the dialog
     * until removeDialog, while onPrepareDialog runs on every showDialog; that is why the info
     * dialog is filled there and why the progress dialog is removed after each fetch so the next
     * one is built again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps onSaveInstanceState
                                // from recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task, drops the item and removes the
                // dialog; without a task the cancel only dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch behind the progress
     * dialog. In the info dialog each of the artist, album, year, server and description sections
     * is shown with its heading and divider when its text is non-empty, and all three views are
     * hidden otherwise, so an empty field leaves no gap. The title falls back to
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                            titleText.setText(this.trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View scHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) scHeading.setVisibility(View.VISIBLE);
                        if (scLine != null) scLine.setVisibility(View.VISIBLE);
                        if (scText != null) {
                            scText.setText(this.trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) scHeading.setVisibility(View.GONE);
                        if (scLine != null) scLine.setVisibility(View.GONE);
                        if (scText != null) scText.setVisibility(View.GONE);
                    }
                    View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null) descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(this.trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out; it
                            // happens only when there is a description, and uses the offset saved
                            // in onSaveInstanceState or the 0 set by resetTrackInfoScroll.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descHeading != null) descHeading.setVisibility(View.GONE);
                        if (descLine != null) descLine.setVisibility(View.GONE);
                        if (descText != null) descText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // pendingTrack is restored in onCreate, so a progress dialog brought back after
                // recreation starts its fetch again from here.
                final AudioItem item = this.pendingTrack;
                if (item != null) {
                    // For live items, only a url that differs from lastFailedStreamUrl is queried
                    // with ShoutcastInfoDownloader. A matching url shows the dialog at once with no
                    // server details.
                    if (item.trackType.isLiveStream()) {
                        if (isNotLastFailedStream(item.uri)) {
                            this.pendingTrack = item;

                            ShoutcastInfoDownloader task = new ShoutcastInfoDownloader(new Radio200004DownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrack = item;

                        // Asset items are read through a descriptor from the app's assets, under
                        // the playlist folder when one is set: folder audio and uri track1.mp3
                        // open audio/track1.mp3. If opening fails, the fetch state is cleared and
                        // Radio200004BasicInfoRunnable is posted for the item instead.
                        if (item.isAsset()) {
                            MetadataTask task = new MetadataTask(new Radio200004TrackInfoCallback(this, item));
                            trackInfoTask = task;
                            try {
                                String audioPath = item.uri;
                                String folder = this.playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    audioPath = folder + "/" + audioPath;
                                AssetFileDescriptor fd = getAssets().openFd(audioPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                clearTrackInfoFetch();
                                if (this.handler != null)
                                    this.handler.post(new Radio200004BasicInfoRunnable(this, item));
                            }
                        } else {
                            // Other items are fetched from their uri by
                            // Podcast29314_RemoteTrackInfoTask, which reports to the same callback
                            // type as asset metadata.
                            Podcast29314_RemoteTrackInfoTask task = new Podcast29314_RemoteTrackInfoTask(new Radio200004TrackInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // Without a pending item there is nothing to wait for, so the progress dialog
                    // is removed by a posted call.
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise the phone type decides, so a
     * device reporting PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telMgr != null ? telMgr.getPhoneType() : -1;
        boolean hasPhone = telMgr == null || phoneType != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * The result of the write-settings screen is judged by checking access again, not by
     * resultCode. When access is granted and a request is pending, the flow moves on to the
     * storage permission; otherwise the pending fields are reset.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1)
                    requestStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream and, for ringtones, that the device has
     * telephony, toasting the matching error at the first failure. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhoneService();
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evvono.quran.Pashto.translation.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evvono.quran.Pashto.translation.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.evvono.quran.Pashto.translation.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds the text placed inside listening_to. A titled item gets its non-empty artist, album
     * and year in parentheses, comma-separated in that order, then a space and its uri when
     * showUrl allows: title T, artist A, no album, year Y gives T (A, Y). Without a title the uri
     * alone is used, whether or not showUrl allows it. With no item, or no title and no uri, the
     * inner text is empty, but the listening_to wrapper is still returned.
     */
    private String buildShareText(AudioItem item) {
        String shareTitle = "";
        if (item != null) {
            shareTitle = item.title;
            if (shareTitle != null && shareTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    shareTitle += " (";
                    if (hasArtist) {
                        shareTitle += artist;
                        if (hasAlbum)
                            shareTitle += ", " + album;
                        if (hasYear)
                            shareTitle += ", " + year;
                    } else if (hasAlbum) {
                        shareTitle += album;
                        if (hasYear)
                            shareTitle += ", " + year;
                    } else if (hasYear) {
                        shareTitle += year;
                    }
                    shareTitle += ")";
                }
                if (item.showUrl()) {
                    if (shareTitle.length() > 0)
                        shareTitle += " ";
                    shareTitle += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                shareTitle = item.uri;
            } else {
                shareTitle = "";
            }
        }
        String shareMessage = getString(R.string.listening_to, shareTitle);
        return shareMessage;
    }

    /**
     * Replaces the refresh action with the refresh_progress layout when the item exists; before
     * the menu is built it records the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh action and drops any deferred request.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws title, elapsed time and buttons only when the service is on this playlist. The title
     * is written only while titleView is null, as onStop and playTrack leave it, so a title set by
     * NOW_PLAYING_TEXT_CHANGED is not overwritten on every call. A position of -1 shows 0:00, and
     * while playing progressUpdater is scheduled a second later and keeps rescheduling itself.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlaybackActive()) {
            if (this.audioService.hasTrackLoaded()) {
                if (this.titleView == null)
                    setTrackTitle(this.audioService.getTrackTitle());

                int position = this.audioService.getPosition();
                String positionText;
                if (position != -1)
                    positionText = TimeFormatter.format(position);
                else
                    positionText = "0:00";
                setTimeText(positionText);

                if (this.audioService.isPlaying())
                    if (this.timeView != null)
                        this.timeView.postDelayed(this.progressUpdater, 1000);
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMillis; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.action.LOAD", null, this, Radio200004_PlaylistManager.class);
        intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME", "Radio200004_playlist.json");
        intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the list to save from the static setCurrentPlaylist handoff, which must
     * happen before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.action.SAVE", null, this, Radio200004_PlaylistManager.class);
        intent.putExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.FILENAME", "Radio200004_playlist.json");
        Radio200004_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service holds this.playlist itself, no index work is needed. A service
                // list with a different id is left alone and the new list is not handed over.
                // Otherwise the service's index is kept if its item still matches the service's
                // current item; if not, the current item is looked up in the new list, first as an
                // item, then by uri. For example, with the playing track moved from row 3 to row
                // 5, index becomes 5.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOf(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state into the new list before handing it over, so
                // its state matches what is actually playing.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Also reached when the service has no list yet, in which case the new list goes over
            // without index or state changes.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * cacheService is set when the cache connection arrives and keeps its reference after a
     * disconnect; cacheBound tracks the connection itself.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStore cacheStore;

    /**
     * The reconciliation started on each cache connection; onStop cancels it and nulls the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Reconciles the cache service's entry for every playlist item off the main thread and reports
     * whether anything changed, so onPostExecute can redraw the list once. owner must be set
     * before execute, as the cache connection does, because every field access goes through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio200004 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (this.owner.playlist != null && this.owner.cacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                // This local cacheStore is the bound cache service, not the activity field of the
                // same name.
                AudioCacheService cacheStore = this.owner.cacheService;
                if (this.owner.audioService != null) {
                    boolean playingPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service is on another list, current is AudioItem.empty(); the
                    // checks below pair itemIsCurrent with playingPlaylist, so no item counts as
                    // current then.
                    AudioItem current = playingPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

                    int c = this.owner.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it between items.
                    for (int i = 0; i < c && !isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrent = item.matches(current);

                            if (cacheStore.contains(url)) {
                                CacheItem cacheItem = cacheStore.getItem(url);
                                // A downloaded entry stays marked only while storage is available
                                // and its cached file still exists. Otherwise putBoolean(url, false)
                                // is written and the change counted.
                                boolean checkFile = cacheItem.downloaded;

                                if (checkFile) {
                                    boolean keep = storageAvailable && this.owner.cacheService != null && url != null && url.length() > 0 && (new File(this.owner.cacheService.getFilePath(url))).exists();
                                    if (!keep) {
                                        cacheStore.putBoolean(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued entries start downloading if the
                                // item allows it and is not live. Entries marked PLAYING or
                                // STREAMING that are not the service's current item on this list
                                // are set back to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        cacheStore.download(item.uri, false, false);
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    boolean playingItem = false;
                                    if (playingPlaylist && itemIsCurrent)
                                        playingItem = true;
                                    if (!playingItem) {
                                        cacheStore.putItem(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's entry is then set from the service: playing while
                            // streaming gives STREAMING, playing otherwise PLAYING, paused PAUSED;
                            // a stopped service leaves the entry unchanged.
                            if (playingPlaylist && itemIsCurrent)
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        cacheStore.putItem(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheStore.putItem(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    cacheStore.putItem(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled.
                    int c = this.owner.playlist.size();
                    for (int i = 0; i < c && !isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheStore.contains(url)) {
                                CacheItem cacheItem = cacheStore.getItem(url);
                                boolean checkFile = cacheItem.downloaded;

                                if (checkFile) {
                                    boolean keep = storageAvailable && this.owner.cacheService != null && url != null && url.length() > 0 && (new File(this.owner.cacheService.getFilePath(url))).exists();
                                    if (!keep) {
                                        cacheStore.putBoolean(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.owner.playlist != null && this.owner.cacheService == null)
                    changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished without being cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looked up lazily by the helpers below; onStop drops seekBar and titleView so they are found
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it touch
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flashes the elapsed time while paused by flipping its visibility on each tick. Each place
     * that stops the blink also sets the time view back to VISIBLE, so it is not left hidden.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkOn)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The last text put in the title area by setTrackTitle, saved across recreation and compared
     * with no_track by the Stopped and NOW_PLAYING_TEXT_CHANGED handlers.
     */
    private String statusText;
    private int lastRotation = -1;

    /**
     * Updates seek bar and time from the service and reposts itself every 1000 ms while the
     * service is playing, on whichever view it updated. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                    }
                    setTimeText(positionText);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1)
                        positionText = TimeFormatter.format(position);
                    else
                        positionText = "0:00";
                    setTimeText(positionText);
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local list to the service and starts it at the list's current index,
            // or at 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evvono.quran.Pashto.translation.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getEventName();
                    String eventInfo = getString(R.string.Radio200004_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null)
                        adapter2.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null)
                        adapter2.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
                // reports, with a toast for the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list the mode is
                // taken as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default: break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvono.quran.Pashto.translation.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evvono.quran.Pashto.translation.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's answers to loadPlaylist, expandPlaylist and savePlaylist and installs
     * the resulting list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced: true when a service is bound and either
                // holds no list or holds one with the old list's id.
                boolean playlistSame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while playlist is still the old list, so the new one keeps the shuffle mode
                // in use; repeat is reset to OFF.
                Playlist.ShuffleMode playbackMode = getPlaylistMode();

                Playlist result = Radio200004_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // If the service sits paused on this list, the time starts blinking, as after
                    // a fresh connection.
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if ("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Installs the list as for a load, but without saving, since expandPlaylist asked
                // the manager to save after expanding, and without the now-playing refresh. The
                // spinner is hidden whether or not a list came back.
                boolean playlistSame = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaylistMode();

                Playlist result = Radio200004_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evvono.quran.Pashto.translation.Radio200004.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.evvono.quran.Pashto.translation.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a name outside PlaylistStatus; only ERROR_EXPANDING hides
                    // the spinner, other errors leave it.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default: break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last tint from applyThemeColors, painted behind the control bar.
     */
    private int toolbarColor;

    private int defaultTextColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Mirrors the service's broadcasts on screen, ignoring all of them unless the service is on
     * this playlist, so playback of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.evvono.quran.Pashto.translation.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.STATE");
                    int type = intent.getIntExtra("com.evvono.quran.Pashto.translation.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Playing refreshes everything and stops the blink; Paused swaps the
                        // buttons and starts it; Preparing shows the new title and resets time and
                        // seek bar; Stopped resets them and blanks the title unless it already
                        // shows no_track.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayButtons(true);

                            if (blinkTask != null) {
                                if (timeView != null) {
                                    blinkTask.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayButtons(false);

                            if (blinkTask != null)
                                blinkTask.start();
                            break;
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getTrackTitle());
                            updatePlayButtons(true);

                            if (blinkTask != null)
                                if (timeView != null) {
                                    blinkTask.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayButtons(false);

                            if (blinkTask != null)
                                if (timeView != null) {
                                    blinkTask.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default: break;
                    }

                    // Every state change redraws the list so the rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.evvono.quran.Pashto.translation.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION is read as 0 when absent.
                        int position = intent.getIntExtra("com.evvono.quran.Pashto.translation.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.evvono.quran.Pashto.translation.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.evvono.quran.Pashto.translation.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Text arriving while the service is stopped is
                    // blanked unless the title already shows no_track: after Stopped has set the
                    // title to empty, a late text is shown as empty too.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.evvono.quran.Pashto.translation.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.evvono.quran.Pashto.translation.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE");
                    // A non-null error message replaces the title.
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    private Toast toast = null;

    /**
     * Reuses one Toast so a new message replaces the one on screen rather than queuing behind it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {

                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Shows play or pause, never both: pause only when playing is true and the service is on this
     * list. Missing buttons are looked up again first.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isPlaybackActive();
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            if (isPlaying)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (isPlaying)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * statusText is updated even when no title view exists, so saved state still holds the text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null)
            this.titleView = (TextView) findViewById(R.id.track_title);
        if (this.titleView != null)
            this.titleView.setText(title);
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Takes the service from the ServiceBinder, points it at this screen's cache file, then starts
     * a fresh CacheSyncTask with its owner set before execute. The file switch must come first,
     * because the sync reads entries from whichever file is active.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCacheFile("Radio200004_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio200004.this;
            cacheTask.execute();
        }

        // Only the flag and the cacheStore field are cleared; cacheService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Stores the service, refreshes the now-playing area and starts the blink when it is paused on
     * this list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlaybackActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            // A non-empty service list with this list's id replaces the local one, so activity,
            // adapter and service share one Playlist object; an empty or missing service list is
            // given the local one. A non-empty list with another id is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A pending play starts the first track once the connection is up.
                if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

}
