/*
 * A Runnable that reports a failed track info lookup on the podcast screen, which also serves as
 * the toast's Context.
 */
package com.evvono.quran.Pashto.translation;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Podcast29315ErrorRunnable implements Runnable {
final Podcast29315 outer;
Podcast29315ErrorRunnable(Podcast29315 podcast) {
super();
this.outer = podcast;
}

@Override
public final void run() {
this.outer.removeDialog(3);
Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
