package com.evvono.quran.Pashto.translation;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound and started service that wraps a CacheStore, forwards every store call to it, and drives
 * the loader, saver and downloader services through broadcasts.
 */
public class AudioCacheService extends Service implements CacheStore {

	/**
	 * An empty loadedFile means no cache file is loaded yet; an empty pendingFile means no switch
	 * is waiting for a save to finish.
	 */
	private String loadedFile = "";
	private String pendingFile = "";
	private CacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean isLoading;
	private String loadingFile;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean isSaving;
	private String savingFile;
	private FileDownloaderReceiver downloaderReceiver;

	@Override
	public void onCreate() {
		//if we don't already have a data store, then make one
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// Forwards item changes as a STATUS_CHANGE broadcast and to the single cacheListener.
		cache.setListener(new CacheItemListener() {
			@Override
			public final void onItemChanged(String uri, CacheItem.CacheState status) {
				//NOTE: we are not adding these broadcasts to the cache here, only reacting to them and passing them on
				broadcastStatusChange(uri, status);
				//pass the message along to the activity (or whoever)
				if (cacheListener != null) {
					cacheListener.onItemChanged(uri, status);
				}
			}});

		//wire-up/hook-up all the listeners for when the background threads
		//have completed their tasks or change-of-status for any reason
		if (downloaderReceiver == null) {
			//create an IntentFilter object to telling Android
			//which broadcasts we want our BroadcastReceiver to receive
			IntentFilter intentFilter = new IntentFilter("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			//create a BroadcastReceiver object, which will "receive" broadcasts according to what's in our intentFilter
			downloaderReceiver = new FileDownloaderReceiver();
			//tell Android that we have a BroadcastReceiver that's listening for broadcasts
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			//create an IntentFilter object to telling Android
			//which broadcasts we want our BroadcastReceiver to receive
			IntentFilter intentFilter = new IntentFilter("com.evvono.quran.Pashto.translation.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			//create a BroadcastReceiver object, which will "receive" broadcasts according to what's in our intentFilter
			saverReceiver = new AudioCacheSaverReceiver();
			//tell Android that we have a BroadcastReceiver that's listening for broadcasts
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// Busy state is reset only when the receiver is newly registered here.
				isSaving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			//create an IntentFilter object to tell Android
			//which broadcasts we want our BroadcastReceiver to receive
			IntentFilter intentFilter = new IntentFilter("com.evvono.quran.Pashto.translation.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.evvono.quran.Pashto.translation.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			//create a BroadcastReceiver object, which will "receive" broadcasts according to what's in our intentFilter
			loaderReceiver = new AudioCacheLoaderReceiver();
			//tell Android that we have a BroadcastReceiver that's listening for broadcasts
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				isLoading = false;
				loadingFile = "";
			}
		}
	}

	// the background services of this app are the only senders of these broadcasts
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is assumed non-null; START_NOT_STICKY below means the system does not restart
		// the service with a null intent after killing it.
		String action = intent.getAction();
		if (action.equals("com.evvono.quran.Pashto.translation.AudioCache.action.START")) {
			// nothing to do, the service is just started
		} else if (action.equals("com.evvono.quran.Pashto.translation.AudioCache.action.SAVE_CACHE")) {
			//save the cache to storage on a background service
			String cacheFileName = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
			// A missing or empty name falls back to the default cache file, and loading uses the
			// same default.
			if (cacheFileName == null || cacheFileName.length() == 0) {
				cacheFileName = "com.evvono.quran.Pashto.translation_cache.dat";
			}
			saveCache(cacheFileName);
		} else if (action.equals("com.evvono.quran.Pashto.translation.AudioCache.action.LOAD_CACHE")) {
			String cacheFileName = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
			if (cacheFileName == null || cacheFileName.length() == 0) {
				cacheFileName = "com.evvono.quran.Pashto.translation_cache.dat";
			}
			loadCache(cacheFileName);
		} else if (action.equals("com.evvono.quran.Pashto.translation.AudioCache.action.SET_ITEM")) {
			// this action is not handled
		} else if (action.equals("com.evvono.quran.Pashto.translation.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.evvono.quran.Pashto.translation.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", false);
			download(uri, overwrite, autoplay);
		} else if (action.equals("com.evvono.quran.Pashto.translation.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		return START_NOT_STICKY;
	}

	final void saveCache(String cacheFileName) {
		if (cacheFileName != null && cacheFileName.length() > 0) {
			// Skipped while the same file is already being saved, so repeated requests start only
			// one saver.
			if (cache != null && !cacheFileName.equals(savingFile)) {
				//write the cache to storage on a background service
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				// The cast requires the store to be an AudioCacheMap; any other CacheStore would
				// throw ClassCastException here.
				saverIntent.putExtra("com.evvono.quran.Pashto.translation.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				saverIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FILENAME", cacheFileName);
				// The flags are set before the saver starts, so a second call arriving before the
				// saver replies is caught by the guard above.
				isSaving = true;
				savingFile = cacheFileName;
				startService(saverIntent);
			}
		}
	}

	final void loadCache(String cacheFileName) {
		if (cacheFileName != null && cacheFileName.length() > 0) {
			// Skipped while the same file is already loading; a different file may start loading
			// at the same time.
			if (cache != null && !cacheFileName.equals(loadingFile)) {
				//load the cache from storage on a background service
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FILENAME", cacheFileName);
				isLoading = true;
				loadingFile = cacheFileName;
				startService(loaderIntent);

				// since we are going to load that now, make sure pendingFile is cleared
				if (cacheFileName.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	// switches to another cache file; the current one is saved first and the new one is loaded afterwards
	public final void switchCacheFile(String cacheFileName) {
		// cacheFileName must not be null; an empty name is ignored.
		if (cacheFileName.length() > 0) {
			//only if we need to switch, otherwise ignore
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(cacheFileName);
			} else if (!cacheFileName.equals(loadedFile)) {
				// remember the file to load once the current one is saved (used in the onSave callback)
				pendingFile = cacheFileName;
				saveCache(loadedFile);
			} else {
				pendingFile = "";
			}
		}
	}

	/**
	 * Returns true when the file is already on disk or a download was queued, and false for a null
	 * cache, an empty uri or unavailable storage.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		//only do the download if it wasn't already successful
		//but if it was previously downloaded, check to see if the user wants to overwrite it
		if (cache != null && uri != null && uri.length() > 0) {
			// only use the cache if the file to overwrite is in the cache
			if (!overwrite && cache.isDownloaded(uri)) {
				String filePath = cache.getFilePath(uri);
				if (new File(filePath).exists()) {
					// already downloaded to filePath, so there is nothing to download
					cache.putItem(uri, CacheItem.CacheState.READY);

					// let the caller know that we found the file they wanted, and the file-path too
					Intent alreadyDownloadedIntent = new Intent();
					alreadyDownloadedIntent.setAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyDownloadedIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", uri);
					alreadyDownloadedIntent.putExtra("com.evvono.quran.Pashto.translation.extra.TO_PATH", filePath);
					alreadyDownloadedIntent.putExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", autoplay);

					sendBroadcast(alreadyDownloadedIntent);
					return true;
				}
				//else the file is missing, so it will be downloaded again
			}

			// Without storage nothing is queued and the call returns false.
			if (CachePrefs.isStorageAvailable()) {
				//the file needs to be downloaded, so mark it as queued
				cache.putItem(uri, CacheItem.CacheState.QUEUED);

				File directory = new File(cache.getCacheDirectory());
				// The directory must exist before the downloader writes to the file path.
				directory.mkdirs();

				String encodedUri = cache.getUrl(uri);
				// The encoded URL is stored under the plain uri key; the broadcasts still carry
				// the plain uri.
				cache.putString(uri, encodedUri);

				//let the downloader service do the work in the background
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.evvono.quran.Pashto.translation.extra.TO_PATH", cache.getFilePath(uri));
				downloadIntent.putExtra("com.evvono.quran.Pashto.translation.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.evvono.quran.Pashto.translation.extra.OVERWRITE", overwrite);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.evvono.quran.Pashto.translation.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(downloadIntent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only an item in DOWNLOADING state is cancelled; queued or other items are left unchanged.
	 */
	public final void cancelDownload(String uri) {
		// only cancel if we are currently downloading
		if (cache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState state = cache.getItemInfo(uri);
			if (state == CacheItem.CacheState.QUEUED) {
				// queued items are left as they are
			} else if (state == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.evvono.quran.Pashto.translation.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", uri);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true once isDownloaded passes, even when the path is empty or the delete is still
	 * running. The delete result arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(String uri) {
		// make sure we have a path and there's something to be deleted first
		if (cache != null && uri != null && uri.length() > 0 && CachePrefs.isStorageAvailable()) {
			// make sure that we have downloaded the file first, before trying to remove it
			// since we don't know the filePath if it's never been downloaded
			if (cache.isDownloaded(uri)) {
				// ask the cache for the filename, if it's not empty then we must have downloaded it
				String filepath = cache.getFilePath(uri);
				if (filepath != null && filepath.length() > 0) {
					if (new File(filepath).exists()) {
						// delete the file in the background
						new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public final void onDeleted(boolean success) {
								if (success) {
									//AND set the value to the audioCache
									cache.putBoolean(uri, false);
									cache.putItem(uri, CacheItem.CacheState.READY);
									//also broadcast the deletion, just in case the activity wants to update its ui
									Intent deletedIntent = new Intent();
									deletedIntent.setAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DELETED");
									deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									deletedIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", uri);
									deletedIntent.putExtra("com.evvono.quran.Pashto.translation.extra.TO_PATH", filepath);
									sendBroadcast(deletedIntent);
								} else {
									String errorMsg = getString(R.string.unable_to_delete_file, filepath);
									Intent errorIntent = new Intent();
									errorIntent.setAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.ERROR");
									errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
									errorIntent.putExtra("com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE", errorMsg);
									errorIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", uri);
									sendBroadcast(errorIntent);
								}
							}
						}).execute(new String[]{filepath});
					} else {
						//set the value to the audioCache
						cache.putBoolean(uri, false);
						cache.putItem(uri, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * When cache is null, after onDestroy, each accessor returns a neutral value ("", an empty
	 * item, false, -1 or NONE) and each put does nothing.
	 */
	@Override
	public final String getCacheDirectory() { return cache != null ? cache.getCacheDirectory() : ""; }
	@Override
	public final CacheItem getItem(String key) { return cache != null ? cache.getItem(key) : CacheItem.empty(); }
	@Override
	public final boolean contains(String key) { return cache != null ? cache.contains(key) : false; }
	@Override
	public final boolean isDownloaded(String key) { return cache != null ? cache.isDownloaded(key) : false; }
	@Override
	public final void putBoolean(String key, boolean value) { if (cache != null) { cache.putBoolean(key, value); } }
	@Override
	public final int getInt(String key) { return cache != null ? cache.getInt(key) : -1; }
	@Override
	public final void putInt(String key, int value) { if (cache != null) { cache.putInt(key, value); } }
	@Override
	public final CacheItem.CacheState getItemInfo(String key) { return cache != null ? cache.getItemInfo(key) : CacheItem.CacheState.NONE; }
	@Override
	public final void putItem(String key, CacheItem.CacheState value) { if (cache != null) { cache.putItem(key, value); } }
	@Override
	public final void putItemWithPosition(String key, int position, CacheItem.CacheState state) { if (cache != null) { cache.putItemWithPosition(key, position, state); } }
	@Override
	public final void putString(String key, String value) { if (cache != null) { cache.putString(key, value); } }
	@Override
	public final String getFilePath(String key) { return cache != null ? cache.getFilePath(key) : ""; }
	@Override
	public final String getText(String key) { return cache != null ? cache.getText(key) : ""; }
	@Override
	public final String getUrl(String key) { return cache != null ? cache.getUrl(key) : ""; }

	/**
	 * Only one listener is kept; a second setListener replaces the first, and null removes it.
	 */
	private CacheItemListener cacheListener;
	@Override
	public final void setListener(CacheItemListener listener) { cacheListener = listener; }

	@Override
	public void onDestroy() {
		// Receivers are unregistered before cache is nulled below, so no receiver callback can
		// reach a null cache.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			loadingFile = "";
		}

		// make sure to save our cache on exit, since nothing is listening for the back-end threads anymore
		saveCache(loadedFile);

		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true;
	}

	//broadcast status changes out to the activity and everyone else
	final void broadcastStatusChange(String uri, CacheItem.CacheState status) {
		//notify the activity of the new status
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent as the enum name, so renaming a CacheState constant changes what receivers get.
		statusIntent.putExtra("com.evvono.quran.Pashto.translation.extra.STATUS", status.name());
		statusIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FILE", uri);

		sendBroadcast(statusIntent);
	}

	//broadcast that loading or saving a cache file was cancelled
	final void broadcastCancelled(String fileName) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.CANCELLED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FILENAME", fileName);

		sendBroadcast(statusIntent);
	}

	final void broadcastError() {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FILE", "");

		sendBroadcast(statusIntent);
	}

	/**
	 * Reacts only to uris the cache already holds; broadcasts for other uris are ignored. Like the
	 * other receivers, it runs on the main thread, so the state fields are touched from one
	 * thread.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String toPath = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.TO_PATH");
					// the downloader has started downloading, but is not complete yet
					cache.putItem(uri, CacheItem.CacheState.DOWNLOADING);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.evvono.quran.Pashto.translation.extra.TO_PATH", toPath);
					sendBroadcast(downloadingIntent);
				}
			}
			if ("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String toPath = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.TO_PATH");
					// now that the file has been downloaded, update the map
					cache.putBoolean(uri, true);
					cache.putItem(uri, CacheItem.CacheState.DOWNLOADED);

					boolean autoPlay = intent.getBooleanExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", false);
					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", uri);
					downloadedIntent.putExtra("com.evvono.quran.Pashto.translation.extra.TO_PATH", toPath);
					downloadedIntent.putExtra("com.evvono.quran.Pashto.translation.extra.AUTOPLAY", autoPlay);
					sendBroadcast(downloadedIntent);
				}
			} else if ("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.putItem(uri, CacheItem.CacheState.CANCELLED);
				}
			} else if ("com.evvono.quran.Pashto.translation.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.putItem(uri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE");
					// Without a message the generic error, which has an empty FILE, is sent
					// instead.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.evvono.quran.Pashto.translation.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FROM_URI", uri);
						sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evvono.quran.Pashto.translation.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loadedFileName = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
				// Replies for a file other than the one being loaded are stale and are ignored.
				if (loadedFileName != null && loadedFileName.equals(loadingFile)) {
					loadedFile = loadedFileName;
					// The loaded parcel replaces the whole store, so the listener attached in
					// onCreate is gone and must be attached again to this new object below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.evvono.quran.Pashto.translation.extra.AUDIO_CACHE");

					// the pending file is loaded now, so reset it
					if (loadedFile.equals(pendingFile)) {
						pendingFile = "";
					}

					// Same wiring as in onCreate: every item change becomes a STATUS_CHANGE
					// broadcast and is passed to the single cacheListener.
					cache.setListener(new CacheItemListener() {
						@Override
						public final void onItemChanged(String uri, CacheItem.CacheState status) {
							//NOTE: we are not adding these broadcasts to the cache here, only reacting to them and passing them on
							broadcastStatusChange(uri, status);
							//pass the message along to the activity (or whoever)
							if (cacheListener != null) {
								cacheListener.onItemChanged(uri, status);
							}
						}});
					//broadcast to whoever is listening, that we've loaded the cache
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FILENAME", loadedFileName);
					sendBroadcast(loadedIntent);
					// The busy state is cleared only after the LOADED broadcast has gone out.
					isLoading = false;
					loadingFile = "";
				}
			} else if ("com.evvono.quran.Pashto.translation.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String loadedFileName = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
				if (loadedFileName != null && loadedFileName.equals(loadingFile)) {
					broadcastCancelled(loadedFileName);
					isLoading = false;
					loadingFile = "";
				}
			} else if ("com.evvono.quran.Pashto.translation.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String loadedFileName = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
				if (loadedFileName != null && loadedFileName.equals(loadingFile)) {
					broadcastError();
					isLoading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Ends a save and starts any pending load, whatever the outcome of the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evvono.quran.Pashto.translation.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String savedFileName = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
				// Replies for a file other than the one being saved are ignored.
				if (savedFileName != null && savedFileName.equals(savingFile)) {
					//broadcast to whoever is listening, that we've saved the cache
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.evvono.quran.Pashto.translation.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.evvono.quran.Pashto.translation.extra.FILENAME", savedFileName);
					sendBroadcast(savedIntent);
					isSaving = false;
					savingFile = "";

					// if the user wants to load a different file, then save the current file, then load
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						// loadCache clears pendingFile only when it starts a load; this also
						// clears it when loadCache skipped because that file was already loading.
						pendingFile = "";
					}
				}
			} else if ("com.evvono.quran.Pashto.translation.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String savedFileName = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
				if (savedFileName != null && savedFileName.equals(savingFile)) {
					broadcastCancelled(savedFileName);
					isSaving = false;
					savingFile = "";

					// if the user wants to load a different file, then save the current file, then load
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.evvono.quran.Pashto.translation.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String savedFileName = intent.getStringExtra("com.evvono.quran.Pashto.translation.extra.FILENAME");
				if (savedFileName != null && savedFileName.equals(savingFile)) {
					broadcastError();
					isSaving = false;
					savingFile = "";

					// if the user wants to load a different file, then save the current file, then load
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
}
