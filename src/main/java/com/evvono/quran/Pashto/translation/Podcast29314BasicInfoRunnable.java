/*
 * Fills the podcast screen's track info fields from an audio item alone, with no tag lookup, and
 * swaps dialog 3 for dialog 2.
 */
package com.evvono.quran.Pashto.translation;

/**
 * Shows item's title and description alone in the track info dialog, every tag field emptied, then
 * opens dialog 2.
 */
final class Podcast29314BasicInfoRunnable implements Runnable {

	final Podcast29314 podcast;
	final AudioItem item;

	Podcast29314BasicInfoRunnable(final Podcast29314 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast29314.clearTrackInfoFetch(podcast);
		// The track info dialog is dropped here before the fields are set; TrackInfoCallback drops
		// it after them.
		Podcast29314.resetTrackInfoDialog(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoYear = "";
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast29314.resetTrackInfoScroll(podcast);
		// The flag and all fields are set before showDialog(2), so the dialog is built from this
		// item's values.
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}
