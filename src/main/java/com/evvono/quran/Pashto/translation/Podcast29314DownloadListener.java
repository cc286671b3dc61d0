package com.evvono.quran.Pashto.translation;

/**
 * Passes the stream status info for one item back to the podcast screen, and records the url of a
 * stream whose status page could not be had.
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
	public final void onError(final String url, final int code) {
		// Only these two failure codes record the url; any other code is ignored.
		switch (code) {
			case ShoutcastInfoDownloader.ERROR_NOT_STATUS_PAGE:
			case ShoutcastInfoDownloader.ERROR_CONNECTION:
				podcast.lastFailedStreamUrl = url;
				break;
		}
	}
}
