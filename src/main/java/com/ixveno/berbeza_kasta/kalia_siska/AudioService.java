/*
 * Keeps in one static field the playlist passed last to either method; each call replaces the one
 * before.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

/**
 * Told by the playlist managers of each playlist they load or expand. Nothing here plays audio.
 */
public class AudioService {

    private static Playlist playlist;

    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        AudioService.playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
