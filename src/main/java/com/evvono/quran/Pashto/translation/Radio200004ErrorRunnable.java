package com.evvono.quran.Pashto.translation;

import android.widget.Toast;

final class Radio200004$18
	implements Runnable
{
	final Radio200004 owner;

	Radio200004$18(Radio200004 radio)
	{
		owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the other callbacks.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
