/*
 * Title and description always come from the item. Year, artist and album come from trackInfo, or
 * become empty strings when it is null, and the shoutcast text is always cleared. Dialog 3 is
 * removed and the fetch cleared first, and every field is set before showDialog(2).
 */
package com.evvono.quran.Pashto.translation;

/**
 * Fills the track info fields for item from the fetched track info, then opens dialog 2.
 */
final class Podcast29314TrackInfoCallback implements TrackInfoCallback {

	final Podcast29314 podcast;
	final AudioItem item;

	Podcast29314TrackInfoCallback(final Podcast29314 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast29314.clearTrackInfoFetch(podcast);
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoYear = trackInfo.year;
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
		} else {
			podcast.trackInfoYear = "";
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast29314.resetTrackInfoScroll(podcast);
		podcast.trackInfoShowing = true;
		Podcast29314.resetTrackInfoDialog(podcast);
		podcast.showDialog(2);
	}
}
