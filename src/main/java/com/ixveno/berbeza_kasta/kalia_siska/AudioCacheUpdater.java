/*
 * Handles one intent at a time on the worker thread, in the foreground on Android O and later
 * through AudioCacheSaver's helper. The live registered map is preferred, so its listener sees the
 * status change and a later save keeps it; otherwise a map read from the file is changed, saved
 * and dropped without being registered.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file other than the current one:
 * SET_DOWNLOADED marks KEY cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else read from its file), writes the file and broadcasts SAVED with the
 * intent's extras, or ERROR when that fails.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.example.berbeza_kasta.kalia_siska.extra.";
    private static final String ACTION_SET_DOWNLOADED = "com.example.berbeza_kasta.kalia_siska.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.example.berbeza_kasta.kalia_siska.AudioCacheUpdater.broadcast.";
    private static final int FOREGROUND_ID = 3;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, FOREGROUND_ID);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is ignored with no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A missing file throws FileNotFoundException here and the answer is ERROR.
                cache = AudioCacheMap.load(this, fileName);
            }
            // Only the last path segment is stored, and getPath rejoins it with the map's
            // AudioCache folder, so PATH must lie in that folder to be found again.
            cache.setFileName(key, new File(intent.getStringExtra(EXTRA_PREFIX + "PATH")).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // putExtras copies every extra of the request, so receivers get KEY, PATH and
        // AUDIO_CACHE_FILENAME back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
