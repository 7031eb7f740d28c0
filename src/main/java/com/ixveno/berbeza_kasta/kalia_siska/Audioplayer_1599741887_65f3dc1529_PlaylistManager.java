/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by each intent's action. Every step records a PlaylistStatus both in a volatile field and in a
 * private SharedPreferences file, so the static query methods can read progress from any
 * ContextWrapper. Outcomes go out as local broadcasts carrying the filename, playlist id or status
 * name. A loaded or expanded playlist becomes the static current playlist, which later expand and
 * save jobs read. A cancel intent is handled on the main thread in onStartCommand: it raises a
 * flag, aborts the loader, cancels the expander and stops the service.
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

public class Audioplayer_1599741887_65f3dc1529_PlaylistManager extends IntentService {

    /**
     * Serves as the prefix for every action and broadcast name and as the name of the preferences
     * file that holds the status.
     */
    private static final String FQN = "com.appdev.berbeza_kasta.kalia_siska.Audioplayer_1599741887_65f3dc1529.PlaylistManager";

    // Action
    private static final String ACTION_PREFIX = FQN + ".";
    /**
     * Full action strings are this prefix plus a suffix, and onHandleIntent matches them exactly
     * with equals.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Payload of intent
    private static final String EXTRA_PREFIX = "com.appdev.berbeza_kasta.kalia_siska.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When this extra is absent the one-day default applies; a value of 0 or less turns the age
     * check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Default age: 1d
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 3600 * 1000;

    // Broadcast
    private static final String BROADCAST_PREFIX = FQN + ".broadcast.";
    /**
     * Receivers through LocalBroadcastManager get these actions with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Set in onCreate; every broadcast helper depends on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;

    // Preferences
    private static final String PREFERENCE_FILE = FQN;
    private static final String PREF_STATUS = "STATUS";
    /**
     * Kept in step with the persisted preference by updateStatus; volatile because the worker
     * thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and by each save; cancel and onDestroy set its state to ABORTED from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded assign it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent in onStartCommand; it is checked after a load and before an
     * expand.
     */
    private volatile boolean cancelled;

    public Audioplayer_1599741887_65f3dc1529_PlaylistManager() {
        // The name is passed to the IntentService superclass, which uses it to name the worker
        // thread.
        super(Audioplayer_1599741887_65f3dc1529_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        Audioplayer_1599741887_65f3dc1529_PlaylistManager.currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1599741887_65f3dc1529_PlaylistManager.currentPlaylist;
    }

    /**
     * Max age 0 means a file of any age is accepted, so a load from this intent never ends as
     * STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599741887_65f3dc1529_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Expands the current playlist with the tracks of four string arrays and saves it to filename.
     */
    static Intent createExpandIntent(final Context context, final int filesResId, final int titlesResId,
                                     final int descriptionsResId, final int trackTypesResId, final String filename) {
        final Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1599741887_65f3dc1529_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        // onHandleIntent drops this flag when the filename is the empty string.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so the result reflects the last status
     * written even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not aborted while status is SAVING, so an ongoing save can finish; an
        // expander that is running or pending is cancelled regardless.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.ABORTED;  // abort
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: any flag set, including one on an expander
                    // left from an earlier expand, discards the loaded playlist.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // loadPlaylist returned null without cancellation, so the status sent is
                        // whatever it left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static so the whole job works on one playlist even if
                // the static is reassigned meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing id defaults to 0, which Resources.getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The empty string disables saving here; a null filename passes this test, but
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Do not proceed if already cancelled
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander keeps the id and name of the current playlist, and the
                            // next lines copy the remaining metadata so the expanded playlist
                            // matches.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays are passed in the same order to expand, so their
                                // entries presumably line up by index.
                                final String[] audioFiles = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descrResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Assign some parameters of the existing playlist to the expander
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                // Get the expanded playlist
                                expandedPlaylist = expander.expand(audioFiles, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancel arriving from the main thread during expand makes this report
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Order: status EXPANDED, AudioService is told, the broadcast makes it the
                        // current playlist, and only then the optional save moves status to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);    // updates status
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds; a null playlist or filename
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));    // updates status
            } else if (ACTION_CANCEL.equals(action)) {
                // The handling of the intent is in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel acts while the
        // worker thread is still busy; the cancel intent then reaches onHandleIntent, where it
        // does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.ABORTED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The superclass queues the intent for onHandleIntent and supplies the return value.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, aborted, too old or fails, leaving the reason in
     * the status; only a fresh playlist is handed to AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isAborted()) {
                    // cancelled or aborted, do not retrieve the playlist
                    return null;
                }
                final long age = now - loader.timestamp;
                // With the one-day default of 86,400,000 ms, a file whose timestamp is 90,000,000
                // ms old is STALE; a timestamp in the future gives a negative age and is STALE
                // too.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // The playlist is too old. Mark it as stale
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // The playlist file does not exist
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other IOException counts as a failed load rather than a missing file.
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader that replaces the field, and it reports SAVED or ERROR_SAVING
     * by broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Side effect: a successful load also replaces the static current playlist.
            currentPlaylist = playlist;
            intent.putExtra(Audioplayer_1599741887_65f3dc1529_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audioplayer_1599741887_65f3dc1529_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status name so a receiver can tell a stale file from a missing or unreadable
        // one.
        intent.putExtra(Audioplayer_1599741887_65f3dc1529_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audioplayer_1599741887_65f3dc1529_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Side effect: the expanded playlist replaces the static current playlist before the
            // broadcast.
            currentPlaylist = expandedPlaylist;
            intent.putExtra(Audioplayer_1599741887_65f3dc1529_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Audioplayer_1599741887_65f3dc1529_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the status name; filename and playlist id are added only when non-null, so
     * receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Audioplayer_1599741887_65f3dc1529_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1599741887_65f3dc1529_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1599741887_65f3dc1529_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the field first and the preference second, so readStatus in another component sees
     * the change only after the commit.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable because updates run on the
                // worker thread, apart from the initial UNKNOWN.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Exposes the prefix so other code can build action strings, such as those for save or cancel,
     * which have no factory method here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
