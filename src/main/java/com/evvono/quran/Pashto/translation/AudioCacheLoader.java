/*
 * Runs on the IntentService's worker thread, one request at a time. The whole file is read into
 * memory, unmarshalled into a Parcel and rebuilt through AudioCacheMap.CREATOR. The map then
 * travels back in the broadcast's AUDIO_CACHE extra, and the reply always carries the requested
 * FILENAME so receivers can match it to their request.
 */
package com.evvono.quran.Pashto.translation;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the app's private file named by FILENAME and broadcasts it as LOADED,
 * or ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
		Intent reply = new Intent("com.evvono.quran.Pashto.translation.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap map;
			try (InputStream in = openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				Parcel parcel = Parcel.obtain();
				try {
					byte[] data = bytes.toByteArray();
					parcel.unmarshall(data, 0, data.length);
					// Rewinds so that createFromParcel starts at the first int, the item count.
					parcel.setDataPosition(0);
					map = AudioCacheMap.CREATOR.createFromParcel(parcel);
				} finally {
					parcel.recycle();
				}
			} catch (FileNotFoundException e) {
				// A missing file is treated as a first run, not an error.
				map = new AudioCacheMap();
			}
			reply.putExtra("com.evvono.quran.Pashto.translation.extra.AUDIO_CACHE", map);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			reply.setAction("com.evvono.quran.Pashto.translation.AudioCacheLoader.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.evvono.quran.Pashto.translation.extra.FILENAME", fileName);
		sendBroadcast(reply);
	}
}
