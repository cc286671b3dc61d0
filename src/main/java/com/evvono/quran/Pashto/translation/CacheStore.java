package com.evvono.quran.Pashto.translation;

/**
 * Contract for a keyed cache that holds items with a CacheItem.CacheState alongside plain boolean,
 * int and string values.
 */
public interface CacheStore {

    String getCacheDirectory();

    CacheItem getItem(String key);

    void putItem(String key, CacheItem.CacheState itemState);
    void putItemWithPosition(String key, int position, CacheItem.CacheState itemState);

    CacheItem.CacheState getItemInfo(String name);

    /**
     * Called with the key and state of an item once it has loaded.
     */
    interface CacheItemListener {
        void onItemLoaded(String key, CacheItem.CacheState itemInfo);
    }
    void addListener(CacheItemListener listener);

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
