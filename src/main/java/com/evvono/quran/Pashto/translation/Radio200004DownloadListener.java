/*
 * Sends the outcome of a ShoutcastInfoDownloader for one item to the radio screen.
 */
package com.evvono.quran.Pashto.translation;

final class Radio200004DownloadListener
	implements ShoutcastInfoDownloader.DownloadListener
{
	final Radio200004 owner;
	final AudioItem item;

	Radio200004DownloadListener(Radio200004 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these two failure codes record the url in lastFailedStreamUrl; other codes are ignored.
		switch (code)
		{
		case ShoutcastInfoDownloader.ERROR_NOT_STATUS_PAGE:
		case ShoutcastInfoDownloader.ERROR_CONNECTION:
			owner.lastFailedStreamUrl = url;
			break;
		}
	}

	@Override
	public final void onInfo(ShoutcastInfo shoutcastInfo)
	{
		// On failure the downloader calls onError first, so lastFailedStreamUrl is set before
		// showTrackInfo gets a null info.
		owner.showTrackInfo(item, shoutcastInfo);
	}
}
