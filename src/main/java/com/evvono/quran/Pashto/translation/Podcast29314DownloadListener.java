package com.evvono.quran.Pashto.translation;

/**
 * Passes Shoutcast info results for one item back to the podcast screen.
 */
final class Podcast29314DownloadListener implements ShoutcastInfoDownloader.DownloadListener {
	final Podcast29314 podcast;
	final AudioItem item;

	Podcast29314DownloadListener(final Podcast29314 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onInfo(final ShoutcastInfo shoutcast) {
		podcast.showTrackInfo(item, shoutcast);
	}

	@Override
	public final void onError(final String result, final int resultCode) {
		// Only codes -3 and -1 keep the message; any other failure code is ignored.
		switch (resultCode) {
			case -3:
			case -1:
				podcast.lastBadHtml = result;
				break;
		}
	}
}
