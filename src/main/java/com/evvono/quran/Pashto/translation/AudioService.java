package com.evvono.quran.Pashto.translation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Only the playback state that playlists carry; the player itself comes with the playback work.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
