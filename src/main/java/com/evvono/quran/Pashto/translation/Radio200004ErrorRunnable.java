/*
 * Reports on the radio screen that track info could not be fetched, using a long toast with the
 * screen as its Context.
 */
package com.evvono.quran.Pashto.translation;

import android.widget.Toast;

final class Radio200004ErrorRunnable
	implements Runnable
{
	final Radio200004 owner;

	Radio200004ErrorRunnable(Radio200004 radio)
	{
		owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first, as in the other callbacks.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
