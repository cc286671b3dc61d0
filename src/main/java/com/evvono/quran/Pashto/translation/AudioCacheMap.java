/*
 * Keeps the per-uri records in a HashMap guarded by the map's own lock. A record is created on the
 * first write to a key, while reads of an unknown key are answered with CacheItem.empty(), which
 * is not stored. Listener calls are made after the lock is released. The parcel form is a count
 * followed by each key, state name, downloaded flag, position and text, written and read in the
 * same order; AudioCacheLoader and AudioCacheSaver use it to move the map through a file.
 */
package com.evvono.quran.Pashto.translation;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache store behind AudioCacheService: one CacheItem per uri (state, downloaded flag, int
 * value, string), parcelled to the loader and saver services. Changes to an item's state or
 * downloaded flag are passed to the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<>();
	private CacheItemListener listener;

	public AudioCacheMap() {
	}

	// the downloads go to the app's folder on the external storage that CachePrefs checks
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + getClass().getPackage().getName() + "/files/audio_cache").getAbsolutePath();
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Because the empty answer is not stored, contains stays false until something is written
		// to the key.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Callers must hold the lock; the item is added on first use.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public void putItem(String key, CacheItem.CacheState itemState) {
		synchronized (this) {
			itemFor(key).state = itemState;
		}
		// Called outside the lock, so a listener runs without holding the map's monitor.
		notifyListener(key, itemState);
	}

	@Override
	public void putItemWithPosition(String key, int position, CacheItem.CacheState itemState) {
		synchronized (this) {
			CacheItem item = itemFor(key);
			item.position = position;
			item.state = itemState;
		}
		notifyListener(key, itemState);
	}

	@Override
	public synchronized CacheItem.CacheState getItemInfo(String key) {
		return getItem(key).state;
	}

	@Override
	public void setListener(CacheItemListener listener) {
		this.listener = listener;
	}

	private void notifyListener(String key, CacheItem.CacheState state) {
		// A single read of the field, so the check and the call see the same listener.
		CacheItemListener current = listener;
		if (current != null) {
			current.onItemChanged(key, state);
		}
	}

	@Override
	public void putBoolean(String key, boolean value) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = itemFor(key);
			item.downloaded = value;
			state = item.state;
		}
		// Reports the item's current state, since the downloaded flag has no state of its own;
		// putInt and putString notify no one.
		notifyListener(key, state);
	}

	@Override
	public synchronized void putInt(String key, int value) {
		itemFor(key).position = value;
	}

	@Override
	public synchronized void putString(String key, String value) {
		itemFor(key).text = value;
	}

	@Override
	public synchronized int getInt(String key) {
		return getItem(key).position;
	}

	@Override
	public synchronized String getText(String key) {
		String text = getItem(key).text;
		return text != null ? text : "";
	}

	// the uri with the characters a URL may not hold (spaces, non-ASCII) escaped
	@Override
	public String getUrl(String key) {
		// The listed characters are left as they are, so a complete URL keeps its slashes, colon,
		// query signs and existing % escapes; a space, for example, becomes %20.
		return Uri.encode(key, "@#&=*+-_.,:;!?()/~'%$[]");
	}

	// a file in the cache directory, named by the uri's hash and the file name the uri gives
	@Override
	public String getFilePath(String key) {
		// The hash prefix keeps apart two uris that share a file name; for example, a hashCode of
		// 255 gives a name starting with ff_, and a negative hash gives eight hex digits.
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getCacheDirectory(), name).getAbsolutePath();
	}

	@Override
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	// true once the uri's file has been downloaded
	@Override
	public synchronized boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			// Stored by name, so every stored item must have a non-null state, and a renamed
			// CacheState no longer reads back.
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeInt(item.position);
			out.writeString(item.text);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads the fields in exactly the order writeToParcel wrote them; a count of 0 gives
			// an empty map.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = new CacheItem();
				String key = in.readString();
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.position = in.readInt();
				item.text = in.readString();
				map.items.put(key, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
