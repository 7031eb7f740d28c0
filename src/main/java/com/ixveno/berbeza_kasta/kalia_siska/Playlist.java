/*
 * Models a playlist, its metadata and its ordered tracks, and moves it to and from app-private
 * storage. PlaylistLoader does the file work. Its load method reads only the first line, so a
 * caller can judge freshness cheaply; getPlaylist then reopens the same file and parses the second
 * line; save writes both lines. PlaylistExpander builds a playlist from parallel string arrays
 * instead and hands it out through toPlaylist. Both helpers follow the LoaderState lifecycle in a
 * volatile field, so a state set on another thread is seen by the working thread between steps.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is saved in an app-private file whose first line is the time of
 * saving in milliseconds and whose second line is the playlist as one JSON object.
 */
public class Playlist {

    String id;
    String name;
    String description;
    String source;
    String category;
    String version;
    String author;
    String copyright;
    String imageUrl;
    /**
     * Track order is kept through toJson and fromJson, so playback order survives a save and a
     * load.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * JSONObject.put with a null value removes the key, so null metadata fields are simply absent
     * from the saved object.
     */
    private JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("source", source);
        json.put("category", category);
        json.put("version", version);
        json.put("author", author);
        json.put("copyright", copyright);
        json.put("imageUrl", imageUrl);
        final JSONArray jsonTracks = new JSONArray();
        // Each track is written as an object of exactly these four fields, and fromJson reads back
        // the same four.
        for (final AudioItem track : tracks) {
            final JSONObject jsonTrack = new JSONObject();
            jsonTrack.put("file", track.file);
            jsonTrack.put("title", track.title);
            jsonTrack.put("description", track.description);
            jsonTrack.put("trackType", track.trackType);
            jsonTracks.put(jsonTrack);
        }
        json.put("tracks", jsonTracks);
        return json;
    }

    private static Playlist fromJson(final JSONObject json) throws JSONException {
        // A null field was not written, and optString gives the fallback null for it.
        final Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
        playlist.description = json.optString("description", null);
        playlist.source = json.optString("source", null);
        playlist.category = json.optString("category", null);
        playlist.version = json.optString("version", null);
        playlist.author = json.optString("author", null);
        playlist.copyright = json.optString("copyright", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        // tracks is the only required key: getJSONArray throws JSONException when it is missing,
        // while every other key may be absent.
        final JSONArray jsonTracks = json.getJSONArray("tracks");
        for (int i = 0; i < jsonTracks.length(); i++) {
            final JSONObject jsonTrack = jsonTracks.getJSONObject(i);
            playlist.tracks.add(new AudioItem(jsonTrack.optString("file", null), jsonTrack.optString("title", null),
                jsonTrack.optString("description", null), jsonTrack.optString("trackType", null)));
        }
        return playlist;
    }

    /**
     * Reads a saved playlist in two steps, so its age can be checked before the playlist itself is
     * read, and saves one. A playlist manager sets its state to CANCELLED or ABORTED from another
     * thread.
     */
    static class PlaylistLoader {

        /**
         * Loaders move through all six states. Expanders reuse the enum but only ever reach
         * PENDING, RUNNING, DONE and CANCELLED.
         */
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED, ABORTED }

        /**
         * Written by the loading thread and, for CANCELLED or ABORTED, by another thread; volatile
         * makes each write visible to the other side.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Time of saving, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Set only by the constructor that takes a playlist, and save needs it, so a loader built
         * with no arguments is used only for reading.
         */
        private Playlist playlist;
        /**
         * Remembered by load so that getPlaylist opens the same file; getPlaylist must therefore
         * be called after load.
         */
        private String filename;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isAborted() {
            return state == LoaderState.ABORTED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads only the timestamp. A missing file throws FileNotFoundException.
         */
        void load(final Context context, final String filename) throws IOException {
            // Only a PENDING loader moves to RUNNING. A loader already cancelled or aborted keeps
            // that state, yet still reads the file.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            this.filename = filename;
            try {
                // openFileInput throws FileNotFoundException, which is an IOException, for a
                // missing file, so the catch below marks the loader FAILED before rethrowing.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    // readLine gives null for an empty file, and Long.parseLong(null) throws
                    // NumberFormatException, so an empty file and a non-numeric first line both
                    // become the same IOException.
                    timestamp = Long.parseLong(reader.readLine());
                } catch (NumberFormatException e) {
                    throw new IOException("No timestamp in " + filename);
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Any IOException sets FAILED, even over a cancel set meanwhile, and the caller
                // still receives the exception.
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancel or abort set meanwhile is kept.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Reads the playlist from the file that load read the timestamp of.
         */
        Playlist getPlaylist(final Context context) throws IOException {
            // The file is opened again rather than kept open from load, so each read sees what the
            // file holds at that moment.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                reader.readLine();    // the timestamp
                // The timestamp line is read and thrown away so that the second readLine lands on
                // the JSON line.
                return fromJson(new JSONObject(reader.readLine()));
            } catch (JSONException e) {
                // A malformed object surfaces as an IOException that wraps the JSONException, so
                // callers handle a single exception type.
                throw new IOException(e);
            } finally {
                reader.close();
            }
        }

        void save(final Context context, final String filename) throws IOException {
            // The time is taken before writing, so it records when saving began, and the field
            // changes even if the write then fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE without MODE_APPEND replaces any existing file of that name, so a save
            // overwrites the previous playlist whole.
            final Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                // JSONObject.toString writes the object on one line, escaping newlines inside
                // strings, which the two-readLine format of getPlaylist depends on.
                writer.write(timestamp + "\n" + playlist.toJson() + "\n");
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writer.close();
            }
        }
    }

    /**
     * Builds a playlist from the tracks of string arrays. A cancel from another thread stops it
     * between tracks.
     */
    static class PlaylistExpander {

        /**
         * id and name are fixed at construction; the other metadata fields are set directly by the
         * caller before toPlaylist.
         */
        private final String id;
        private final String name;
        String description;
        String source;
        String category;
        String version;
        String author;
        String copyright;
        String imageUrl;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile, so a cancel from another thread is seen by the loop in expand at its next
         * check.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of files, taking the entry of the same index from the other
         * arrays.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            // Only a PENDING expander starts. A second expand after DONE adds nothing, because the
            // loop requires RUNNING, and the same holds after a cancel.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // The state is checked before each track, so a cancel stops between tracks and keeps
            // those already added. Every array must be at least as long as files; with three files
            // and two titles, index 2 throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel during the loop keeps CANCELLED; only an uninterrupted run ends DONE.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * Builds a new Playlist from the current fields on every call, whatever the state, so a
         * cancelled expansion yields the tracks added before the cancel.
         */
        Playlist toPlaylist() {
            final Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.source = source;
            playlist.category = category;
            playlist.version = version;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.imageUrl = imageUrl;
            // addAll puts the tracks into the playlist's own list, while the AudioItem objects
            // themselves are shared with the expander.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
