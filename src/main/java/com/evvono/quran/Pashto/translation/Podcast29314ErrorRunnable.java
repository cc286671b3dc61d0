/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. It touches
 * dialogs and a Toast, so it must run on the main thread.
 */
package com.evvono.quran.Pashto.translation;

import android.widget.Toast;

final class Podcast29314ErrorRunnable implements Runnable {
	
	final Podcast29314 podcast;
	
	Podcast29314ErrorRunnable(final Podcast29314 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
