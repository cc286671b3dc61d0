/*
 * Runs one fetch per task. doInBackground stores the stream url and an error code in fields, and
 * onPostExecute reads them on the main thread to choose between onError and onInfo. The listener
 * is kept until the task is cancelled.
 */
package com.evvono.quran.Pashto.translation;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the server of a live stream off the main thread. The
 * listener gets onError with the stream's url when the page cannot be had, then onInfo with the
 * status, which is null in that case. A cancelled task calls back nothing.
 */
public final class ShoutcastInfoDownloader extends AsyncTask<String, Void, ShoutcastInfo> implements CancelableResult {

    /** The server could not be reached or did not answer. */
    public static final int ERROR_CONNECTION = -1;
    /** The server's answer is not a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    public interface DownloadListener {
        void onInfo(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private DownloadListener listener;
    private String url;
    private int error;

    public ShoutcastInfoDownloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        ShoutcastInfo info = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers answer a browser with the page and any other client with audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The size check comes before each read, so at most 8191 + 1024 = 9215 bytes are
                // kept.
                for (int n; page.size() < 8192 && (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                in.close();
                info = ShoutcastInfo.parse(page.toString("UTF-8"));
                // This code is set after every completed read, but it is reported only when parse
                // returned null.
                error = ERROR_NOT_STATUS_PAGE;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (!isCancelled() && listener != null) {
            if (info == null) {
                // The code is ERROR_CONNECTION when the request threw, and ERROR_NOT_STATUS_PAGE
                // when the page did not parse.
                listener.onError(url, error);
            }
            listener.onInfo(info);
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener lets the caller be freed. AsyncTask does not run onPostExecute for
        // a cancelled task.
        listener = null;
    }
}
