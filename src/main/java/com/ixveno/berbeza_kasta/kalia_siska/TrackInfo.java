/*
 * Copies album, artist and year from an AudioMetadata into final strings, replacing each null tag
 * with an empty string. As a result, readers never get null, but the metadata itself must not be
 * null.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

/**
 * What the track info dialog shows of a track's metadata. A missing tag is empty.
 */
public class TrackInfo {

    public final String album;
    public final String artist;
    public final String year;

    public TrackInfo(final AudioMetadata metadata) {
        this.album = orEmpty(metadata.album);
        this.artist = orEmpty(metadata.artist);
        this.year = orEmpty(metadata.year);
    }

    private static String orEmpty(final String tag) {
        return tag != null ? tag : "";
    }
}
