/*
 * An AudioService subclass that maps eight action strings in incoming Intents to playback
 * operations and reports playing and paused as codes 1 and 2. Its six source and track callbacks
 * do nothing. Playing while already playing restarts from the beginning when seeking is supported.
 * Audio focus is requested as transient with ducking. A prepared player moves straight to the
 * playing state and updates its notification.
 */
package com.evvono.quran.Pashto.translation;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    private static final String PLAY = "com.evvono.quran.Pashto.translation.soundboard.action.PLAY";
    private static final String PAUSE = "com.evvono.quran.Pashto.translation.soundboard.action.PAUSE";
    private static final String SKIP = "com.evvono.quran.Pashto.translation.soundboard.action.SKIP";
    private static final String STOP = "com.evvono.quran.Pashto.translation.soundboard.action.STOP";
    private static final String REWIND = "com.evvono.quran.Pashto.translation.soundboard.action.REWIND";
    private static final String URL = "com.evvono.quran.Pashto.translation.soundboard.action.URL";
    private static final String PAUSE_IF_PLAYING = "com.evvono.quran.Pashto.translation.soundboard.action.PAUSE_IF_PLAYING";
    private static final String PLAY_IF_PAUSED = "com.evvono.quran.Pashto.translation.soundboard.action.PLAY_IF_PAUSED";

    @Override
    final int getPlayingCode() {
        return 1;
    }

    @Override
    final int getPausedCode() {
        return 2;
    }

    /**
     * These getters expose five of the action strings, so callers can build Intents that
     * onStartCommand recognizes.
     */
    @Override
    public final String getPlayAction() {
        return PLAY;
    }

    @Override
    public final String getPauseAction() {
        return PAUSE;
    }

    @Override
    public final String getStopAction() {
        return STOP;
    }

    @Override
    public final String getNextAction() {
        return SKIP;
    }

    @Override
    public final String getPreviousAction() {
        return REWIND;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //check for intent action
        if (intent != null) {
            String action = intent.getAction();
            if (PLAY.equals(action)) {
                play(intent);
            } else if (PAUSE.equals(action)) {
                pause(true);
            } else if (SKIP.equals(action)) {
                skip();
            } else if (STOP.equals(action)) {
                stop();
            } else if (REWIND.equals(action)) {
                rewind();
            } else if (URL.equals(action)) {
                loadUrl(intent);
            } else if (PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it until
        // another start command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    final void play(Intent intent) {
        //if already playing and seeking is supported, go back to the beginning first
        if (playbackState == PlaybackState.Playing && capabilities != null
                && capabilities.supports(PlayerCapabilities.Capability.SEEK_TO)) {
            // When seeking is unsupported or capabilities is null, play proceeds without
            // rewinding.
            capabilities.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onSourceChanged(String oldSource) {
        //noop
    }

    @Override
    protected final void onTrackUpdate(String trackTitle, long elapsedTime) {
        //noop
    }

    @Override
    protected final void onTrackStarted() {
        //noop
    }

    @Override
    protected final void onTrackPaused() {
        //noop
    }

    @Override
    protected final void onTrackStopped() {
        //noop
    }

    @Override
    protected final void onBufferingStarted() {
        //noop
    }

    @Override
    final void restorePlayState() {
        // Focus is requested only while not already granted. resumeState changes only when the
        // request succeeds, so a refusal leaves it open for a later attempt.
        if (resumeState != ResumeState.Granted) {
            // Transient focus with ducking lets other audio keep playing at lower volume instead
            // of stopping.
            if (controller != null && controller.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                resumeState = ResumeState.Granted;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state switches to Playing as soon as the player is prepared. The notification text
        // is built from the track title plus the playing label in parentheses, for example "Title
        // (playing label)".
        super.onPrepared(mediaPlayer);
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateState();
    }
}
