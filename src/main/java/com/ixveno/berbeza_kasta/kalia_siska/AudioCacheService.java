/*
 * Manages an on-device cache of downloaded audio files as an Android service, keyed by source URI,
 * with each cache map tied to a cache file name. Downloads go to FileDownloader, maps are written
 * and read through AudioCacheSaver and AudioCacheLoader, and completions for other cache files are
 * handed to AudioCacheUpdater. Four local-broadcast receivers registered in onCreate turn those
 * services' results into item status changes and this service's own AudioCache broadcasts. Shared
 * state ties it together: currentCache with currentFileName, the in-flight load and save names
 * that block duplicate starts, and pendingDownloads with activeDownloads, which keep the service
 * in the foreground until the last tracked download ends. That last download then triggers a save
 * if lastChangeTime is newer than lastSaveTime, and a static registry lets any map be found again
 * by its file name.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to implement audio file caching on the device.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * One notification id serves both startForeground and the progress updates posted with notify,
     * so each progress update replaces the foreground notification in place instead of adding a
     * second one.
     */
    private static final int FOREGROUND_ID = R.id.audio_download_notification;
    /**
     * On Android O and later, onCreate creates the channel with this id, and
     * getNotificationBuilder posts every download notification to it.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Capacity given to every AudioCacheMap this service creates; it is reached through
     * getDefaultCacheSize, both in the field initializer and in setCurrentFile and onCreate.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    // Registry of cache maps by file name.
    private static Map<String,AudioCacheMap> cachesByName;

    /**
     * Fetched in onCreate; all broadcast helpers and all four receivers go through it, so nothing
     * here can send or receive before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The four receiver fields are created and registered in onCreate only while they are null,
     * and onDestroy unregisters them and sets them back to null, so a receiver is never registered
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate and used both to create the notification channel and to post progress
     * updates from the downloader receiver.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so queueDownload and the progress
     * handler each change its content text on the same builder before building a notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file that a plain, non-merging load was started for, or empty. startLoader
     * will not start a second load for the same name, and loader results are matched against this
     * name.
     */
    private String loadFileName;
    /**
     * Name of the cache file being saved, or empty. startSave will not start a repeat save while
     * the name matches, and saver results for any other name are ignored.
     */
    private String saveFileName;
    /**
     * Name under which currentCache is saved and registered. While it is empty, saveIfChanged
     * reaches startSave with an empty name, which does nothing, and switchCurrentFile merges the
     * unnamed map into the next file's map.
     */
    private String currentFileName = "";
    /**
     * A file name to load once the running save ends. Each saver outcome starts the load and then
     * clears the name, and startLoader and the loader receiver also clear it when they handle that
     * name.
     */
    private String pendingFileName = "";
    /**
     * Both times start at 0, so a fresh service counts as unchanged. Status changes and accepted
     * loads stamp lastChangeTime, a matching SAVED result stamps lastSaveTime, and
     * hasChangedSinceSave compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Keys of downloads treated as in flight. The set is created on the first add and set back to
     * null once it empties, so null means nothing is pending, and isPending tests for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per download queued by queueDownload, through showForeground, and
     * decremented by each tracked finish, cancel or error. It is clamped at 0, and reaching 0
     * saves a changed map and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Installed as the delete callback on every map this service makes current. A successful
     * deletion is broadcast as DELETED with key and path; a failed one is broadcast as an ERROR
     * whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDelete(String key, String path, boolean deleted)
        {
            if (deleted)
            {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else
            {
                String message = getString(R.string.unable_to_delete_file, path);
                AudioCacheService.this.broadcastErrorMessage(key, message);
            }
        }
    };
    /**
     * The field initializer creates a map as soon as the service object exists, but without the
     * status listener, which onCreate attaches; setCurrentFile and the loader receiver may later
     * replace this map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(
            getDefaultCacheSize(), deleteCallback);
    /**
     * Outside listener to which cacheStatusListener forwards every status change after its own
     * broadcast; while it is null, only the broadcast goes out.
     */
    private StatusListener listener;
    /**
     * Status listener attached to whichever map is current. It runs for each item status change,
     * marks the map as changed, broadcasts STATUS_CHANGE and then notifies listener.
     */
    private StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            // Stamping the time first means any status change, including a download reaching
            // DOWNLOADED, makes hasChangedSinceSave true, so the save at the end of the downloads
            // writes it.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast that the state of an item has changed.
            broadcastStatusChange(key, status);
            // Forward status changed message to listener if we have one.
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Get the default maximum cache size.
     * @return Return the maximum cache size
     */
    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Turns FileDownloader broadcasts into cache updates. An event is applied to the current map
     * when the intent names the current cache file or the map already holds the key. The
     * DOWNLOADED branch additionally hands completions for any other cache file to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String intentFileName = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.AUDIO_CACHE_FILENAME");
            // A missing file-name extra makes this false. For example, with "a" current, an intent
            // naming "b" for a key that the map lacks is ignored, except for the DOWNLOADED
            // hand-off below.
            boolean isCurrentCache = (intentFileName != null
                    && intentFileName.equals(currentFileName));

            // This test stands alone rather than heading the else-if chain below. A DOWNLOADING
            // intent therefore also passes through the DOWNLOADED and later tests, none of which
            // match it.
            if ("com.example.berbeza_kasta.kalia_siska.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.hasItem(key)))
                {
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Recording the key as pending here lets the later DOWNLOADED, CANCELLED or
                    // ERROR event for it find isPending true and clear it.
                    addPendingDownload(key);

                    String path = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.TO_PATH");
                    broadcastDownloading(key, path);
                }
            }
            if ("com.example.berbeza_kasta.kalia_siska.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.hasItem(key)))
                {
                    String path = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.TO_PATH");

                    currentCache.setCached(key, true);
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                    // Autoplay is fired only when the downloader's intent asks for it and carries
                    // a PendingIntent. A canceled PendingIntent is ignored, so the bookkeeping
                    // below still runs.
                    boolean autoplay = intent.getBooleanExtra("com.example.berbeza_kasta.kalia_siska.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.berbeza_kasta.kalia_siska.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e)
                            {
                                // Do nothing
                            }
                        }
                    }

                    // isPending has to be read before the key is removed from pendingDownloads
                    // below; read afterwards it would always be false for this key.
                    boolean isPending = isCurrentCache || isPending(key);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    // The DOWNLOADED broadcast goes out whether or not this download was counted
                    // in activeDownloads.
                    broadcastDownloaded(key, path);
                    if (isPending)
                    {
                        // Only tracked downloads count down. With two downloads queued,
                        // activeDownloads is 2: the first completion leaves 1 and keeps the
                        // notification, and the second reaches 0, saves a changed map and stops
                        // the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            // The clamp stops a finish event that had no matching showForeground
                            // call from driving the counter below zero.
                            activeDownloads = 0;
                            // All downloads are complete. Save the current cache.
                            saveIfChanged();

                            // Passing true also removes the download notification, including the
                            // last progress update posted under FOREGROUND_ID.
                            stopForeground(true);
                        }
                    }
                }
                // Runs whenever the intent names another cache file or none, even if the block
                // above already handled the key because the current map holds it. The completion
                // is handed to AudioCacheUpdater as SET_DOWNLOADED.
                if(!isCurrentCache)
                {
                    // The download belongs to another cache file; let the updater record it there.
                    String path = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.TO_PATH");
                    // All three strings must be non-empty. A download started without
                    // AUDIO_CACHE_FILENAME therefore is not forwarded, and neither is one whose
                    // key or path is missing.
                    if(intentFileName != null && !intentFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
                    {
                        Intent foregroundIntent = new Intent("com.example.berbeza_kasta.kalia_siska.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                        // copied first; the file name, key and path are then added under the extra
                        // names the updater is given.
                        if(intent != null)
                            foregroundIntent.putExtras(intent.getExtras());
                        foregroundIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.AUDIO_CACHE_FILENAME", intentFileName);
                        foregroundIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.KEY", key);
                        foregroundIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.PATH", path);
                        // ContextCompat uses startForegroundService on Android O and later and
                        // plain startService on older versions.
                        ContextCompat.startForegroundService(AudioCacheService.this, foregroundIntent);
                    }
                }
            }
            else if ("com.example.berbeza_kasta.kalia_siska.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // A progress event only updates the notification; the item's status and the
                // pending bookkeeping are left unchanged.
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.hasItem(key)))
                {
                    long progress = intent.getLongExtra("com.example.berbeza_kasta.kalia_siska.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.berbeza_kasta.kalia_siska.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String path = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.TO_PATH");
                    if (path != null)
                    {
                        // Takes the text after the last '/', or failing that the last '\'. For
                        // example, "/x/cache/a1.mp3" gives "a1.mp3", and a path with no separator
                        // is used whole.
                        int i = path.lastIndexOf('/');
                        if (i < 0)
                        {
                            i = path.lastIndexOf('\\');
                        }
                        fileName = (i < 0) ? path : path.substring(i + 1);
                    }
                    // Both byte counts default to 0 when their extras are missing. The shared
                    // builder is updated and reposted under FOREGROUND_ID, replacing the current
                    // foreground notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(FOREGROUND_ID, notification);
                }
            }
            else if ("com.example.berbeza_kasta.kalia_siska.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.hasItem(key)))
                {
                    // The cancel path does the same pending and counter bookkeeping as the
                    // DOWNLOADED path. It sends no DOWNLOADED broadcast and hands nothing to the
                    // updater.
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);

                    // Read before any removal. Here the key is removed only when it counts as
                    // pending, whereas the DOWNLOADED path removes it in every case.
                    boolean isPending = isCurrentCache || isPending(key);
                    if(isPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // All downloads are complete. Save the current cache.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.berbeza_kasta.kalia_siska.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.hasItem(key)))
                {
                    // The ERROR status reaches listeners through cacheStatusListener before the
                    // ERROR broadcast below is sent.
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on together with the key. Otherwise
                    // broadcastError sends an ERROR with an empty FILE extra and no message, so
                    // receivers cannot tell which item failed.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        // Like broadcastErrorMessage, this puts the key in FILE and the message in
                        // ERROR_MESSAGE.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.berbeza_kasta.kalia_siska.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                    // The same countdown as for a cancel. An errored item therefore still lets the
                    // final save and stopForeground happen once it was the last tracked download.
                    boolean isPending = isCurrentCache || isPending(key);
                    if(isPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // All downloads are complete. Save the current cache.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only results for the save named in saveFileName count. Each
     * outcome clears saveFileName so that name can be saved again, then starts any load waiting in
     * pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.berbeza_kasta.kalia_siska.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME");
                // A result for another file name, or one arriving after saveFileName was replaced
                // or cleared, is ignored entirely.
                if (key != null && key.equals(saveFileName))
                {
                    // If we get here, then the cache map was saved. Update the
                    // last save time to now.
                    lastSaveTime = System.currentTimeMillis();

                    // Notify listeners that the cache was saved.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.berbeza_kasta.kalia_siska.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleared after the SAVED broadcast and before the pending load starts.
                    saveFileName = "";
                    // Start a load on PendingFile if it is set to anything.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        // startLoader already clears pendingFileName when the names match. This
                        // line also clears it when startLoader skipped the start because that name
                        // was already loading.
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.example.berbeza_kasta.kalia_siska.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME");
                if (key != null && key.equals(saveFileName))
                {
                    // Notify listeners that the cache save was cancelled.
                    broadcastCancelled(key);

                    // A cancelled save leaves lastSaveTime alone, so the map still counts as
                    // changed and the next saveIfChanged tries again.
                    saveFileName = "";
                    // Start a load on PendingFile if it is set to anything.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.example.berbeza_kasta.kalia_siska.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME");
                if (key != null && key.equals(saveFileName))
                {
                    // Notify listeners that the cache save encountered an error.
                    broadcastError();

                    // As with a cancel, lastSaveTime is untouched after an error, so a later
                    // saveIfChanged retries the save.
                    saveFileName = "";
                    // Start a load on PendingFile if it is set to anything.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by MERGE_AND_DELETE. Merge-and-delete
     * results, from requestLoad, adopt the loaded map as the current one and then delete its file.
     * Plain results, from startLoader, are accepted only for the current file name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.berbeza_kasta.kalia_siska.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    // Merge-and-delete loads never set loadFileName, so this flag, not a name
                    // match, is what identifies them.
                    boolean doDelete =
                            intent.getBooleanExtra("com.example.berbeza_kasta.kalia_siska.extra.MERGE_AND_DELETE", false);

                    if (doDelete)
                    {
                        // A cache file other than the current one was loaded.
                        // Merge the current cache into it, make it the current
                        // cache and delete the loaded file.
                        boolean cacheReplaced = false;
                        // A merge-and-delete result for the current file name is skipped, so the
                        // current file is never deleted here.
                        if (fileName.length() > 0
                                && !fileName.equals(currentFileName))
                        {
                            // The loaded map is looked up in the static registry under its own
                            // file name. If none is registered there, nothing changes and no
                            // LOADED broadcast is sent.
                            AudioCacheMap loadedCache = AudioCacheService.getCache(fileName);
                            if (loadedCache != null)
                            {
                                // Hook up delete and status change notifications.
                                loadedCache.deleteCallback = deleteCallback;
                                loadedCache.statusListener = cacheStatusListener;
                                // This guard keeps a map from being merged into itself when the
                                // registry already returned the current map.
                                if (loadedCache != currentCache && currentCache != null)
                                {
                                    loadedCache.merge(currentCache);
                                }
                                // From here on the adopted map is saved and looked up under
                                // currentFileName, not under the name it was loaded from.
                                currentCache = loadedCache;
                                // Map the current file name to the merged cache.
                                registerCache(currentFileName, currentCache);
                                // Delete the loaded file.
                                File oldFile = getFileStreamPath(fileName);
                                String path = oldFile.getAbsolutePath();
                                // Deletion runs in a FileDeleteTask whose listener ignores the
                                // result, so a failed delete is not reported.
                                if (oldFile.exists())
                                {
                                    FileDeleteTask.FileDeleteListener dummyListener =
                                            new FileDeleteTask.FileDeleteListener()
                                    {
                                        @Override
                                        public final void onDeleteResult(boolean success) { }
                                    };
                                    FileDeleteTask task = new FileDeleteTask(dummyListener);
                                    task.execute(path);
                                }
                                // The name is marked not found whether or not the file existed or
                                // its delete succeeded, so requestLoad skips this name from now
                                // on.
                                markNotFound(AudioCacheService.this, fileName);
                                cacheReplaced = true;
                                // Removing the loaded name from the registry leaves the adopted
                                // map reachable only under currentFileName.
                                if(cachesByName != null)
                                    cachesByName.remove(fileName);
                            }
                        }

                        if (cacheReplaced)
                        {
                            // Stamping the change time makes the adopted map count as changed, so
                            // the next saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // Only use the loaded file if it is still the current one.
                        if (fileName.equals(currentFileName))
                        {
                            // setCurrentFile looks the map up by name and merges the previous
                            // current map into it when they differ. If the registry has no map, an
                            // empty one is installed, and its startLoader call is skipped because
                            // loadFileName still holds this name until the line below.
                            setCurrentFile(fileName, true);
                            // The pending file is loaded now, so clear it.
                            if (fileName.equals(pendingFileName))
                            {
                                pendingFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        // Cleared even when the result was for a file that is no longer current,
                        // so that name can be loaded again later.
                        loadFileName = "";
                    }
                }
            }
            else if ("com.example.berbeza_kasta.kalia_siska.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME");
                // Only the load named in loadFileName is reported as cancelled; a merge-and-delete
                // load never sets that name.
                if (key != null && key.equals(loadFileName))
                {
                    broadcastCancelled(key);
                    loadFileName = "";
                }
            }
            else if ("com.example.berbeza_kasta.kalia_siska.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // No file was found, so there is no cache object.
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.berbeza_kasta.kalia_siska.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // In merge mode a missing file is remembered in preferences, so requestLoad
                    // does not start another load for it.
                    markNotFound(AudioCacheService.this, key);
                }
                else
                {
                    // For a plain load only an ERROR broadcast is sent; the current map and
                    // currentFileName stay as they were.
                    if (key != null && key.equals(loadFileName))
                    {
                        // No file was found, so no cache created to hold it.
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
            else if ("com.example.berbeza_kasta.kalia_siska.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.berbeza_kasta.kalia_siska.extra.MERGE_AND_DELETE", false);

                // Merge-mode errors are dropped without a broadcast or a not-found mark, so a
                // later requestLoad may try that file again.
                if (!mergeAndDelete)
                {
                    if (key != null && key.equals(loadFileName))
                    {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads handed off to other cache files. Keys this
     * service still counts as pending are cleared and counted down; the others only get the
     * DOWNLOADED broadcast, and cancels and errors for them are ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.berbeza_kasta.kalia_siska.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.PATH");

                    // Autoplay for a handed-off download is read from the updater's result and
                    // fired here, ignoring a canceled PendingIntent.
                    boolean autoplay = intent.getBooleanExtra("com.example.berbeza_kasta.kalia_siska.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.berbeza_kasta.kalia_siska.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e)
                            {
                                // Do nothing
                            }
                        }
                    }

                    // As in the downloader receiver, pending status is read before the key is
                    // removed below.
                    boolean isPending = isPending(key);
                    if(isPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // Both branches broadcast DOWNLOADED; only the pending branch also counts
                        // down and may end the foreground.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // All downloads are complete. Save the current cache.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.berbeza_kasta.kalia_siska.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A cancel sends no broadcast here; it only releases the pending entry and the
                    // foreground count.
                    boolean isPending = isPending(key);
                    if(isPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // All downloads are complete. Save the current cache.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.berbeza_kasta.kalia_siska.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // An error likewise only releases the pending entry and count, with no ERROR
                    // broadcast from this service.
                    boolean isPending = isPending(key);
                    if(isPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // All downloads are complete. Save the current cache.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Register a cache by the specified name. This puts the specified cache into
     * a map of names to {@link AudioCacheMap} objects. You can pass
     * null as the 2nd parameter to remove a mapping, effectively unregistering
     * a cache.
     *
     * @param fileName  Name of the cache to register/unregister.
     * @param cache     {@link AudioCacheMap} to register, or null to
     *                  unregister the cache. Passing null as this parameter
     *                  is equivalent to removing the fileName->Cache mapping.
     */
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        // Null or empty names are ignored, so nothing is ever registered under an empty
        // currentFileName.
        if (fileName != null && fileName.length() > 0)
        {
            if (cachesByName == null)
            {
                // The registry is static, so it is shared by all instances and outlives onDestroy.
                // It is created on the first registration, and ConcurrentHashMap rejects null keys
                // and values, which the checks here keep out.
                cachesByName = new ConcurrentHashMap<>();
            }

            if (cachesByName != null)
            {
                if (cache != null)
                {
                    cachesByName.put(fileName, cache);
                }
                else
                {
                    cachesByName.remove(fileName);
                }
            }
        }
    }

    /**
     * Get the registered cache for the specified name.
     *
     * @param fileName  Name of the cache to retrieve.
     * @return The current {@link AudioCacheMap} object, or null if fileName
     * is not a registered cache name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        // Returns null for a null or empty name, before anything has been registered, or when the
        // name has no entry.
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0)
        {
            if (cachesByName != null)
            {
                result = cachesByName.get(fileName);
            }
        }
        return result;
    }

    /**
     * Mark a specified cache file as "NOT FOUND" in the shared preferences.
     * @param context   Context for the action
     * @param fileName  Name of the file to mark as "not found".
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            // Save the fact that this file was not found.
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    final String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a requestLoad right after sees the mark.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start a cache map save in the {@link AudioCacheSaver} service.
     *
     * @param fileName  Name of the file to save the cache into
     * @param cache     {@link AudioCacheMap} to save.
     */
    private void startSave(String fileName, AudioCacheMap cache)
    {
        if (fileName != null
            && fileName.length() > 0
            && cache != null)
        {
            // A save for the same name already running is not started twice. A save for a
            // different name replaces saveFileName, after which the earlier save's result is
            // ignored by the saver receiver.
            if (!fileName.equals(saveFileName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Make sure it's in the registry.
                registerCache(fileName, cache);
                // Set up the required intent extras.
                intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME", fileName);

                // Mark the cache as being saved, so the same save is not
                // started twice.
                saveFileName = fileName;

                // saveFileName is set before the service starts, so a second request arriving
                // meanwhile is already blocked.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Set the current cache file, and try to get it from storage if necessary.
     *
     * @param fileName            {@link AudioCacheMap} to set as the active cache
     * @param mergePrevious       Whether to merge the previously active cache with
     *                            this one.
     */
    private void setCurrentFile(String fileName, boolean mergePrevious)
    {
        // A registered map is reused as it is; otherwise an empty map is installed and a load is
        // started, and its result later reaches the loader receiver, which calls this method
        // again.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null)
        {
            // Replace the current cache map with a new, empty one.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            // The new map gets both callbacks before it is registered, so status changes during
            // the load are reported.
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            // Start a load operation on this file name.
            startLoader(fileName);
        }
        else
        {
            // Make sure the registered cache has our callbacks set.
            cache.deleteCallback = deleteCallback;
            cache.statusListener = cacheStatusListener;

            // Merging only when asked and when the maps differ. Switching away from an unnamed
            // start, for example, folds the items gathered so far into the named file's map.
            if (mergePrevious && currentCache != null
                    && cache != currentCache)
            {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set last, in both branches, after currentCache has been replaced.
        currentFileName = fileName;
    }

    /**
     * Execute a save only if the cache has changed since the last time it was
     * saved.
     */
    private void saveIfChanged()
    {
        // Uses the current file name. While that name is empty, startSave does nothing, so an
        // unnamed map is never saved.
        if (hasChangedSinceSave())
        {
            startSave(currentFileName, currentCache);
        }
    }

    /**
     * Broadcast an ALREADY_IN_CACHE message.
     *
     * @param key           Key of the item that was already found in the cache.
     * @param path          Path to the cached file.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.berbeza_kasta.kalia_siska.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI", key);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called once per download queued in queueDownload, so activeDownloads counts downloads queued
     * here that have not yet finished, cancelled or failed.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads++;
        startForeground(FOREGROUND_ID, notification);
    }

    private boolean hasChangedSinceSave()
    {
        // Strictly newer only. At start both are 0, giving false, and a change stamped in the same
        // millisecond as the last save also reads as unchanged.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once with a downloading title, the system download icon and ongoing, alert-once
        // flags. Callers set the content text and progress on it each time.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String fileName)
    {
        // Always saves currentCache, whatever name is given, so SAVE_CACHE with a different name
        // writes the current map under that name and registers it there.
        startSave(fileName, currentCache);
    }

    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
        {
            // ArraySet holds each key once, so adding an already tracked key, as the DOWNLOADING
            // broadcast does, leaves a single entry.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Start the load of a {@link AudioCacheMap} by the {@link AudioCacheLoader}
     * service.
     *
     * @param fileName  Name of the file to load the cache from.
     */
    final void startLoader(String fileName)
    {
        if (fileName != null
                && fileName.length() > 0)
        {
            // Compared with the in-flight load name, so a repeated request for a load already
            // running is dropped.
            if (!fileName.equals(loadFileName))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME", fileName);
                // Mark this one as being loaded. This is just a marker to keep
                // us from trying to load it again in the middle of another load
                loadFileName = fileName;
                // Start a background service to load the indicated file.
                startService(loadIntent);
                // Clear the pending file name if this is a request to load it.
                if (fileName.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }
    }

    @Override
    public final void setItemSize(String key, int size)
    {
        // Each setter is a no-op once onDestroy has set currentCache to null.
        if (currentCache != null)
        {
            currentCache.setSize(key, size);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress, CacheItem.Status status)
    {
        if (currentCache != null)
        {
            currentCache.setProgress(key, progress, status);
        }
    }

    @Override
    public final void setItemState(String key, CacheItem.Status status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Broadcast a DOWNLOADED message.
     *
     * @param key           Key of the item that has been downloaded.
     * @param path          Path to the downloaded file.
     */
    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.berbeza_kasta.kalia_siska.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI", key);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemFlag(String key, boolean flag)
    {
        if (currentCache != null)
        {
            currentCache.setCached(key, flag);
        }
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or newly
     * queued. Returns false for a null or empty key, with no current map, or with no network.
     */
    @Override
    public final boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A key already pending returns true before any other check, so overwrite and autoplay are
        // not applied to it again.
        if(isPending(key))
            return true;
        if (currentCache != null && key != null && key.length() > 0)
        {
            // With overwrite false, a cached item whose file still exists is set READY and
            // reported as ALREADY_IN_CACHE without downloading. If its file is gone, it is
            // downloaded again.
            if(!overwrite && currentCache.isCached(key))
            {
                String cachePath = currentCache.getPath(key);
                File cacheFile = new File(cachePath);

                if(cacheFile.exists())
                {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, cachePath);
                    return true;
                }
            }

            // Without a network nothing is queued: no foreground notification, no status change,
            // and the method returns false.
            if(NetworkUtils.isAvailable())
            {
                // Keep the service in the foreground while downloading. Only a queued download
                // raises activeDownloads.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForeground(notification);
                // QUEUED is set before the target file name is generated, so listeners learn of
                // the download first.
                currentCache.setStatus(key, CacheItem.Status.QUEUED);

                // Create the directory for the file to exist in, if it does not already exist
                new File(currentCache.getDirectory()).mkdirs();

                // The generated name is stored on the item, so the getPath call below returns the
                // path the downloader writes to.
                String outputFileName = currentCache.generateFileName(key);
                currentCache.setFileName(key, outputFileName);

                // Set up an Intent to schedule a download
                Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
                fileDownloadIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI", key);
                fileDownloadIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.TO_PATH", currentCache.getPath(key));
                fileDownloadIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.ACCEPT_HEADER", "audio/*");
                fileDownloadIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.AUTOPLAY", autoplay);
                // Passing the current file name lets the downloader receiver recognise the events
                // as belonging to the current cache.
                fileDownloadIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.AUDIO_CACHE_FILENAME", currentFileName);
                fileDownloadIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    fileDownloadIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.AUTOPLAY_INTENT", autoplayIntent);
                fileDownloadIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                fileDownloadIntent.putStringArrayListExtra("com.example.berbeza_kasta.kalia_siska.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(fileDownloadIntent);
                // The key is recorded as pending only after the downloader has been started; the
                // DOWNLOADING broadcast adds it again without creating a duplicate.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean download(String url)
    {
        // The same as queueDownload without overwrite or autoplay, returning its result.
        return queueDownload(url, false, false, null);
    }

    @Override
    public final void cancelDownload(final String key)
    {
        if(currentCache != null && key != null && key.length() > 0)
        {
            CacheItem.Status status = currentCache.getStatus(key);
            // Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a
            // CANCELLED broadcast, and that broadcast does the pending and counter bookkeeping.
            boolean needsStop = (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING);
            if(needsStop)
            {
                Intent cancelIntent = new Intent("com.example.berbeza_kasta.kalia_siska.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI", key);
                cancelIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String key)
    {
        // The return value says whether the item was flagged cached when the call was made, not
        // whether deletion succeeded; that outcome arrives through the listener or broadcasts.
        boolean result = false;
        if (currentCache != null && key != null
                && key.length() > 0)
        {
            // Delete the file from storage in a background task. The callback
            // updates the cache item and notifies listeners.
            result = currentCache.isCached(key);
            if (result)
            {
                final String path = currentCache.getPath(key);
                if (path != null && path.length() > 0)
                {
                    // An existing file is deleted in the background. If the file is already gone,
                    // the cached flag and status are reset at once, with no DELETED broadcast.
                    if (new File(path).exists())
                    {
                        FileDeleteTask.FileDeleteListener listener = new FileDeleteTask.FileDeleteListener()
                        {
                            @Override
                            public final void onDeleteResult(boolean success)
                            {
                                // If the file was successfully deleted, clear the
                                // item's cached flag and set its status to READY.
                                if (success)
                                {
                                    // On success, the cached flag is cleared and the status reset
                                    // to READY before DELETED is broadcast, so status listeners
                                    // hear of the change first.
                                    currentCache.setCached(key, false);
                                    currentCache.setStatus(key, CacheItem.Status.READY);

                                    broadcastDeleted(key, path);
                                }
                                else
                                {
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(key, message);
                                }
                            }
                        };
                        FileDeleteTask task = new FileDeleteTask(listener);
                        task.execute(path);
                    }
                    else
                    {
                        currentCache.setCached(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String key)
    {
        CacheItem result;
        if (currentCache != null)
        {
            // Once onDestroy has nulled currentCache, every lookup returns its fallback: an empty
            // item, false, or an empty string.
            result = currentCache.getItem(key);
        }
        else
        {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final boolean hasItem(String key)
    {
        boolean result = false;
        if (currentCache != null)
        {
            result = currentCache.hasItem(key);
        }
        return result;
    }

    @Override
    public final boolean isCached(String key)
    {
        boolean result = false;
        if (currentCache != null)
        {
            result = currentCache.isCached(key);
        }
        return result;
    }

    @Override
    public final String getItemPath(String key)
    {
        String result = "";
        if (currentCache != null)
        {
            result = currentCache.getPath(key);
        }
        return result;
    }

    @Override
    public final String getItemFileName(String key)
    {
        String result = "";
        if (currentCache != null)
        {
            result = currentCache.getFileName(key);
        }
        return result;
    }

    @Override
    public final String getCacheDirectory()
    {
        String result = "";
        if(currentCache != null)
            result = currentCache.getDirectory();
        return result;
    }

    /**
     * Broadcast the deletion of an item.
     *
     * @param key           Key of the item deleted from the cache.
     * @param path          The file path of the file that was deleted.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.berbeza_kasta.kalia_siska.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI", key);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void requestLoad(String fileName)
    {
        // Empty names, names marked not found, and the current file name are all skipped. The load
        // runs in merge-and-delete mode without setting loadFileName, so repeated requests each
        // start a load.
        if (fileName.length() > 0)
        {
            // Check the "notfound_" entry for the requested file
            boolean notFound = false;
            if (fileName.length() > 0)
            {
                // The same preference file and "notfound_" key that markNotFound writes.
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                {
                    final String key = "notfound_" + fileName;
                    notFound = prefs.getBoolean(key, false);
                }
            }
            if (!notFound)
            {
                if (!fileName.equals(currentFileName))
                {
                    // Load the file and merge the current cache into it.
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME", fileName);
                    // The loader receiver picks its merge path when the result carries this flag.
                    loadIntent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.MERGE_AND_DELETE", true);
                    // Start a background service to load the indicated file.
                    startService(loadIntent);
                }
            }
        }
    }

    @Override
    public final void switchCurrentFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (currentCache != null)
            {
                // Switching to the file already current returns at once, without saving or
                // reloading.
                if (fileName.equals(currentFileName))
                {
                    // We're already set to the requested file.
                    return;
                }
                // If another fileName is set, then save the current data
                // to that fileName.
                if (currentFileName != null
                        && currentFileName.length() > 0)
                {
                    registerCache(currentFileName, currentCache);
                    // The save starts before the switch, so saveFileName holds the old name while
                    // currentFileName moves to the new one.
                    saveCache(currentFileName);
                    setCurrentFile(fileName, false);
                }
                else
                {
                    setCurrentFile(fileName, true);
                }
            }
            else
            {
                // Reached only after onDestroy has nulled currentCache; the switch then installs
                // the named or a new map without merging.
                setCurrentFile(fileName, false);
            }
        }
    }

    /**
     * Check whether the given key has a pending download, i.e. a download
     * was queued and has not finished yet.
     *
     * @param key   Key of the item to check for pending downloads.
     * @return {@code true} if the item key is pending a download, or {@code false} otherwise.
     */
    final boolean isPending(String key)
    {
        // False for a null key or when nothing is pending.
        return (pendingDownloads != null
        && key != null
        && pendingDownloads.contains(key));
    }

    /**
     * Broadcast a LOADED message.
     *
     * @param fileName  Identifier of the file for which we now have a
     *                  cache map.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.berbeza_kasta.kalia_siska.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a CANCELLED message.
     *
     * @param fileName  Identifier of the file for which the cache load or
     *                  save was cancelled.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.berbeza_kasta.kalia_siska.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error without a message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.berbeza_kasta.kalia_siska.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra tells receivers that the error concerns no particular item.
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error message.
     *
     * @param key           Key of the item that has an error.
     * @param errorMessage  Message associated with the error.
     */
    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.berbeza_kasta.kalia_siska.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a DOWNLOADING message.
     *
     * @param key           Key of the item being downloaded.
     * @param path          Path the file is downloaded to.
     */
    private void broadcastDownloading(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.berbeza_kasta.kalia_siska.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI", key);
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a STATUS_CHANGE message.
     *
     * @param key           Item whose status changed.
     * @param status        New {@link CacheItem.Status} of the item.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.berbeza_kasta.kalia_siska.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so a null status cannot be broadcast here.
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.STATUS", status.name());
        intent.putExtra("com.example.berbeza_kasta.kalia_siska.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fetched before the receivers are registered, because registration and every broadcast go
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
        // Channels exist only from Android O. This one is low importance, hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel audioCacheChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // The field initializer normally supplies a map already; it is replaced only when null or
        // the shared EMPTY map.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // The initializer's map has no status listener, so it is attached here; until then, status
        // changes made before onCreate go unreported.
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.example.berbeza_kasta.kalia_siska.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.berbeza_kasta.kalia_siska.FileDownloader.broadcast.DOWNLOADING"); // So we know which files are downloading
            downloaderFilter.addAction("com.example.berbeza_kasta.kalia_siska.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.berbeza_kasta.kalia_siska.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.berbeza_kasta.kalia_siska.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.example.berbeza_kasta.kalia_siska.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.berbeza_kasta.kalia_siska.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.berbeza_kasta.kalia_siska.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver receiver also resets the in-flight save name, and the
                // loader registration below does the same for the load name.
                saveFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.example.berbeza_kasta.kalia_siska.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.berbeza_kasta.kalia_siska.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.berbeza_kasta.kalia_siska.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.berbeza_kasta.kalia_siska.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.example.berbeza_kasta.kalia_siska.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.berbeza_kasta.kalia_siska.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.berbeza_kasta.kalia_siska.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // All receivers are unregistered before the final save, so that save's result is never
        // received by this instance.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save still uses currentFileName and is skipped when the map is unchanged or
        // unnamed.
        saveIfChanged();

        if (currentCache != null)
        {
            // Detaching the callbacks stops a map that stays in the static registry from calling
            // back into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        // With currentCache null, the API methods fall back to their empty results.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action; START and SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.example.berbeza_kasta.kalia_siska.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.example.berbeza_kasta.kalia_siska.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME");
            // A missing name falls back to the current file. If both are empty, startSave ignores
            // the request.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null
                    && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // Check the "only if changed flag"
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.example.berbeza_kasta.kalia_siska.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs unconditionally; with it, the save runs only
            // when hasChangedSinceSave is true.
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.example.berbeza_kasta.kalia_siska.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null
                    && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            startLoader(fileName);
        }
        else if (action.equals("com.example.berbeza_kasta.kalia_siska.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.example.berbeza_kasta.kalia_siska.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.berbeza_kasta.kalia_siska.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.berbeza_kasta.kalia_siska.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.berbeza_kasta.kalia_siska.extra.AUTOPLAY_INTENT");
            queueDownload(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.berbeza_kasta.kalia_siska.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.example.berbeza_kasta.kalia_siska.extra.FROM_URI");
            deleteItem(key);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

}
