/*
 * Loads, expands and saves a playlist on a background worker thread, one request intent at a time,
 * and reports each outcome through local broadcasts. Callers start it with intents whose actions
 * and extras are the constants below, and createLoadIntent builds the load request. The current
 * playlist lives in a static field that the rest of the package reads and writes through
 * getPlaylist and setPlaylist. That field is replaced only after a successful load or expansion.
 * Each step records a status both in a field and in shared preferences, so static helpers such as
 * isLoading can answer without a running service. A cancel intent takes effect at once in
 * onStartCommand instead of waiting in the queue.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596472543_9b6bf5be92_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix, while extras use CLASS_NAME below, so senders and
     * receivers must build keys from these constants rather than from a single prefix.
     */
    private static final String ACTION_PREFIX = "com.appdev.berbeza_kasta.kalia_siska.Audioplayer_1596472543_9b6bf5be92.PlaylistManager.";

    private static final String CLASS_NAME = "com.appdev.berbeza_kasta.kalia_siska.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the last status under STATUS_KEY; both
     * readStatus and saveStatus go through it.
     */
    private static final String SHARED_PREFS_NAME = "com.appdev.berbeza_kasta.kalia_siska.Audioplayer_1596472543_9b6bf5be92.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = CLASS_NAME + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILENAME = CLASS_NAME + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = CLASS_NAME + "extra.FILES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = CLASS_NAME + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = CLASS_NAME + "extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = CLASS_NAME + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = CLASS_NAME + "extra.STATUS";

    private static final String EXTRA_TITLES_RES_ID = CLASS_NAME + "extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = CLASS_NAME + "extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Static so the playlist outlives each service instance; onHandleIntent replaces it before it
     * announces a load or an expansion.
     */
    private static Playlist playlist = null;

    /**
     * These volatile fields are written on the worker thread in onHandleIntent, and onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent and never cleared in this class, so any later load or expand request
     * that reaches this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1596472543_9b6bf5be92_PlaylistManager() {
        super("Audioplayer_1596472543_9b6bf5be92_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596472543_9b6bf5be92_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is missing, unreadable or stale, or when the
     * loader reports cancellation or failure. Only the first three cases set a status, so in the
     * last case the status stays LOADING as set by onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist loaded = null;
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not from when it finished.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = currentTimeMillis - this.loader.timestamp;
                    // Example: with maxAgeMillis 86400000 (24 hours) and a timestamp 25 hours old,
                    // age is 90000000, which is over the limit, so the result is STALE and null. A
                    // negative age means the timestamp is later than now and is also treated as
                    // stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loaded = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                }
                return loaded;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return loaded;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return loaded;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not the name of a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(STATUS_KEY)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * With nothing to save or no file name, it sets ERROR_SAVING and sends an error broadcast.
     * Otherwise it wraps the playlist in a PlaylistLoader held in the shared field, where
     * onDestroy and onStartCommand can reach it, and then broadcasts success or error.
     */
    private void savePlaylist(Playlist toSave, String fileName) {
        if (toSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(toSave);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Keeps the in-memory status, used in broadcast extras, in step with the stored status, which
     * the static helpers read. Call it before broadcastError so the extra carries the new status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(STATUS_KEY, playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so another component that calls readStatus right
                // afterwards sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by the STATUS extra; the file name and playlist id are added
     * only when they are known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving; an expand request can end
     * by saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any request is handled, because every branch of
        // onHandleIntent may broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone. Otherwise a pending or running
        // loader is marked cancelled, and a pending or running expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAge);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just as a cancel arrived is still reported as CANCELLED_LOADING and is not
                // stored.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loaded != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers that call
                    // getPlaylist see the new one.
                    playlist = loaded;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                    // the loader failed without throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = playlist;
                if (current != null) {
                    String playlistId = current.id;
                    // Each id defaults to 0, which names no resource, so getStringArray throws
                    // Resources.NotFoundException unless the sender supplies all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off, but a missing one does not; in that
                    // case savePlaylist receives null and reports ERROR_SAVING after the expansion
                    // succeeds.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The id and name went into the constructor. The remaining
                                // metadata is copied from the current playlist.
                                this.expander.author = current.author;
                                this.expander.copyright = current.copyright;
                                this.expander.description = current.description;
                                this.expander.imageUrl = current.imageUrl;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A null expander here means getResources returned null, so expanded is also
                    // null and the request ends as ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                            // Saving starts only after the EXPANDED broadcast, so receivers get
                            // that broadcast before PLAYLIST_SAVED or the error. The status then
                            // moves on to SAVING, and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, saveFileName);
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING if no playlist is loaded or
                // the file name is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests act at once instead of waiting in the work queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while the worker may be busy; the worker sees these
            // writes through the volatile fields.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy. The cancel intent is
            // still passed to super and queued, where it reaches the empty branch in
            // onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
