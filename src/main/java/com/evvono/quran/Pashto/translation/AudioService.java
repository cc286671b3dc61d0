/*
 * Owns one MediaPlayer that is reused for every track. load resets it, sets the data source and
 * prepares it asynchronously, and onPrepared applies any pending seek and starts. playbackState,
 * mirrored into the playlist by setState, decides the notification, the position ticks and what
 * each action does. Audio focus is requested before loading and starting, and a focus loss ducks
 * or pauses through resumeState. While the playlist is active, each item's state and position are
 * recorded in the bound AudioCacheService, and completion moves on through the playlist when
 * autoStart allows.
 */
package com.evvono.quran.Pashto.translation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;

/**
 * Plays the playlist it is given with a MediaPlayer. Screens start it with the audio actions,
 * bind to it through ServiceBinder and follow it through the STATE_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts. A track the cache holds a
 * downloaded copy of plays from that file instead of the stream.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, FocusCallback {

    /**
     * Preparing lasts from load until onPrepared or an error; Stopped also covers the state before
     * anything is loaded.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Audio focus as the service holds it: Paused and Ducked mean focus was lost while playing
     * and playback comes back when it is gained again.
     */
    enum ResumeState {
        /**
         * None means focus is not held, or a loss came while not playing; Granted means focus is
         * held, so restorePlayState asks no more.
         */
        None, Granted, Paused, Ducked
    }

    private static final String PREFIX = "com.evvono.quran.Pashto.translation.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    private static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * On Android O and later, the channel is created at low importance on every notification
     * update.
     */
    private static final String CHANNEL_ID = "playback";
    /**
     * Interval between position broadcasts while playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;
    /**
     * Volume for both channels while ducked; start and a focus gain set it back to 1.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /** 2 for the podcast screens, 3 for the radio screen. */
    public int playerType;
    /**
     * Stays -1 until a playlist track is played, and becomes -1 again after loadUrl;
     * moveInPlaylist uses it to bring the playlist back to the held track.
     */
    int currentIndex = -1;
    PlaybackState playbackState = PlaybackState.Stopped;
    ResumeState resumeState = ResumeState.None;
    PlayerCapabilities capabilities;
    AudioFocusController controller;
    /**
     * Null until the bind to AudioCacheService connects, so an early play finds no cached copy and
     * records nothing.
     */
    CacheStore cacheStore;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The path or url last handed to load; it is kept after stop, which is why hasTrackLoaded also
     * checks the state.
     */
    private String source;
    private MediaPlayer player;
    private boolean streaming;
    private boolean playingFromCache;
    private boolean playlistActive;
    private boolean autoStart = true;
    /**
     * Milliseconds to seek to once prepared, or -1 for none; onPrepared applies only values above
     * 0.
     */
    private int pendingSeek = -1;
    private boolean cacheBound;
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable re-posts itself only while Playing, so any other state ends the loop at
            // its next tick.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service held by the binder's serviceRef is used as the store; any other binder
            // leaves cacheStore null.
            cacheStore = binder instanceof ServiceBinder ? (CacheStore) ((ServiceBinder<?>) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheStore = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The controller reports focus changes back through onFocusLost and onFocusGained.
        controller = new AudioFocusController(this, this);
        // BIND_AUTO_CREATE creates the cache service if needed; the result is kept so onDestroy
        // unbinds only a bind that succeeded.
        cacheBound = bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // stop records STOPPED and removes the notification before the player is released.
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service, through which screens call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // START only sets the player type; playback needs a separate PLAY.
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            } else if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            }
        }
        // After the process is killed, the service is not restarted and no intent is redelivered.
        return Service.START_NOT_STICKY;
    }

    //region actions and codes

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_SKIP;
    }

    public String getPreviousAction() {
        return ACTION_REWIND;
    }

    /** Notification id while playing. */
    int getPlayingCode() {
        // Separate ids for playing and paused let updateNotification cancel one while showing the
        // other.
        return 3;
    }

    /** Notification id while paused. */
    int getPausedCode() {
        return 4;
    }

    //endregion

    //region playlist and state

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A playlist other than the one held turns auto start back on; the radio turns it off for its own. */
    public void setPlaylist(Playlist playlist) {
        // isSamePlaylist decides whether the playlist counts as the one already held.
        if (playlist == null || !playlist.isSamePlaylist(this.playlist)) {
            autoStart = true;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = playbackState;
        }
    }

    /**
     * While active, the cache keeps the state of the item played (PLAYING or STREAMING, PAUSED,
     * STOPPED) and its position, as the podcast screens read them.
     */
    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    /** The radio screen turns it off, so a station that ends is not followed by the next station. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.playbackMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The player's capabilities are known once its source is prepared. */
    public boolean isPrepared() {
        return capabilities != null;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    public boolean hasTrackLoaded() {
        return source != null && playbackState != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current item's title, else its source, else empty. */
    public String getTrackTitle() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return source != null ? source : "";
    }

    /** Position in ms, or -1 when nothing is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when nothing is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (capabilities != null && capabilities.supports(PlayerCapabilities.Capability.SEEK_TO)) {
            // Seeking goes through the capabilities, which exist only while prepared. During
            // Preparing the seek is kept for onPrepared, and in any other state it is dropped.
            capabilities.seekTo(ms);
        } else if (playbackState == PlaybackState.Preparing) {
            pendingSeek = ms;
        }
    }

    void setState(PlaybackState state) {
        playbackState = state;
        // Keeps playlist.state equal to playbackState for the playlist held.
        if (playlist != null) {
            playlist.state = state;
        }
    }

    /** Tells the screens the current state. */
    void updateState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, playbackState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // May be null, for example after loadUrl.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        send(intent);
    }

    /**
     * The item's state, with the player's position while it plays or pauses, as the screens record
     * it; a stop keeps the position that the screens saved. An item already stopped is left as it
     * is, so a download recorded since stays.
     */
    private void recordCacheState(CacheItem.CacheState state) {
        if (playlistActive && cacheStore != null && currentItem != null && playbackState != PlaybackState.Stopped) {
            // getPosition also gives -1 when not prepared, as in a stop during Preparing, and then
            // only the state is recorded.
            int position = state != CacheItem.CacheState.STOPPED ? getPosition() : -1;
            if (position != -1) {
                cacheStore.putItemWithPosition(currentItem.uri, position, state);
            } else {
                cacheStore.putItem(currentItem.uri, state);
            }
        }
    }

    //endregion

    //region playback

    /**
     * Plays the TRACK_INDEX item (or the playlist's current one), from SEEK_TO when given. The
     * item already loaded resumes where it is instead of loading again.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // -1 means playing the playlist's current item.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1 && playlist != null) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // The same uri as the loaded, unstopped item is not reloaded; for example, choosing the
        // track paused at 40 s resumes at 40 s unless SEEK_TO is given.
        if (item != null && currentItem != null && playbackState != PlaybackState.Stopped
                && item.uri != null && item.uri.equals(currentItem.uri)) {
            currentIndex = index;
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            // While still Preparing, onPrepared does the start and applies the seek kept in
            // pendingSeek.
            if (isPrepared()) {
                start();
            }
        } else if (item != null) {
            playTrack(index, seekTo);
        } else if (source != null && playbackState == PlaybackState.Paused) {
            start();
        }
    }

    /**
     * byUser is false when a focus loss pauses; onFocusLost sets Paused after this returns so that
     * a later gain can resume.
     */
    void pause(boolean byUser) {
        if (byUser && resumeState == ResumeState.Paused) {
            // A later focus gain must not undo the user's pause.
            resumeState = ResumeState.None;
        }
        // Only a prepared, playing player pauses; otherwise nothing changes and nothing is
        // broadcast.
        if (isPrepared() && playbackState == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
            onTrackPaused();
            recordCacheState(CacheItem.CacheState.PAUSED);
            updateState();
            // A last position broadcast, since the position loop ends with the pause.
            broadcastPosition();
        }
    }

    void stop() {
        // Recorded before the state changes, because recordCacheState ignores a service that is
        // already Stopped.
        recordCacheState(CacheItem.CacheState.STOPPED);
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            // reset keeps the MediaPlayer for reuse; only onDestroy releases it.
            player.reset();
        }
        // Clearing capabilities makes isPrepared false, so getPosition and getDuration return -1
        // from here on.
        capabilities = null;
        pendingSeek = -1;
        setState(PlaybackState.Stopped);
        onTrackStopped();
        removeNotification();
        updateState();
    }

    /** Next track as the playlist's modes give it; playback stops when there is none. */
    void skip() {
        // The playlist's next returns false when there is no next track, and then playback stops.
        if (moveInPlaylist(true, Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    /** Previous track; at the first track, without repeating all tracks, that track starts again. */
    void rewind() {
        // The result of previous is not checked; whatever track the playlist then points at is
        // played from 0.
        moveInPlaylist(false, Playlist.AdvanceReason.MANUAL);
        if (playlist != null && playlist.getCurrentItem() != null) {
            playTrack(playlist.getCurrentIndex(), 0);
        }
    }

    /** Plays the url in the intent's data on its own, outside the playlist. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            currentIndex = -1;
            currentItem = null;
            playingFromCache = false;
            // Any url starting with http, https included, counts as streaming in the cache state.
            streaming = url.startsWith("http");
            load(url, false);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Asks for audio focus unless it is already held. */
    void restorePlayState() {
        if (resumeState != ResumeState.Granted) {
            // When focus is refused, resumeState stays as it was and the next load or start asks
            // again.
            if (controller != null && controller.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                resumeState = ResumeState.Granted;
            }
        }
    }

    private void start() {
        restorePlayState();
        // Full volume undoes any duck left from an earlier focus loss.
        player.setVolume(1f, 1f);
        player.start();
        setState(PlaybackState.Playing);
        onTrackStarted();
        // Recorded after setState(Playing), since recordCacheState skips a Stopped service; a web
        // track that was not downloaded is recorded as STREAMING.
        recordCacheState(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        updateState();
        // Removing before posting keeps a single position loop; the first broadcast goes out at
        // once.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /** Moves the playlist on from the track the service holds, which screens may have moved away from. */
    private boolean moveInPlaylist(boolean forward, Playlist.AdvanceReason reason) {
        if (playlist == null) {
            return false;
        }
        // The held track is restored first so next and previous count from it; -1, as after
        // loadUrl, leaves the playlist's own index.
        if (playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
        }
        return forward ? playlist.next(reason) : playlist.previous();
    }

    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        currentIndex = index;
        playlist.setCurrentIndex(index);
        // Records the outgoing track as STOPPED before currentItem becomes the new one.
        recordCacheState(CacheItem.CacheState.STOPPED);
        currentItem = item;
        pendingSeek = seekTo;
        String path = item.uri;
        playingFromCache = false;
        // A downloaded copy is used only if its file still exists; otherwise the uri plays as
        // usual.
        if (cacheStore != null && cacheStore.isDownloaded(item.uri)) {
            String file = cacheStore.getFilePath(item.uri);
            if (file != null && file.length() > 0 && new File(file).exists()) {
                path = file;
                playingFromCache = true;
            }
        }
        // For example, an http uri that was not downloaded streams, while the same uri with its
        // file on disk does not.
        streaming = !playingFromCache && !item.isLocalFile() && !item.isAsset();
        if (item.isAsset() && playlist.folder != null && playlist.folder.length() > 0) {
            // Asset names are relative to the playlist folder; for example, folder "audio" and uri
            // "1.mp3" open "audio/1.mp3".
            path = playlist.folder + "/" + path;
        }
        String oldSource = source;
        // A cached copy is a file path, so it opens as a uri even when the item is an asset.
        load(path, !playingFromCache && item.isAsset());
        onSourceChanged(oldSource);
        onTrackUpdate(getTrackTitle(), 0);
    }

    private void load(String path, boolean asset) {
        handler.removeCallbacks(positionUpdater);
        source = path;
        capabilities = null;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            // reset returns a used player to idle so setDataSource may be called again.
            player.reset();
        }
        // Focus is requested before preparing; the start in onPrepared asks only if it was not
        // granted here.
        restorePlayState();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (asset) {
                AssetFileDescriptor fd = getAssets().openFd(path);
                // The offset and length pick the asset out of the package; the caller may close
                // the descriptor once setDataSource returns.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(this, Uri.parse(path));
            }
            // The state and notification switch to Preparing only after the data source is
            // accepted.
            setState(PlaybackState.Preparing);
            onBufferingStarted();
            updateState();
            // onPrepared or onError follows later, on the player's callbacks.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure here is reported as a playback error, which stops playback and
            // broadcasts ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The second argument is true only when the source reports a positive duration.
        capabilities = new PlayerCapabilities(mediaPlayer, mediaPlayer.getDuration() > 0);
        // Only a seek above 0 is applied; 0 and -1 both start at the beginning.
        if (pendingSeek > 0) {
            capabilities.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        handler.removeCallbacks(positionUpdater);
        // Moving on needs a playlist item, not a loadUrl source, and autoStart; otherwise
        // completion stops playback.
        if (currentItem != null && autoStart && moveInPlaylist(true, Playlist.AdvanceReason.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    /** The player is at its new position only once the seek completes. */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (isPrepared()) {
            broadcastPosition();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getTrackTitle()));
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : source);
        send(intent);
        return true;
    }

    //endregion

    //region audio focus

    @Override
    public void onFocusLost(boolean canDuck) {
        // A loss while not playing clears resumeState, so a later gain resumes nothing.
        if (playbackState != PlaybackState.Playing) {
            resumeState = ResumeState.None;
        } else if (canDuck) {
            player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            resumeState = ResumeState.Ducked;
        } else {
            // pause(false) leaves resumeState as it is; it is set to Paused right after, so
            // onFocusGained can resume.
            pause(false);
            resumeState = ResumeState.Paused;
        }
    }

    @Override
    public void onFocusGained() {
        ResumeState state = resumeState;
        // Focus is held again, whatever state came before.
        resumeState = ResumeState.Granted;
        if (state == ResumeState.Ducked && player != null) {
            player.setVolume(1f, 1f);
        } else if (state == ResumeState.Paused && isPrepared() && playbackState == PlaybackState.Paused) {
            start();
        }
    }

    //endregion

    //region hooks

    /** A new source was loaded; screens hear of the track change. */
    protected void onSourceChanged(String oldSource) {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        // Carries the new index, or -1 for a loadUrl source.
        intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
        send(intent);
    }

    /** The now-playing text changed. */
    protected void onTrackUpdate(String trackTitle, long elapsedTime) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle);
        send(intent);
    }

    protected void onTrackStarted() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    protected void onTrackPaused() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    protected void onTrackStopped() {
    }

    protected void onBufferingStarted() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_buffering) + ")");
    }

    //endregion

    //region notification and broadcasts

    /** Shows the text in the playback notification; the service is in the foreground unless paused. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating an existing channel again only updates
        // its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(playbackState != PlaybackState.Paused);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        Notification notification = builder.build();
        // Paused leaves the foreground and posts under the paused id; any other state cancels that
        // notification and puts the service in the foreground under the playing id.
        if (playbackState == PlaybackState.Paused) {
            stopForeground(true);
            manager.notify(getPausedCode(), notification);
        } else {
            manager.cancel(getPausedCode());
            startForeground(getPlayingCode(), notification);
        }
    }

    private void removeNotification() {
        // stopForeground(true) removes the playing notification, and the paused one is cancelled
        // by its id.
        stopForeground(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getPausedCode());
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : source);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limited to this app's package, so only its own receivers get these broadcasts.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    //endregion
}
