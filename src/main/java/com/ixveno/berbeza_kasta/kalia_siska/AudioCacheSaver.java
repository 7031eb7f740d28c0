/*
 * Saves one registered map per intent on the worker thread. The map is not in the intent but
 * looked up by file name in AudioCacheService's registry, so one string names both the registry
 * entry and the file, and the map must be registered before the save intent runs.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the cache map registered under FILENAME to the app's private file of
 * that name, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Package-private because AudioCacheLoader reads and echoes the same extra.
     */
    static final String EXTRA_FILENAME = "com.example.berbeza_kasta.kalia_siska.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.example.berbeza_kasta.kalia_siska.AudioCacheSaver.broadcast.";
    /**
     * Distinct from AudioCacheUpdater's 3, so the two services' foreground notifications do not
     * share an id.
     */
    private static final int FOREGROUND_ID = 2;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * A service started with startForegroundService must call startForeground on Android O and
     * later. Its notification goes in the channel that AudioCacheService creates.
     */
    static void startForeground(final Service service, final int id) {
        // Below O nothing is done and the service runs in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before the first intent is handled.
        startForeground(this, FOREGROUND_ID);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent in every case, with FILENAME, so a listener can match the answer to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}
