/*
 * Holds the mutable record the audio cache keeps for one URL key: the cached file name, size,
 * progress, download status and cached flag, all public fields that callers set directly.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

/**
 * One item of an {@link AudioCacheMap}: the file cached for a key (a URL) and its download state.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String fileName = "";
    public int size;
    public int progress;
    /**
     * A new item starts READY, with an empty file name, zero size and progress, and cached false.
     */
    public Status status = Status.READY;
    public boolean cached;

    public CacheItem(final String key) {
        this.key = key;
    }

    /**
     * An item with no key, for callers that ask a cache that has no map.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
