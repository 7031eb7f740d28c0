/*
 * Runs the same scenarios against both playlist manager services, one parameter set each. A set
 * holds a manager class, its action prefix, and method references that build a load intent, read
 * the stored status and ask whether the manager is loading, expanding or saving. setUp saves a
 * one-track playlist under the file name "saved" and records every broadcast the manager can send.
 * Each test starts intents on the application and lets Host.await deliver them until enough
 * broadcasts have arrived. It then compares the broadcast names and status extras, the stored
 * PlaylistStatus and the files written.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Both playlist managers, each run as Android runs it (Host) and spoken to by its own action prefix.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Shared prefix of the extra keys for both managers, unlike the action prefix, which differs
     * per manager.
     */
    private static final String EXTRA = "com.appdev.berbeza_kasta.kalia_siska.PlaylistManager.extra.";

    /**
     * The first element only names the run; the constructor ignores it.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
            new Object[] {"1599741887", Audioplayer_1599741887_65f3dc1529_PlaylistManager.class,
                Audioplayer_1599741887_65f3dc1529_PlaylistManager.getActionPrefix(),
                (BiFunction<Context, String, Intent>) Audioplayer_1599741887_65f3dc1529_PlaylistManager::createLoadIntent,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1599741887_65f3dc1529_PlaylistManager::readStatus,
                Arrays.<Predicate<ContextWrapper>>asList(Audioplayer_1599741887_65f3dc1529_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1599741887_65f3dc1529_PlaylistManager::isExpanding,
                    Audioplayer_1599741887_65f3dc1529_PlaylistManager::isSavingOrExpanding)},
            new Object[] {"1596472543", Audioplayer_1596472543_9b6bf5be92_PlaylistManager.class,
                Audioplayer_1596472543_9b6bf5be92_PlaylistManager.getActionPrefix(),
                (BiFunction<Context, String, Intent>) Audioplayer_1596472543_9b6bf5be92_PlaylistManager::createLoadIntent,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1596472543_9b6bf5be92_PlaylistManager::readStatus,
                Arrays.<Predicate<ContextWrapper>>asList(Audioplayer_1596472543_9b6bf5be92_PlaylistManager::isLoading,
                    Audioplayer_1596472543_9b6bf5be92_PlaylistManager::isExpanding,
                    Audioplayer_1596472543_9b6bf5be92_PlaylistManager::isSaving)});
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;
    /** isLoading…, isExpanding, isSaving… */
    private final List<Predicate<ContextWrapper>> isBusy;
    private Application app;
    /**
     * The live list from Host.record, appended to as broadcasts arrive while Host.await idles the
     * main looper.
     */
    private List<Intent> received;

    public PlaylistManagerTest(final String name, final Class<? extends Service> manager, final String prefix,
                               final BiFunction<Context, String, Intent> loadIntent,
                               final Function<ContextWrapper, PlaylistStatus> readStatus,
                               final List<Predicate<ContextWrapper>> isBusy) {
        this.manager = manager;
        this.prefix = prefix;
        this.loadIntent = loadIntent;
        this.readStatus = readStatus;
        this.isBusy = isBusy;
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Gives the playlist an id, a name, a description and one track, so loads and saves can be
        // checked field by field.
        final Playlist playlist = new Playlist("p1", "Saved");
        playlist.description = "Saved tracks";
        playlist.tracks.add(new AudioItem("a.mp3", "A", "First", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(app, "saved");
        // Host.record is the first Host call of each test, so it also clears the previous test's
        // services and broadcast manager.
        received = Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
            prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @Test
    public void loadOfASavedPlaylistIsFresh() {
        // startService only queues the intent; the manager runs when awaitBroadcasts makes Host
        // deliver it.
        app.startService(loadIntent.apply(app, "saved"));
        awaitBroadcasts(1);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), summary());
        assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws InterruptedException {
        // Sleeps past the 10 ms maximum age given below, so the file saved in setUp counts as
        // stale.
        Thread.sleep(20);
        app.startService(intent("LOAD", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        app.startService(intent("LOAD", "missing"));
        // An empty filename is reported as ERROR_LOADING rather than NOT_FOUND.
        app.startService(intent("LOAD", ""));
        awaitBroadcasts(3);
        // Broadcasts arrive in start order, and the last one decides the stored status.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), summary());
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(app));
    }

    @Test
    public void expandAddsTheShippedTracksAndSavesWhenAsked() throws IOException {
        app.startService(loadIntent.apply(app, "saved"));
        // An empty filename means the playlist is expanded but not saved.
        app.startService(expandIntent(""));
        awaitBroadcasts(2);
        assertEquals("p1", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, readStatus.apply(app));
        // Three tracks, not four: the saved track is not kept, and the list holds only the shipped
        // tracks.
        assertEquals(3, ReflectionHelpers.<Playlist>getStaticField(AudioService.class, "playlist").tracks.size());
        assertFalse(app.getFileStreamPath("expanded").exists());

        // The second expand, now with a filename, sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
        // bringing the count to four.
        app.startService(expandIntent("expanded"));
        awaitBroadcasts(4);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), summary());
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
        // Reads the file back with a fresh loader, independent of the playlist held in memory.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded");
        final Playlist saved = loader.getPlaylist(app);
        // Id, name and description carry over from the loaded playlist; only the tracks come from
        // the shipped arrays.
        assertEquals(Arrays.asList("p1", "Saved", "Saved tracks"), Arrays.asList(saved.id, saved.name, saved.description));
        final Resources res = app.getResources();
        final List<String> expected = new ArrayList<>();
        final List<String> tracks = new ArrayList<>();
        for (int i = 0; i < res.getStringArray(R.array.track_files).length; i++) {
            // Flattens each track to file|title|description|type so order and all four fields
            // compare in one assertEquals.
            expected.add(res.getStringArray(R.array.track_files)[i] + "|" + res.getStringArray(R.array.track_titles)[i] + "|"
                + res.getStringArray(R.array.track_descriptions)[i] + "|" + res.getStringArray(R.array.track_types)[i]);
        }
        for (final AudioItem track : saved.tracks) {
            tracks.add(track.file + "|" + track.title + "|" + track.description + "|" + track.trackType);
        }
        assertEquals(3, tracks.size());
        assertEquals(expected, tracks);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsError() {
        app.startService(loadIntent.apply(app, "saved"));
        app.startService(intent("SAVE", "copy"));
        // A null filename makes the save fail with ERROR_SAVING after the earlier save succeeded.
        app.startService(intent("SAVE", null));
        awaitBroadcasts(3);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED", "ERROR ERROR_SAVING"), summary());
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus.apply(app));
        // The failed save does not remove the earlier copy.
        assertTrue(app.getFileStreamPath("copy").exists());
    }

    @Test
    public void cancelDuringLoad() {
        app.startService(loadIntent.apply(app, "saved"));
        // Queued before Host delivers anything, so the load and the cancel reach the manager in
        // the same round; the only broadcast expected is the cancellation error.
        app.startService(intent("CANCEL", null));
        awaitBroadcasts(1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), summary());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus.apply(app));
    }

    @Test
    public void cancelDuringExpand() {
        app.startService(loadIntent.apply(app, "saved"));
        // Waits for the load first, so the cancel can only hit the expand.
        awaitBroadcasts(1);
        app.startService(expandIntent("expanded"));
        app.startService(intent("CANCEL", null));
        awaitBroadcasts(2);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "ERROR CANCELLED_EXPANDING"), summary());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus.apply(app));
        // A cancelled expand leaves no saved file.
        assertFalse(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void statusCallsReportTheStoredStatus() {
        // Before any run has stored a status, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus.apply(app));
        assertBusy(PlaylistStatus.LOADING, true, false, false);
        // EXPANDING answers true to all three queries for both managers, so even the second
        // manager's plain isLoading and isSaving count an expand as busy.
        assertBusy(PlaylistStatus.EXPANDING, true, true, true);
        assertBusy(PlaylistStatus.SAVING, false, false, true);
        assertBusy(PlaylistStatus.SAVED, false, false, false);
    }

    /** Stores the status as a run of the manager leaves it, then asks readStatus and the is… calls. */
    private void assertBusy(final PlaylistStatus status, final boolean loading, final boolean expanding, final boolean saving) {
        // The preferences file is named by the action prefix without its final character; commit
        // writes synchronously, so the status is readable at once.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
            .edit().putString("STATUS", status.name()).commit();
        assertEquals(status, readStatus.apply(app));
        // Compared as one list so a failure shows all three answers together.
        assertEquals(Arrays.asList(loading, expanding, saving),
            Arrays.asList(isBusy.get(0).test(app), isBusy.get(1).test(app), isBusy.get(2).test(app)));
    }

    private Intent intent(final String action, final String filename) {
        // Uses an explicit intent because Host.await needs a component to map it to the manager
        // class; a null filename is stored as a null extra.
        return new Intent(prefix + "action." + action).setClass(app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /** The shipped arrays; an empty filename means no save. */
    private Intent expandIntent(final String filename) {
        // The first manager has its own factory for expand intents; for the other, the action and
        // extras are built by hand, always requesting a save after expanding.
        if (manager == Audioplayer_1599741887_65f3dc1529_PlaylistManager.class) {
            return Audioplayer_1599741887_65f3dc1529_PlaylistManager.createExpandIntent(app, R.array.track_files, R.array.track_titles,
                R.array.track_descriptions, R.array.track_types, filename);
        }
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void awaitBroadcasts(final int count) {
        // Waits for at least, not exactly, the given count; the summary assertions then check the
        // full list.
        Host.await(() -> received.size() >= count);
    }

    /** Each broadcast as its name, followed by its status extra when it has one. */
    private List<String> summary() {
        final List<String> lines = new ArrayList<>();
        for (final Intent intent : received) {
            final String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips the prefix plus "broadcast." from the action; for example, a
            // PLAYLIST_NOT_LOADED broadcast with status STALE becomes "PLAYLIST_NOT_LOADED STALE".
            lines.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
        }
        return lines;
    }
}
