/*
 * Wraps a prepared MediaPlayer together with a flag saying whether its current source can seek,
 * and answers capability queries from that flag.
 */
package com.evvono.quran.Pashto.translation;

import android.media.MediaPlayer;

/**
 * What the prepared player can do for its current source; a live stream cannot seek.
 */
public class PlayerCapabilities {

    public enum Capability {
        SEEK_TO
    }

    private final MediaPlayer player;
    private final boolean seekable;

    PlayerCapabilities(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    public boolean supports(Capability capability) {
        // SEEK_TO is the only capability, and it holds only when the source is seekable.
        return capability == Capability.SEEK_TO && seekable;
    }

    public void seekTo(int ms) {
        // A seek on an unseekable source is ignored, not passed to the player.
        if (seekable) {
            player.seekTo(ms);
        }
    }
}
