/*
 * Immutable value for one track; the player resolves file against tracks_url into the URL that
 * also keys the track in the cache, and shows title and description.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

/**
 * One track of a playlist.
 */
public class AudioItem {

    /**
     * The track's URL, or a path relative to the server URL.
     */
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(final String file, final String title, final String description, final String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
