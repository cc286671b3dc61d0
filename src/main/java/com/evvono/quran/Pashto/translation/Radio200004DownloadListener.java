package com.evvono.quran.Pashto.translation;

final class Radio200004DownloadListener
	implements RingtoneTask.DownloadListener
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
		case RingtoneTask.ERROR_NOT_STATUS_PAGE:
		case RingtoneTask.ERROR_CONNECTION:
			owner.lastFailedStreamUrl = url;
			break;
		}
	}

	@Override
	public final void onInfo(ShoutcastInfo shoutcastInfo)
	{
		owner.showTrackInfo(item, shoutcastInfo);
	}
}
