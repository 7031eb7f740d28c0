/*
 * Declares, with no behaviour of its own, the calls a bound client makes on the audio cache, each
 * naming an item by a string key, plus a listener for status changes.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.app.PendingIntent;

/**
 * What a client bound to {@link AudioCacheService} may ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * Told of each status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemSize(String key, int size);

    void setItemProgress(String key, int progress, CacheItem.Status status);

    void setItemState(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * The player passes a track URL here and later asks isCached and getItemPath with that same
     * URL, so a URL doubles as its item's key.
     */
    boolean download(String url);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();

    void requestLoad(String fileName);

    void switchCurrentFile(String fileName);
}
