/*
 * Loads one cache file per intent on the IntentService's single worker thread, so loads run one
 * after another. The map it reads becomes visible to others only through AudioCacheService's
 * registry, and the outcome only through a local broadcast whose action ends in the result word.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app's private cache file named by FILENAME into a new map, registers
 * it under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no file, ERROR when it
 * can't be read. Each answer carries FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = "com.example.berbeza_kasta.kalia_siska.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.example.berbeza_kasta.kalia_siska.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The file name travels under AudioCacheSaver's extra key, the same one the saver reads.
        final String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            // registerCache is reached only when load returns, so a missing or unreadable file
            // leaves the registry as it was.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // MERGE_AND_DELETE is only echoed back, false when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
