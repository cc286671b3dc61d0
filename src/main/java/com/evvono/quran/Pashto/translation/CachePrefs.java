/*
 * Gives the cache settings as static answers. Storage counts as available only when external
 * storage is mounted read-write, and auto download is always on.
 */
package com.evvono.quran.Pashto.translation;

import android.os.Environment;

/**
 * The download cache settings: the cache lives on the external storage, and downloads left
 * queued are started again when a screen syncs its list with the cache.
 */
public final class CachePrefs {

	private CachePrefs() {
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
