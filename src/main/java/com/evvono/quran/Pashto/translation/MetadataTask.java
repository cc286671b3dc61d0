/*
 * Reads the tags of an asset-backed audio file off the main thread and hands a TrackInfo to a
 * callback on the main thread, unless the task was cancelled. extractMetadata points a
 * MediaMetadataRetriever at the descriptor's byte range and readTags builds the result. A null
 * descriptor or any runtime failure yields TrackInfo.empty(). onCancelled clears the listener so
 * no result reaches it.
 */
package com.evvono.quran.Pashto.translation;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements CancelableResult {

    /**
     * Set to null by onCancelled, which is why delivery checks it.
     */
    private TrackInfoCallback listener;

    public MetadataTask(TrackInfoCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Both checks are needed: a cancelled task must not deliver, and the listener may be null.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }

    private static TrackInfo extractMetadata(AssetFileDescriptor... params) {

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        // Only the first descriptor is read; a null one skips straight to the empty result.
        if (null != params[0]) {

            try {
                AssetFileDescriptor afd = params[0];
                // The start offset and length select this asset's slice of the underlying file,
                // since the descriptor may point into a larger packed file.
                mediaMetadataRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return readTags(mediaMetadataRetriever);

            } catch (IllegalArgumentException e) {
                // Each caught exception is printed and control falls through to the empty
                // TrackInfo below.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // release() declares IOException from API 29 on.
                try {
                    // Runs after the successful return too, so the retriever is released on every
                    // path.
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return TrackInfo.empty();
    }

    /**
     * The tags of the retriever's data source.
     */
    static TrackInfo readTags(MediaMetadataRetriever mediaMetadataRetriever) {
        // falls back to the album artist when no artist is tagged
        return (new TrackInfo.Builder())
                .title(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .artist((mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)!=null)?mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST):mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .album(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .year(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .duration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .genre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
    }

    /**
     * Dropping the listener here means a late onPostExecute finds nothing to notify.
     */
    @Override
    protected void onCancelled() {
        listener = null;
    }
}
