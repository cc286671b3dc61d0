/*
 * Static helpers used in order by a download. openConnection sends the request and rejects error
 * statuses, hasUnacceptableContentType checks the reply's media type, and saveToFile streams the
 * body to disk. Progress goes through the ProgressCallback, which both counts the expected bytes
 * and can stop the copy.
 */
package com.evvono.quran.Pashto.translation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers of the downloader: opening a connection, checking its content type and saving its
 * body to a file with progress.
 */
public final class HttpUtils {

	/**
	 * addBytes adds to the expected total (the content length, or each chunk when the length is
	 * unknown); onProgress gets the bytes saved so far and returns true to stop.
	 */
	public interface ProgressCallback {
		void addBytes(long bytes);
		boolean onProgress(long bytes);
	}

	private HttpUtils() {
	}

	/**
	 * Opens a GET connection with the given Accept header (and User-Agent, when not null) and
	 * time-outs. An HTTP error status throws an IOException with the status line.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		// getResponseCode sends the request, so the status is known before the connection is
		// returned.
		int status = connection.getResponseCode();
		// Only 4xx and 5xx statuses throw; other statuses are returned to the caller. The
		// connection is disconnected first because the caller never receives it.
		if (status >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
		}
		return connection;
	}

	/** True when the response's media type (parameters left out) is one of the given types. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			// A reply without a Content-Type header is never rejected.
			return false;
		}
		// Drops parameters, so a type of "audio/mpeg; charset=x" is compared as "audio/mpeg",
		// ignoring case.
		String mediaType = contentType.split(";")[0].trim();
		for (String type : unacceptableTypes) {
			if (type.equalsIgnoreCase(mediaType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the body to the file. When the callback asks to stop, or reading fails, the partly
	 * written file is deleted.
	 */
	public static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
		// getContentLength is -1 when the server sends no length; then each chunk is added to the
		// total as it arrives instead.
		long length = connection.getContentLength();
		if (length >= 0) {
			callback.addBytes(length);
		}
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[16384];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
				if (length < 0) {
					callback.addBytes(n);
				}
				// total counts every byte written so far; a true answer returns early and leaves
				// complete false, which deletes the file.
				if (callback.onProgress(total)) {
					return;
				}
			}
			complete = true;
		} finally {
			// Runs on every exit, including a thrown read error, so the connection is always
			// released and an unfinished file never stays behind.
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}
}
