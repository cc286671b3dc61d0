/*
 * Puts a tag lookup's result for one item into the radio screen's track info fields, then replaces
 * dialog 3 with dialog 2.
 */
package com.evvono.quran.Pashto.translation;

final class Radio200004TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio200004 owner;
	final AudioItem item;

	Radio200004TrackInfoCallback(Radio200004 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoFetch();
		// The title and description always come from the item, never from the tags.
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are cleared to "" so values from an earlier
		// item do not show. Shoutcast text is always cleared.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// The dialog is reset after the fields are written, whereas the basic info runnable resets
		// it before.
		owner.resetTrackInfoDialog();
		// All fields are set before dialog 2 is shown.
		owner.showDialog(2);
	}
}
