/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage to other
 * components as broadcasts keyed by the source URI. onHandleIntent reads the request extras.
 * downloadFile then resolves the target file, holds a Wi-Fi lock and streams the response to disk
 * through a ProgressListener, and afterwards a DOWNLOADED, CANCELLED or ERROR broadcast follows. A
 * cancel arrives on the main thread through onStartCommand or onDestroy. It reaches the worker
 * through the volatile cancelled flags on the service and on the current listener.
 */
package com.evvono.quran.Pashto.translation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * URI of the download in progress: written by the worker thread, compared by onStartCommand on
	 * the main thread.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progress != null) {
			progress.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.evvono.quran.Pashto.translation.FileDownloader.action.CANCEL")) {
				final String cancelUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
				// Because && binds tighter than ||, a null extra cancels whatever is running,
				// while a given URI must be non-empty and equal to currentUri, so a cancel for a
				// queued or finished URI does nothing.
				if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(this.currentUri)) {
					cancelled = true;
					if (progress != null) {
						progress.cancelled = true;
					}
					sendCancelledBroadcast(currentUri);
				}
			}
		}
		// Calling super still queues the CANCEL intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL intent has done its work in onStartCommand; a new download starts uncancelled.
		if ("com.evvono.quran.Pashto.translation.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		cancelled = false;
		currentUri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.evvono.quran.Pashto.translation.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.evvono.quran.Pashto.translation.extra.OVERWRITE", true);

		if (currentUri != null && toPath != null) {
			File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// A cancelled transfer can still return a file, so the flag is checked first. A null
			// file with no cancel means downloadFile has already sent ERROR.
			if (cancelled) {
				sendCancelledBroadcast(currentUri);
			} else if (file != null) {
				boolean autoPlay = intent.getBooleanExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", false);
				sendDownloadedBroadcast(currentUri, file.getAbsolutePath(), autoPlay);
			}
		} else {
			// currentUri may be null here, so this error can carry a null FROM_URI.
			sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters));
		}
	}

	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File targetFile = new File(toPath);
		if (targetFile.isDirectory()) {
			// With no content disposition or MIME type given, URLUtil builds the name from the
			// URL's last path segment.
			final String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			targetFile = new File(targetFile, filename);
		}
		if (!overwrite && targetFile.exists()) {
			// With overwrite off, an existing file is returned without any network access, and the
			// caller then reports it as DOWNLOADED.
			return targetFile;
		}

		// Enable wifi lock to keep WIFI chip from shutting off while downloading
		WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (wifiLock != null) {
				// Don't use the reference counting 'feature'
				wifiLock.setReferenceCounted(false);
				// Acquire wifi-lock
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// A failed acquire is only logged; the download goes on without the lock.
					e.printStackTrace();
				}
			}

			sendDownloadingBroadcast(fromUri, targetFile.getAbsolutePath());

			// Stored in the field before the transfer starts so that a cancel on the main thread
			// can reach this listener.
			progress = new ProgressListener(fromUri);
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// The content type is checked before saveToFile runs, so a rejected type leaves
				// the target file unwritten.
				if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpUtils.saveToFile(connection, targetFile, progress);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The message comes straight from the exception and may be null.
			sendErrorBroadcast(fromUri, e.getMessage());
			return null;
		} finally {
			// Runs on success, on IOException and on any unchecked exception. Because the lock is
			// not reference counted, this single release frees it.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return targetFile;
	}
	
	private void sendDownloadingBroadcast(final String fromUri, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", fromUri);
		intent.putExtra("com.evvono.quran.Pashto.translation.extra.TO_PATH", path);
		sendBroadcast(intent);
	}
	
	private void sendDownloadedBroadcast(final String fromUri, final String path, final boolean autoPlay) {
    	final Intent intent = new Intent();
    	intent.setAction("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.DOWNLOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", fromUri);
    	intent.putExtra("com.evvono.quran.Pashto.translation.extra.TO_PATH", path);
    	intent.putExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", autoPlay);
    	sendBroadcast(intent);
	}
	
	private void sendCancelledBroadcast(final String fromUri) {
		final Intent intent = new Intent();
		intent.setAction("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
	
	private void sendErrorBroadcast(final String fromUri, final String errorMessage) {
    	Intent intent = new Intent();
    	intent.setAction("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", fromUri);
    	intent.putExtra("com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	/**
	 * Collects the transfer's total size and turns progress callbacks into PROGRESS broadcasts.
	 * Its result tells the caller whether the download was cancelled.
	 */
	private final class ProgressListener implements HttpUtils.ProgressCallback {
		private String uri;
		private long totalBytes;

		// Set on the main thread by a cancel, read by the copy loop on the worker thread.
		volatile boolean cancelled;

		ProgressListener(final String uri) {
			this.uri = uri;
		}

		@Override
		public final void addBytes(final long bytes) {
			// totalBytes is the running sum of every addBytes call.
			totalBytes += bytes;
		}

		@Override
		public final boolean onProgress(final long bytes) {
			// Example: after addBytes(1000), onProgress(250) broadcasts 250 of 1000 and returns
			// false. Once cancelled, it sends nothing and returns true.
			if (!cancelled) {
				sendProgressBroadcast(uri, bytes, totalBytes);
			}
			return cancelled;
		}

	}

	private void sendProgressBroadcast(final String fromUri, final long bytes, final long totalBytes) {
		final Intent intent = new Intent();
		intent.setAction("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", fromUri);
		intent.putExtra("com.evvono.quran.Pashto.translation.extra.PROGRESS_BYTES", bytes);
		intent.putExtra("com.evvono.quran.Pashto.translation.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(intent);
	}
	
	/**
	 * Replaced for each download and read by the cancel paths on the main thread; null until the
	 * first download starts.
	 */
	volatile ProgressListener progress;

}
