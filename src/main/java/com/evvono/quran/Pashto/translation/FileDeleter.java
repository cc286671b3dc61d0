/*
 * Deletes the given paths off the main thread, then reports the combined result on the main thread
 * to an optional callback.
 */
package com.evvono.quran.Pashto.translation;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback on the main thread whether every file
 * was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= keeps the loop going after a failure, so every path is still tried; with no paths
			// the result stays true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The callback may be null, and then the result is dropped.
		if (callback != null) {
			callback.onDeleted(success);
		}
	}
}
