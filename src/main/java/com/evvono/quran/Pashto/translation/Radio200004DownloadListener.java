package com.evvono.quran.Pashto.translation;

final class Radio200004$15
	implements com.evvono.quran.Pashto.translation.RingtoneTask.DownloadListener
{
	final Radio200004 owner;
	final AudioItem item;

	Radio200004$15(Radio200004 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the message in lastErrorHtml; other codes are ignored.
		switch (i)
		{
		case -3:
		case -1:
			owner.lastErrorHtml = s;
			break;
		}
	}

	@Override
	public final void onInfo(ShoutcastInfo shoutcastInfo)
	{
		owner.showTrackInfo(item, shoutcastInfo);
	}
}
