package com.evvono.quran.Pashto.translation;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Podcast29315$18 implements Runnable {
final com.evvono.quran.Pashto.translation.Podcast29315 outer;
Podcast29315$18(com.evvono.quran.Pashto.translation.Podcast29315 podcast) {
super();
this.outer = podcast;
}

@Override
public final void run() {
this.outer.removeDialog(3);
Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
}
}
