/*
 * Declares a key-based store for cache items. Each key can carry a CacheState, an optional
 * position, typed values, text, a URL, a file path and a downloaded flag, and a listener can be
 * set to hear of state changes.
 */
package com.evvono.quran.Pashto.translation;

public interface CacheStore {

    String getCacheDirectory();

    CacheItem getItem(String key);

    void putItem(String key, CacheItem.CacheState itemState);
    /**
     * Same as putItem but also records the item's position under the key.
     */
    void putItemWithPosition(String key, int position, CacheItem.CacheState itemState);

    CacheItem.CacheState getItemInfo(String key);

    /**
     * Called with the key and state of an item whenever its state or downloaded flag is put.
     */
    interface CacheItemListener {
        void onItemChanged(String key, CacheItem.CacheState state);
    }
    /**
     * Registers the CacheItemListener described above.
     */
    void setListener(CacheItemListener listener);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putString(String key, String value);

    int getInt(String key);
    String getText(String key);
    String getUrl(String key);

    String getFilePath(String key);

    boolean contains(String key);
    boolean isDownloaded(String key);
}
