/*
 * Runs a MediaMetadataRetriever on the url passed to execute and reads its tags through
 * MetadataTask.readTags. The resulting TrackInfo reaches the callback on the main thread in
 * onPostExecute.
 */
package com.evvono.quran.Pashto.translation;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file off the main thread and hands them to the callback unless
 * the task is cancelled; a file that cannot be read gives TrackInfo.empty().
 */
public final class Podcast29314_RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements CancelableResult {

    private TrackInfoCallback listener;

    public Podcast29314_RemoteTrackInfoTask(TrackInfoCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload is the one for network sources. The map is empty, so no extra headers
            // are sent. A source that cannot be read throws a RuntimeException and ends in the
            // catch.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return MetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                // Release runs on both paths, so the retriever is freed even when reading fails.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener lets the callback, and what it refers to, be freed while the
        // background work finishes.
        listener = null;
    }
}
