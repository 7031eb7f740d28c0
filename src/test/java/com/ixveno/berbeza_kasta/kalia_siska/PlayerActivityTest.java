/*
 * Tests the player activity against the real services run through Host. Each player test calls
 * start(), which binds AudioCacheService, builds the activity and waits until the shipped
 * playlist's three titles are listed. The tests then click and long-click tracks and check the
 * list, the cached file, the track-info dialog, its timeout fallback and the failure toast.
 * Metadata comes from ShadowMediaMetadataRetriever, keyed either by the track's URL or by the
 * cached file's path, and a local HttpServer answers the download. Two further tests check
 * ColumnGridLayoutManager's span count and CustomCheckboxPreference's title wrapping on their own
 * activities.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** The first shipped track's file resolved against tracks_url: its cache key and metadata source. */
    private static final String FIRST_URL = "http://127.0.0.1:8090/tracks/morning_raga.mp3";

    /**
     * Set by start(); the helpers below read the activity from this field, so they can only be
     * used after start().
     */
    private Audioplayer_1599741887_65f3dc1529 player;

    /** Starts the player as a first run and waits until it lists the shipped tracks. */
    private AudioCacheService start() {
        // Bound before the activity is built, so the activity's bindService during setup finds the
        // registered binder.
        final AudioCacheService service = Host.bind(AudioCacheService.class);
        player = Robolectric.buildActivity(Audioplayer_1599741887_65f3dc1529.class).setup().get();
        // Three is the number of shipped tracks; while polling, await also delivers the service
        // intents that the activity starts.
        Host.await(() -> titles().size() == 3);
        return service;
    }

    private List<String> titles() {
        final RecyclerView tracks = player.findViewById(R.id.tracks);
        final List<String> titles = new ArrayList<>();
        // Reads only the child views the RecyclerView has laid out, not its adapter.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private TextView track(final int position) {
        return (TextView) ((RecyclerView) player.findViewById(R.id.tracks)).getChildAt(position);
    }

    private String infoMessage() {
        // Always reads the most recently shown dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firstStartExpandsSavesAndListsTheShippedPlaylist() {
        start();
        // The list shows exactly the titles array, in resource order.
        assertEquals(Arrays.asList(player.getResources().getStringArray(R.array.track_titles)), titles());
        // A first run writes the expanded playlist to the file named by playlist_file in the app's
        // files directory.
        assertTrue(player.getFileStreamPath(player.getString(R.string.playlist_file)).exists());
    }

    @Test
    public void tappingATrackCachesItAndItsInfoIsReadFromTheCachedFile() throws Exception {
        final URI tracksUrl = URI.create(RuntimeEnvironment.getApplication().getString(R.string.tracks_url));
        // Binds to the host and port of tracks_url so the first track's download reaches this
        // server; a backlog of 0 means the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress(tracksUrl.getHost(), tracksUrl.getPort()), 0);
        // Every path under the tracks path gets the same six-byte body, so the cached file's
        // length identifies it as this response.
        server.createContext(tracksUrl.getPath(), exchange -> {
            final byte[] body = {'I', 'D', '3', 4, 0, 0};
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final AudioCacheService cache = start();
            track(0).performClick();
            // The click starts the download; await delivers the cache service's started intents
            // and polls until the URL counts as cached.
            Host.await(() -> cache.isCached(FIRST_URL));
            final String path = cache.getItemPath(FIRST_URL);
            // Six bytes equals the served body, which shows the file came from this server.
            assertEquals(6, new File(path).length());

            // Registers the metadata under the cached file's path, not the URL, so the album shows
            // only if the info is read from the cached file.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "From the file");
            track(0).performLongClick();
            Host.await(() -> player.trackInfoShown);
            assertTrue(infoMessage().contains("From the file"));
        } finally {
            // Stopped with no delay even when an assertion failed, which frees the port for other
            // tests.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsTheMetadata() {
        // Registered before start and keyed by the URL, because the track is not cached in this
        // test and its info is read from the URL.
        ShadowMediaMetadataRetriever.addMetadata(FIRST_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ragas");
        ShadowMediaMetadataRetriever.addMetadata(FIRST_URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kalia");
        ShadowMediaMetadataRetriever.addMetadata(FIRST_URL, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        start();
        track(0).performLongClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());    // dialog 3
        Host.await(() -> player.trackInfoShown);
        final AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Morning Raga", shadowOf(info).getTitle().toString());
        // The message lists album, artist, year and description in fixed order; the description
        // comes from the track's resource entry.
        assertEquals("Album: Ragas\nArtist: Kalia\nYear: 2020\nDescription: A slow opening on strings.", infoMessage());
    }

    @Test
    public void trackInfoFallsBackToTheItemWhenNoMetadataComesInTime() {
        final List<Runnable> held = new ArrayList<>();
        // Background tasks are captured instead of run, so the metadata loader cannot finish
        // before the timeout.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        start();
        track(1).performLongClick();
        // Advances the looper clock by exactly the timeout so the fallback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1599741887_65f3dc1529.TRACK_INFO_TIMEOUT_MILLIS));
        assertTrue(player.trackInfoShown);
        // Fields without metadata print as an empty value after their label.
        assertEquals("Album: \nArtist: \nYear: \nDescription: Voice and flute by the water.", infoMessage());

        // The loader was cancelled: metadata read now is not shown.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8090/tracks/river_song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late");
        // The held loader runs only now, after the fallback was already shown.
        held.forEach(Runnable::run);
        // Delivers anything the loader posted to the main thread before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(infoMessage().contains("Late"));
    }

    @Test
    public void trackInfoShowsAToastWhenReadingFails() {
        // Makes reading the first track's URL throw, which drives the failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FIRST_URL), new IllegalArgumentException("unreadable"));
        start();
        track(0).performLongClick();
        // Waits for exactly one toast; if the count jumped past one, the condition would stay
        // false until the timeout.
        Host.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The exception's message is kept on the activity.
        assertEquals("unreadable", player.lastStatusMessage);
        // The fallback was removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1599741887_65f3dc1529.TRACK_INFO_TIMEOUT_MILLIS));
        assertFalse(player.trackInfoShown);
    }

    /** The example of ColumnGridLayoutManager's comment, the view twice the screen's width. */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void gridOnALargeScreenKeepsTheColumnsOfTheRequestedCount() {
        // A plain activity hosts a bare RecyclerView, so the test depends only on
        // ColumnGridLayoutManager.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView view = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(layoutManager);
        // Sets a width of 2400 px; at mdpi this is 2400 dp, twice the 1200 dp screen.
        activity.setContentView(view, new ViewGroup.LayoutParams(2400, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the pending layout before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Target 1200 / 3 = 400: 2400 / 6 spans.
        assertEquals(6, layoutManager.getSpanCount());
    }

    /**
     * Public and static so the fragment can be instantiated by the framework; it builds a screen
     * holding one CustomCheckboxPreference whose title is too long for a single line.
     */
    public static class LongTitlePreferences extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            final CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setTitle("Download every track of the playlist as soon as the device is on a network that costs nothing");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkboxPreferenceWrapsALongTitle() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final LongTitlePreferences fragment = new LongTitlePreferences();
        // commitNow attaches the fragment synchronously, so its list exists right after this call.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The title view of the first row in the preference list.
        final TextView title = fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
        // Native graphics mode measures real text, so the line count reflects actual wrapping.
        assertTrue(title.getLineCount() > 1);
    }
}
