/*
 * Runs on the IntentService's worker thread. The map is flattened with writeToParcel, and the
 * parcel's raw bytes replace the file's contents, in the format AudioCacheLoader reads back. The
 * reply always names the file so a receiver can tell which save finished.
 */
package com.evvono.quran.Pashto.translation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map given as AUDIO_CACHE to the app's private file named by FILENAME and
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.evvono.quran.Pashto.translation.extra.AUDIO_CACHE");
		Intent reply = new Intent("com.evvono.quran.Pashto.translation.AudioCacheSaver.broadcast.SAVED");
		Parcel parcel = Parcel.obtain();
		// MODE_PRIVATE replaces the file's contents rather than appending to them.
		try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
			map.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			reply.setAction("com.evvono.quran.Pashto.translation.AudioCacheSaver.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.evvono.quran.Pashto.translation.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}
