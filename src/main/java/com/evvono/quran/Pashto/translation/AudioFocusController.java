/*
 * Requests audio focus for the music stream with itself as the listener, then turns the system's
 * focus-change codes into FocusCallback calls.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusCallback callback;

    public AudioFocusController(Context context, FocusCallback callback) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    public boolean requestFocus(int focusType) {
        // Only AUDIOFOCUS_REQUEST_GRANTED yields true; every other result returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusType);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // With no callback, focus changes are received but ignored.
        if (callback != null) {
            switch (focusChange) {
                // Only the duckable loss passes true; transient and permanent losses pass false,
                // so the callback is told it cannot just lower its volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    callback.onFocusLost(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    callback.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    callback.onFocusGained();
                    break;
                // Other codes, such as transient gains, are ignored.
                default:
                    break;
            }
        }
    }
}
