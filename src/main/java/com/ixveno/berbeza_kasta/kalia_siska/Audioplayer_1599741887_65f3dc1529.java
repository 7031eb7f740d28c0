/*
 * onCreate registers for three playlist broadcasts before starting the load, and binds
 * AudioCacheService, whose interface lands in cache. PLAYLIST_NOT_LOADED leads to expanding the
 * shipped playlist; the other two actions fill the adapter from the current playlist. A track info
 * request shows dialog 3, starts AudioMetadataLoader and posts TrackInfoFallback; whichever of the
 * metadata answer or the fallback comes first fills the info fields, removes dialog 3 and the
 * pending fallback, and shows dialog 2. All of this runs on the main thread.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the program's start. It loads the playlist, on a first run expands and
 * saves the one the app ships, and lists its tracks in a grid. Tapping a track caches it through
 * the bound AudioCacheService; long-pressing it shows the track's info.
 */
public class Audioplayer_1599741887_65f3dc1529 extends Activity {

    /**
     * Ids for showDialog and removeDialog; the Activity keeps each built dialog until it is
     * removed.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * How long the track info waits for metadata before showing the title and description only.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    /**
     * Built on the playlist manager's action prefix, the same one its load and expand intents come
     * from.
     */
    private static final String BROADCAST_PREFIX = Audioplayer_1599741887_65f3dc1529_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    String lastStatusMessage;
    // What dialog 2 shows; removeTrackInfoDialog makes it be built anew from these.
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoGenre;
    String infoDescription;
    /**
     * False from a track info request until its dialog 2 is shown.
     */
    boolean trackInfoShown;

    /**
     * Main-looper handler, so the posted fallback runs on the UI thread like the dialogs it
     * touches.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts with an empty list, so the grid is empty until a playlist broadcast arrives.
     */
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the bind to AudioCacheService connects.
     */
    private AudioCacheApi cache;
    /**
     * Replaced on each request; cancelMetadataLoader acts on the newest loader only.
     */
    private AudioMetadataLoader metadataLoader;
    /**
     * The fallback of the newest request, the runnable that removeTrackInfoFallback takes off the
     * handler.
     */
    private Runnable trackInfoFallback;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandShippedPlaylist();
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take this branch and show the current
                // playlist's tracks.
                adapter.setTracks(Audioplayer_1599741887_65f3dc1529_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder must be the service's ServiceBinder; the service is kept only as
            // AudioCacheApi.
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // While null, taps do nothing and track info reads metadata from the URL.
            cache = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        final RecyclerView tracksView = (RecyclerView) findViewById(R.id.tracks);
        tracksView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracksView.setAdapter(adapter);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        // A broadcast matches only if the filter holds all of its categories, and the broadcasts
        // sent in this code add CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load intent is started, so its answer cannot arrive before the
        // receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // BIND_AUTO_CREATE creates the service if needed; cache stays null until
        // onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1599741887_65f3dc1529_PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the bind made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * First run: makes the shipped playlist current, has it expanded with the shipped tracks and
     * saved under the playlist file name.
     */
    private void expandShippedPlaylist() {
        Audioplayer_1599741887_65f3dc1529_PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
        startService(Audioplayer_1599741887_65f3dc1529_PlaylistManager.createExpandIntent(this,
                R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types,
                getString(R.string.playlist_file)));
    }

    /**
     * The track's file resolved against tracks_url. It is also the track's key in the cache.
     */
    private String trackUrl(final AudioItem item) {
        // With tracks_url ending in .../audio/, file a.mp3 resolves to .../audio/a.mp3; without
        // the final slash it resolves to .../a.mp3, and an absolute file URL comes back unchanged.
        return URI.create(getString(R.string.tracks_url)).resolve(item.file).toString();
    }

    private void cacheTrack(final AudioItem item) {
        // Before the service connects a tap is ignored; download's result is not used.
        if (cache != null) {
            cache.download(trackUrl(item));
        }
    }

    /**
     * Shows dialog 3 while the metadata loads, from the cached file when there is one, else from
     * the URL. MetadataListener answers; TrackInfoFallback shows what the item itself knows if no
     * answer comes in time.
     */
    private void requestTrackInfo(final AudioItem item) {
        trackInfoShown = false;
        showDialog(DIALOG_LOADING_TRACK_INFO);
        final String url = trackUrl(item);
        metadataLoader = new AudioMetadataLoader(new MetadataListener(this, item));
        // The URL is the cache key: a cached track is read from its local path, otherwise, or with
        // no connection, from the URL itself.
        metadataLoader.execute(cache != null && cache.isCached(url) ? cache.getItemPath(url) : url);
        trackInfoFallback = new TrackInfoFallback(this, item);
        // From here two answers race on the main thread, the loader's onPostExecute and this
        // fallback after 5000 ms; each path removes or cancels the other.
        handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
    }

    /**
     * The metadata answer for item: null when reading failed.
     */
    static void showTrackInfo(final Audioplayer_1599741887_65f3dc1529 player, final AudioItem item, final AudioMetadata metadata) {
        if (metadata == null) {
            // On failure the fallback is taken off so dialog 2 never appears for this request, and
            // trackInfoShown stays false; runOnUiThread runs the toast at once, as onPostExecute
            // is already on the UI thread.
            removeTrackInfoFallback(player);
            player.runOnUiThread(new TrackInfoErrorToast(player));
        } else {
            // The metadata is wrapped in a TrackInfo and handed to a fresh
            // TrackInfoDialogListener, which shows dialog 2.
            new TrackInfoDialogListener(player, item).onTrackInfo(new TrackInfo(metadata));
        }
    }

    /**
     * Removes dialog 2 so the next showDialog(2) builds it from the current info fields.
     */
    static void removeTrackInfoDialog(final Audioplayer_1599741887_65f3dc1529 player) {
        player.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Removes the pending fallback of the track info request.
     */
    static void removeTrackInfoFallback(final Audioplayer_1599741887_65f3dc1529 player) {
        player.handler.removeCallbacks(player.trackInfoFallback);
    }

    /**
     * Cancels the metadata loader, so no late answer arrives.
     */
    static void cancelMetadataLoader(final Audioplayer_1599741887_65f3dc1529 player) {
        // cancel(true) may interrupt the worker thread; a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute.
        player.metadataLoader.cancel(true);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == DIALOG_TRACK_INFO) {
            final StringBuilder message = new StringBuilder();
            // Each field is formatted into its string resource; lines come out as album, artist,
            // year, genre, description.
            message.append(getString(R.string.track_info_album, infoAlbum)).append('\n');
            message.append(getString(R.string.track_info_artist, infoArtist)).append('\n');
            message.append(getString(R.string.track_info_year, infoYear)).append('\n');
            if (!"".equals(infoGenre)) {
                message.append(getString(R.string.track_info_genre, infoGenre)).append('\n');
            }
            message.append(getString(R.string.track_info_description, infoDescription));
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_LOADING_TRACK_INFO) {
            // Cancelable by default, so the back key dismisses it while the loader and fallback
            // keep running and dialog 2 can still appear.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * One TextView per track showing its title. A tap caches the track, a long press shows its info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Replaced by reference in setTracks, not copied.
         */
        private List<AudioItem> tracks = new ArrayList<>();

        void setTracks(final List<AudioItem> tracks) {
            this.tracks = tracks;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // An empty anonymous subclass, since ViewHolder is abstract and the row needs no
            // fields.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final AudioItem item = tracks.get(position);
            // The track_item layout's root must be a TextView for this cast.
            final TextView titleView = (TextView) holder.itemView;
            titleView.setText(item.title);
            // Listeners are set on every bind, so a recycled row acts on the item it now shows.
            titleView.setOnClickListener(view -> cacheTrack(item));
            titleView.setOnLongClickListener(view -> {
                requestTrackInfo(item);
                // Returning true consumes the long press.
                return true;
            });
        }
    }

    /**
     * Receives metadata for one item and hands it to the player together with that item.
     */
    static final class MetadataListener implements AudioMetadataLoader.Listener {
        final Audioplayer_1599741887_65f3dc1529 outer;
        final AudioItem item;

        MetadataListener(Audioplayer_1599741887_65f3dc1529 player, AudioItem audioItem) {
            super();
            this.outer = player;
            this.item = audioItem;
        }

        @Override
        public final void onMetadata(AudioMetadata metadata) {
            // Every answer, null included, goes to showTrackInfo with the item this listener was
            // made for.
            showTrackInfo(this.outer, this.item, metadata);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 keep the message in lastStatusMessage. Every other code is ignored.
            if (code == -3 || code == -1) {
                this.outer.lastStatusMessage = message;
            }
        }
    }

    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audioplayer_1599741887_65f3dc1529 outer;
        final AudioItem item;

        TrackInfoDialogListener(Audioplayer_1599741887_65f3dc1529 player, AudioItem audioItem) {
            super();
            this.outer = player;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            this.outer.removeDialog(DIALOG_LOADING_TRACK_INFO);
            // Takes off the pending fallback so it does not show dialog 2 a second time.
            removeTrackInfoFallback(this.outer);
            this.outer.infoTitle = this.item.title;
            // A null info blanks album, artist and year, so the dialog shows empty text rather than
            // null.
            if(info == null) {
                this.outer.infoAlbum = "";
                this.outer.infoArtist = "";
                this.outer.infoYear = "";
            }
            else {
                this.outer.infoAlbum = info.album;
                this.outer.infoArtist = info.artist;
                this.outer.infoYear = info.year;
            }
            // Genre is always cleared. Title and description always come from the item, not from info.
            this.outer.infoGenre = "";
            this.outer.infoDescription = this.item.description;
            removeTrackInfoDialog(this.outer);
            // Here the flag is set before cancelMetadataLoader runs, unlike the fallback path.
            this.outer.trackInfoShown = true;
            cancelMetadataLoader(this.outer);
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1599741887_65f3dc1529 outer;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1599741887_65f3dc1529 player, AudioItem audioItem) {
            super();
            this.outer = player;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Fallback that shows dialog 2 with only the item's title and description.
            this.outer.removeDialog(DIALOG_LOADING_TRACK_INFO);
            removeTrackInfoFallback(this.outer);
            // Here cancelMetadataLoader runs before any field is set, unlike the track info listener.
            cancelMetadataLoader(this.outer);
            this.outer.infoTitle = this.item.title;
            this.outer.infoAlbum = "";
            this.outer.infoArtist = "";
            this.outer.infoYear = "";
            this.outer.infoGenre = "";
            this.outer.infoDescription = this.item.description;
            // Dialog 2 is removed so it is rebuilt with the blank fields set above.
            removeTrackInfoDialog(this.outer);
            this.outer.trackInfoShown = true;
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoErrorToast implements Runnable {
        final Audioplayer_1599741887_65f3dc1529 outer;

        TrackInfoErrorToast(Audioplayer_1599741887_65f3dc1529 player) {
            super();
            this.outer = player;
        }

        @Override
        public final void run() {
            // This request's fallback was already removed, so no dialog 2 follows the toast.
            this.outer.removeDialog(DIALOG_LOADING_TRACK_INFO);
            // Dialog 3 is removed first so the toast is not hidden behind it.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
