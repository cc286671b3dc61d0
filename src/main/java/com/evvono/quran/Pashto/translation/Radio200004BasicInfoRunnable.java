/*
 * Shows the radio screen's track info dialog for an item without any tag lookup, taking only its
 * title and description.
 */
package com.evvono.quran.Pashto.translation;

final class Radio200004BasicInfoRunnable
	implements Runnable
{
	final Radio200004 owner;
	final AudioItem item;

	Radio200004BasicInfoRunnable(Radio200004 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	/**
	 * Fills the same fields as the null-info case in the track-info callback, with empty artist,
	 * album and year.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoFetch();
		owner.resetTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// Set along with the fields before showDialog(2), so dialog 2 opens with this item's
		// values.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
