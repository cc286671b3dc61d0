/*
 * Handles one request at a time on the IntentService's worker thread. It builds the media store
 * row, opens the source, inserts the row, copies the bytes into it and sets the new uri as the
 * default sound. Any IOException or RuntimeException along the way turns the reply into the ERROR
 * broadcast, carrying the exception's message.
 */
package com.evvono.quran.Pashto.translation;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an item's audio (a bundled asset, or the file its address names) into the media store's
 * ringtone, notification or alarm folder and makes it the default sound of
 * RINGTONE_TYPE (a RingtoneManager.TYPE_* value). Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.evvono.quran.Pashto.translation.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.evvono.quran.Pashto.translation.SetRingtoneService.AUDIO_FOLDER");
		// A request without a type is treated as a ringtone.
		int type = intent.getIntExtra("com.evvono.quran.Pashto.translation.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent reply = new Intent("com.evvono.quran.Pashto.translation.SetRingtoneService.RINGTONE_SET");
		try {
			// TYPE_ALARM goes to the alarms folder and TYPE_NOTIFICATION to notifications. Every
			// other value goes to ringtones.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// a bundled name, a file path and an address all end in the file's name
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// The type is guessed from the name's extension alone; the file's bytes are not
			// examined.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// A null or empty title falls back to the file name.
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
			// For each of the three known types exactly one flag is true; any other type leaves
			// all three false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// from Android 10 the media store places the file itself; before, it is named by its path
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			InputStream in;
			// For an asset, folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or empty
			// folder opens "a.mp3" from the assets root.
			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			} else {
				URLConnection connection = new URL(item.uri.startsWith("/") ? "file://" + item.uri : item.uri).openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
				in = connection.getInputStream();
			}
			// The source is opened before the row is inserted, so a source that cannot be opened
			// leaves no row behind.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// Both streams are closed when copying ends or fails. The input is closed even if
			// openOutputStream throws.
			try (InputStream input = in; OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = input.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			reply.setAction("com.evvono.quran.Pashto.translation.SetRingtoneService.ERROR");
			reply.putExtra("com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE", e.getMessage());
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(reply);
	}
}
