/*
 * Keeps cache items in insertion order in a LinkedHashMap whose eviction hook deletes a dropped
 * item's file, all guarded by the map's own lock. Setters create missing items through item(),
 * while getters answer a placeholder instead. setStatus tells the listener of real changes outside
 * the lock. save and read share one binary layout, and load builds a new map sized by
 * AudioCacheService.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by key, at most maxSize of them. Adding past the size drops the oldest item, and a
 * dropped item's cached file is deleted. The map is written to and read from a cache file by
 * save and load, the one format that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share.
 */
public class AudioCacheMap {

    /**
     * Interface to be notified when an item pushed out of the map had its file deleted.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * With maxSize 0, every put is followed by removal of the eldest entry, which is the one just
     * put, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile because the listeners are read without the lock, in setStatus and in the eviction
     * hook.
     */
    public volatile DeleteCallback deleteCallback;
    public volatile AudioCacheApi.StatusListener statusListener;

    private final String directory =
            new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Insertion-ordered: putting an existing key again keeps its place, so eviction drops the
        // item added first.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Runs after each put; with maxSize 3, a fourth new key makes size() 4 and the
                // first-added item goes.
                if (size() <= maxSize) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                if (item.cached) {
                    final String path = getPath(item);
                    final boolean deleted = new File(path).delete();
                    final DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDelete(item.key, path, deleted);
                    }
                }
                // An uncached item goes with no deletion or callback; a cached one goes even when
                // its file could not be deleted.
                return true;
            }
        };
    }

    /**
     * No lock of its own: callers other than read hold the map's lock. Creating an item can evict
     * the eldest.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() and is not inserted, so getters never grow the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(final String key) {
        return getItem(key).status;
    }

    public void setStatus(final String key, final CacheItem.Status status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        // Called after the lock is released, so the listener never runs holding it, and only on a
        // real change; a set on an unknown key creates the item.
        final AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgress(final String key, final int progress, final CacheItem.Status status) {
        // Two separate holds of the lock, so another thread may briefly see the new progress with
        // the old status.
        synchronized (this) {
            item(key).progress = progress;
        }
        setStatus(key, status);
    }

    public synchronized void setSize(final String key, final int size) {
        item(key).size = size;
    }

    public synchronized void setCached(final String key, final boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(final String key) {
        return getItem(key).cached;
    }

    public synchronized void setFileName(final String key, final String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized String getFileName(final String key) {
        return getItem(key).fileName;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The item's file in the map's directory, or "" when the item has no file name.
     */
    public synchronized String getPath(final String key) {
        return getPath(getItem(key));
    }

    private String getPath(final CacheItem item) {
        return item.fileName.isEmpty() ? "" : new File(directory, item.fileName).getAbsolutePath();
    }

    /**
     * The same key always gives the same name.
     */
    public String generateFileName(final String key) {
        // nameUUIDFromBytes gives a name-based UUID of the key's UTF-8 bytes, so every name has
        // the same fixed length.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + ".audio";
    }

    /**
     * Takes in the other map's items, which replace items of the same key.
     */
    public void merge(final AudioCacheMap other) {
        final ArrayList<CacheItem> others;
        // Values are copied under the other map's lock, then put under this one's, so both locks
        // are never held at once. The CacheItem objects are shared, not copied, and puts past
        // maxSize evict as usual.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (final CacheItem item : others) {
                items.put(item.key, item);
            }
        }
    }

    /**
     * Writes the map to the app's private file of that name. The file is replaced whole, so a
     * reader never sees it half written.
     */
    public synchronized void save(final Context context, final String fileName) throws IOException {
        final String partName = fileName + ".part";
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE))) {
            // Layout: item count, then per item key, fileName, size, progress, status name and
            // cached flag, the order read expects.
            out.writeInt(items.size());
            for (final CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
                out.writeInt(item.progress);
                // Stored by enum name, so renaming a constant makes older files fail in read.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
            }
        }
        // Both names resolve in the app's files directory; if renameTo fails the .part file stays
        // behind.
        if (!context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
    }

    /**
     * Reads the app's private file of that name, written by save, into a new map of the default
     * size. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(final Context context, final String fileName) throws IOException {
        // Its size is the default one, so a file listing more items than that drops the first ones
        // during read and deletes their cached files.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            map.read(in);
        }
        return map;
    }

    private void read(final DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            // item() reuses an entry, so a key repeated in the file keeps its first position and
            // its last values.
            final CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            item.size = in.readInt();
            item.progress = in.readInt();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.cached = in.readBoolean();
        }
    }
}
